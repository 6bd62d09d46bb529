package com.selvaza.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selvaza.activity1.R;

public class CommonBean {
	// Characters that the Solr/Lucene query syntax treats as special.
	private static final String SOLR_METACHARACTORS = "+-&|!(){}[]^\"~*?:\\/";

	/** Puts a backslash before each query metacharacter, so the text is searched as it is. */
	public static String transformSolrMetacharactor(String input) {
		// Example: "a+b" becomes "a\+b", and a backslash becomes two. A null input throws at
		// toCharArray.
		StringBuilder sb = new StringBuilder();
		for (char c : input.toCharArray()) {
			if (SOLR_METACHARACTORS.indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * False when there is no active network, and also when one exists but is not yet connected.
	 */
	public static boolean IsHaveInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Shows the given custom toast layout with the text in its tvTextToast. */
	public static void showToast(Context context, View layout, String text) {
		((TextView) layout.findViewById(R.id.tvTextToast)).setText(text);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
}

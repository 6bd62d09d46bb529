/*
 * Runs a chat screen where typed text is cleaned, shown as the user's message, escaped by
 * CommonBean and, when a network is present, passed to LogicBean on a background thread; the reply
 * is then appended as a received message. On creation it also asks LogicBean for a greeting and
 * appends it after a delay. Both paths add to the shared messages list and then notify the adapter
 * built over that same list. The teach image opens TeachActivity and finishes this screen.
 */
package com.selvaza.activity1;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.selvaza.adapter.ChattingAdapter;
import com.selvaza.bean.ChatMessage;
import com.selvaza.model.CommonBean;
import com.selvaza.model.LogicBean;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	protected static final String TAG = "MainActivity";
	private ListView chatHistoryLv;
	private List<ChatMessage> messages = new ArrayList<ChatMessage>();
	private ChattingAdapter chatHistoryAdapter;
	private Button sendBtn;
	private EditText textEditor;
	private ImageView teachImageIv;
	private String hello;
	private String answer;
	/**
	 * Delay, in milliseconds, between the greeting arriving and it being added to the chat.
	 */
	private static final int HELLO_DISPLAY_TIME = 1500; // millisecond

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires requestWindowFeature before setContentView. The setFeatureInt call
		// after setContentView then fills the custom title with the title bar layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.chatting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.chatting_title_bar);
		// In debug builds, disk and network access on the main thread is logged, and a leaked
		// SQLite object is logged and then kills the process.
		if (BuildConfig.DEBUG) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		chatHistoryLv = (ListView) findViewById(R.id.chatting_history_lv);
		// This runs after the list view is looked up, because setAdapterForThis attaches the
		// adapter to it.
		setAdapterForThis();
		sendBtn = (Button) findViewById(R.id.send_button);
		sendBtn.setOnClickListener(clickListener);
		textEditor = (EditText) findViewById(R.id.text_editor);
		teachImageIv = (ImageView) findViewById(R.id.teach_image);
		teachImageIv.setOnClickListener(clickListener);
	}

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == sendBtn.getId()) {
				String inputText = textEditor.getText().toString();
				textEditor.setText("");
				if (inputText != null) {
					// Trimming strips the ends, then every carriage return, tab, line feed and
					// form feed is removed, even mid-text; for example " a\tb\n " becomes "ab".
					// Text that ends up empty is dropped and no message is added.
					inputText = inputText.trim().replaceAll("\r", "")
							.replaceAll("\t", "").replaceAll("\n", "")
							.replaceAll("\f", "");
					if (inputText.length() == 0) {
						return;
					} else {
						sendMessage(inputText);
						// Escaping happens after sendMessage, so the history shows the user's text
						// as typed while LogicBean receives the escaped form.
						inputText = CommonBean
								.transformSolrMetacharactor(inputText);
						if (CommonBean.IsHaveInternet(MainActivity.this)) {
							// The answer is fetched on a background thread and shown on the UI
							// thread when it returns, so the click handler does not block.
							new AsyncTask<String, Void, String>() {
								@Override
								protected String doInBackground(String... question) {
									LogicBean logicBean = new LogicBean();
									return logicBean.getAnswer(question[0]);
								}

								@Override
								protected void onPostExecute(String result) {
									// A null or empty reply is replaced by fixed fallback text, so
									// each question still gets a received message.
									answer = result;
									if (answer == null || answer.length() == 0) {
										answer = "亲爱的，好男人都是好女人调教出来的，我还在成长中，你可以教教我这句话该怎样回答。";
									}
									receiveMessage(answer);
								}
							}.execute(inputText);
						} else {
							answer = "没有检测到可用网络连接。";
							receiveMessage(answer);
						}
					}
				}
			} else if (v.getId() == teachImageIv.getId()) {
				// This activity is finished, so its messages list is lost. Coming back through
				// TeachActivity starts a new instance with an empty history.
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, TeachActivity.class);
				MainActivity.this.startActivity(intent);
				MainActivity.this.finish();
			}
		}

		// Adds the message to the list the adapter renders, then refreshes the view so it appears.
		private void sendMessage(String content) {
			// type 1: message sent by the user
			messages.add(new ChatMessage(1, content));
			chatHistoryAdapter.notifyDataSetChanged();
		}

		// Every backslash is removed before display; for example, the text a\b is shown as ab.
		private void receiveMessage(String content) {
			// type 0: message shown as received
			messages.add(new ChatMessage(0, content
					.replaceAll("\\\\", "")));
			chatHistoryAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * The adapter wraps the same messages list that the click handlers and the greeting append to.
	 * The greeting is requested only after the adapter is set, so its delayed notify always has an
	 * adapter.
	 */
	private void setAdapterForThis() {
		chatHistoryAdapter = new ChattingAdapter(this, messages);
		chatHistoryLv.setAdapter(chatHistoryAdapter);
		initMessages();
	}

	/**
	 * The greeting is shown only when a network is present and the server returns a non-empty
	 * string; it is added HELLO_DISPLAY_TIME, which is 1.5 seconds, after it arrives.
	 */
	private void initMessages() {
		if (CommonBean.IsHaveInternet(MainActivity.this)) {
			// The greeting is fetched on a background thread, so onCreate does not wait for it.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					LogicBean logicBean = new LogicBean();
					return logicBean.getHello();
				}

				@Override
				protected void onPostExecute(String result) {
					hello = result;
					if (hello != null && hello.length() != 0) {
						// The Handler is created in onPostExecute, which runs on the main thread,
						// so the delayed Runnable also runs there and may touch the adapter.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								messages.add(new ChatMessage(0, hello));
								chatHistoryAdapter.notifyDataSetChanged();
							}
						}, HELLO_DISPLAY_TIME);
					}
				}
			}.execute();
		}
	}
}

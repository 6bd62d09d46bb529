/*
 * Lets the user teach question and answer pairs. On submit it checks for a network and that both
 * fields hold more than whitespace, escapes them with CommonBean, and sends them to
 * LogicBean.addKnowledge on a background thread, then reports the result in a custom toast. The
 * toast view inflated in onCreate is reused for every message on this screen. The dialogue image
 * opens a new MainActivity and finishes this one.
 */
package com.selvaza.activity1;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.selvaza.model.CommonBean;
import com.selvaza.model.LogicBean;

public class TeachActivity extends Activity{
	private EditText textEditorQuestion;
	private EditText textEditorAnswer;
	private ImageView dialogueImageIv;
	private Button submitBtn;
	/**
	 * Inflated from the custom layout, with the llToast view as its root. It must be set before
	 * any showToast call.
	 */
	private View layout; // custom toast view

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView, as on the chat screen.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.teach);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.chatting_title_bar);
		if (BuildConfig.DEBUG) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		LayoutInflater inflater = getLayoutInflater();
		// Inflation happens before the first showToast below, which needs this view.
		layout = inflater.inflate(R.layout.custom,(ViewGroup) findViewById(R.id.llToast));
		submitBtn = (Button) findViewById(R.id.submitButton);
		textEditorQuestion = (EditText) findViewById(R.id.text_editor_question);
		textEditorAnswer = (EditText) findViewById(R.id.text_editor_answer);
		submitBtn.setOnClickListener(teachSubmit);
		// The prompt toast appears each time this screen is created.
		CommonBean.showToast(getApplicationContext(), layout, "给我添加记忆!");
		dialogueImageIv = (ImageView) findViewById(R.id.dialogue_image);
		dialogueImageIv.setOnClickListener(clickListener);
	}
	
	private OnClickListener teachSubmit = new OnClickListener(){
		@Override
		public void onClick(View v) {
			String question = textEditorQuestion.getText().toString();
			String answer = textEditorAnswer.getText().toString();
			if(CommonBean.IsHaveInternet(TeachActivity.this)){
				// A field passes only if text remains after trimming and removing carriage
				// returns, tabs, line feeds and form feeds; for example, " \n\t" fails. If either
				// field fails, nothing happens and no toast is shown.
				if(question != null && question.trim().replaceAll("\r", "").replaceAll("\t", "").replaceAll("\n", "").replaceAll("\f", "").length() != 0 && 
						answer != null && answer.trim().replaceAll("\r", "").replaceAll("\t", "").replaceAll("\n", "").replaceAll("\f", "").length() != 0){
					// The fields are cleared only when the pair is sent, so input that fails
					// validation stays.
					textEditorQuestion.setText("");
					textEditorAnswer.setText("");
					// Declared final so the anonymous AsyncTask can capture it.
					final LogicBean logicBean = new LogicBean();
					// Escaping comes after validation, so the emptiness check sees the raw text.
					question = CommonBean.transformSolrMetacharactor(question);
					answer = CommonBean.transformSolrMetacharactor(answer);
					// The request runs on a background thread, and a false result is reported to
					// the user as server maintenance.
					new AsyncTask<String, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(String... pair) {
							// pair[0] is the question and pair[1] the answer, matching the order
							// of the arguments passed to execute.
							return logicBean.addKnowledge(pair[0],pair[1]);
						}

						@Override
						protected void onPostExecute(Boolean added) {
							if(added){
								CommonBean.showToast(getApplicationContext(), layout, "我知道了，亲爱的!");
							}else{
								CommonBean.showToast(getApplicationContext(), layout, "服务器维护中，请稍后再试。");
							}
						}
					}.execute(question,answer);
				}
			}else{
				// The network check comes first, so this toast appears even when the fields are
				// empty.
				CommonBean.showToast(getApplicationContext(), layout, "没有检测到可用网络连接。");
			}			
		}		
	};
	
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Other views never reach this listener, but the id check keeps it tied to the
			// dialogue image.
			if(v.getId() == dialogueImageIv.getId()){
				Intent intent = new Intent();
				intent.setClass(TeachActivity.this, MainActivity.class);
				TeachActivity.this.startActivity(intent);
				TeachActivity.this.finish();
			}
		}
	};
	
	 	
}

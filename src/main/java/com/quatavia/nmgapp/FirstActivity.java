/*
 * Shows the welcome layout, where each of the two buttons sets a result code and closes the
 * screen.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 第一次使用的欢迎页：注册返回RESULT_OK，其他返回RESULT_CANCELED
 */
public class FirstActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_first);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set explicitly, although leaving with the back key also yields RESULT_CANCELED.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}

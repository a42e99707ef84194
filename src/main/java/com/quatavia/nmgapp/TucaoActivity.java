/*
 * Collects a short text for the item whose id arrives as the "fid" extra. The first button returns
 * the text and the same fid as a RESULT_OK result. An empty text only shows a toast, and the
 * screen stays open. The second button closes the screen without setting a result, so the caller
 * gets RESULT_CANCELED.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class TucaoActivity extends Activity {

	EditText et1 = null;
	Button bt1 = null;
	Button bt2 = null;
	String fid = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tucao);
		Bundle bundle = getIntent().getExtras();
		// getExtras() returns null when the intent has no extras, so callers must pass "fid".
		fid = bundle.getString("fid");
		
		et1 = (EditText) findViewById(R.id.editText1);
		bt1 = (Button) findViewById(R.id.button1);
		bt2 = (Button) findViewById(R.id.button2);
		
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());
	}

	//showMsg--------------------------
	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	//class------------------------
	//button 1
	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String text = et1.getText().toString();
			// Empty input keeps the screen open so that the user can finish typing.
			if(text.isEmpty()){
				showMsg("请输入完整");
			}else{
				// The result goes to whichever activity started this one for a result, such as
				// TCListAdapter's caller under code 7400. SelfActivity here does not route it.
				Intent back = new Intent(TucaoActivity.this, SelfActivity.class);
				back.putExtra("des", text);
				back.putExtra("fid", fid);
				setResult(RESULT_OK, back);
				finish();
			}
		}
	}
	//button 2
	class ButtonClick2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// No setResult call is made, so the caller receives RESULT_CANCELED with no data.
			finish();
		}
	}
}

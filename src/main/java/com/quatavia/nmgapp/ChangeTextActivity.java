/*
 * Edits one text passed in as des, with the caret placed at its end. The second button returns the
 * caller's key with the edited text as RESULT_OK; the first closes without a result.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

/**
 * 修改一项文字信息：返回key和新的value
 */
public class ChangeTextActivity extends Activity {
	String key = "";
	EditText et1 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_text);
		Bundle bundle = getIntent().getExtras();
		key = bundle.getString("key");
		et1 = (EditText) findViewById(R.id.editText1);
		et1.setText(bundle.getString("des"));
		// Places the caret after the existing text rather than at the start.
		et1.setSelection(et1.getText().length());
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving without setResult gives the caller RESULT_CANCELED and no value.
				finish();
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent back = new Intent();
				back.putExtra("key", key);
				back.putExtra("value", et1.getText().toString());
				setResult(RESULT_OK, back);
				finish();
			}
		});
	}
}

/*
 * Shows a string-array resource as a list. Tapping an item returns the caller's key with the
 * chosen text as RESULT_OK; the button closes the screen without a result.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 从数组资源里选一项：返回key和选中的value
 */
public class ChangeSelectActivity extends Activity {
	String key = "";
	String[] items = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_change_select);
		Bundle bundle = getIntent().getExtras();
		key = bundle.getString("key");
		// aid is the resource id of the string array to list.
		items = getResources().getStringArray(bundle.getInt("aid"));
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent back = new Intent();
				back.putExtra("key", key);
				// position indexes items because the adapter was built from the same array.
				back.putExtra("value", items[position]);
				setResult(RESULT_OK, back);
				finish();
			}
		});
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No setResult here, so the caller receives RESULT_CANCELED with no data.
				finish();
			}
		});
	}
}

/*
 * Lists the area string-array resource. A tap returns the chosen entry as cityValue with
 * RESULT_OK; the button closes without a result, which the caller sees as RESULT_CANCELED.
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
 * 选择城市：返回cityValue
 */
public class ChooseCity2Activity extends Activity {
	String[] citys = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_city);
		citys = getResources().getStringArray(R.array.area);
		ListView lv = (ListView) findViewById(R.id.city_list);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, citys));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent back = new Intent();
				// position indexes citys because the list adapter shows that same array.
				back.putExtra("cityValue", citys[position]);
				setResult(RESULT_OK, back);
				finish();
			}
		});
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

/*
 * Full chat history with one target. It reads every msg_list row for tar's uid in ascending id
 * order, turns each row into an ImBean and shows them with HistoryAdapter. The title and the
 * speaker label use the remark when it is non-empty and the user name otherwise, the same rule as
 * the chat screen.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.limit.util.SakConfig;

import java.util.ArrayList;

public class ShowHistoryActivity extends Activity {

	SQLiteDatabase db = null;
	SakSQLiteHelper sakHelper = null;
	LoginBean lb = null;
	ListBean tar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_history);
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
		db = sakHelper.getWritableDatabase();
		Bundle bundle = this.getIntent().getExtras();
		lb = (LoginBean) bundle.getSerializable("login");
		tar = (ListBean) bundle.getSerializable("tar");
		String name = tar.getRemark().isEmpty() ? tar.getUserName() : tar.getRemark();
		((TextView) findViewById(R.id.history_title)).setText(name);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// the whole conversation; news items keep their "sakFF" text for HistoryAdapter
		ArrayList<ImBean> imList = new ArrayList<ImBean>();
		Cursor cursor = db.rawQuery("select msg, time, fromType, msgType from msg_list where uid = ? order by id",
				new String[] { tar.getUid() + "" });
		while (cursor.moveToNext()) {
			String msg = cursor.getString(0);
			// Non-news rows get a speaker prefix: fromType 0 gives "我" and any other value gives
			// the partner name. For example, outgoing text "hi" becomes "我：hi" and an outgoing
			// image becomes "我：[图片]".
			if (cursor.getInt(3) != 7) {
				msg = (cursor.getInt(2) == 0 ? "我" : name) + "：" + ImAdapter.showText(cursor.getString(3), msg);
			}
			ImBean ib = new ImBean();
			// Only a type 7 row can still be null here, and it is stored as an empty string.
			ib.setMsg(msg == null ? "" : msg);
			ib.setTime(cursor.getString(1));
			imList.add(ib);
		}
		cursor.close();
		((ListView) findViewById(R.id.listView1)).setAdapter(new HistoryAdapter(this, imList));
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}
}

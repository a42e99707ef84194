/*
 * Binds a list of Object[] rows to gz_item views for a list screen. Each row carries an id, a
 * type, a name, a JSONArray of jobs, a JSONArray of labels and a distance text, at those six
 * positions. getView builds the row view and fills the name and distance. It then fills as many
 * job and label slots as the arrays have entries, and makes a tap on the row open GZListActivity.
 * The LoginBean given through setLb is read at tap time and sent with the row's id, type and name,
 * so it can be set after the adapter is attached.
 */
package com.quatavia.nmgapp;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GZListAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * Rows are held by reference; the owner changes this list and then calls notifyDataSetChanged
	 * so getCount and getView see the change.
	 */
	private ArrayList<Object[]> list = null;
	private LayoutInflater inflater = null;
	private SQLiteDatabase db=null;
	private LoginBean lb=null;

	public GZListAdapter(Context context, ArrayList<Object[]> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call, so slot visibility set for one row never carries
		// over into another row.
		View view = inflater.inflate(R.layout.gz_item, null);
		Object[] ss = list.get(position);
		final String id = ss[0].toString();
		final String type = ss[1].toString();
		final String name = ss[2].toString();
		// These casts require positions 3 and 4 to hold JSONArray objects; anything else throws
		// ClassCastException here, before any text is set.
		final JSONArray jobs = (JSONArray) ss[3];
		final JSONArray labels = (JSONArray) ss[4];
		String dist = ss[5].toString();

		View item = view.findViewById(R.id.item);
		TextView gz_name = (TextView) view.findViewById(R.id.gz_name);
		TextView job1 = (TextView) view.findViewById(R.id.job1);
		TextView job2 = (TextView) view.findViewById(R.id.job2);
		TextView job3 = (TextView) view.findViewById(R.id.job3);
		TextView job4 = (TextView) view.findViewById(R.id.job4);
		TextView job5 = (TextView) view.findViewById(R.id.job5);
		TextView job6 = (TextView) view.findViewById(R.id.job6);
		TextView label1 = (TextView) view.findViewById(R.id.label1);
		TextView label2 = (TextView) view.findViewById(R.id.label2);
		TextView label3 = (TextView) view.findViewById(R.id.label3);
		TextView label4 = (TextView) view.findViewById(R.id.label4);
		TextView label5 = (TextView) view.findViewById(R.id.label5);
		TextView gz_dist = (TextView) view.findViewById(R.id.gz_dist);

		gz_name.setText(name);
		gz_dist.setText(dist);

		// Each slot is filled only when its array is long enough: with three jobs, job1 to job3
		// become visible and job4 to job6 keep their layout visibility. One try covers jobs and
		// labels, so a JSONException at any index stops every later slot, labels included.
		try {
			if (jobs.length() >= 1) {
				String t1= jobs.getString(0);
				job1.setVisibility(View.VISIBLE);
				job1.setText(t1);
			}
			if (jobs.length() >= 2) {
				String t2= jobs.getString(1);
				job2.setVisibility(View.VISIBLE);
				job2.setText(t2);
			}
			if (jobs.length() >= 3) {
				String t3= jobs.getString(2);
				job3.setVisibility(View.VISIBLE);
				job3.setText(t3);
			}
			if (jobs.length() >= 4) {
				String t4= jobs.getString(3);
				job4.setVisibility(View.VISIBLE);
				job4.setText(t4);
			}
			if (jobs.length() >= 5) {
				String t5= jobs.getString(4);
				job5.setVisibility(View.VISIBLE);
				job5.setText(t5);
			}
			// The sixth job is not named; job6 shows the fixed text 更多 whenever there are six or
			// more jobs, so at most five job names appear.
			if (jobs.length() >= 6) {
				job6.setVisibility(View.VISIBLE);
				job6.setText("更多");
			}
			if (labels.length() >= 1) {
				String lb1= labels.getString(0);
				label1.setVisibility(View.VISIBLE);
				label1.setText(lb1);
			}
			if (labels.length() >= 2) {
				String lb2= labels.getString(1);
				label2.setVisibility(View.VISIBLE);
				label2.setText(lb2);
			}
			if (labels.length() >= 3) {
				String lb3= labels.getString(2);
				label3.setVisibility(View.VISIBLE);
				label3.setText(lb3);
			}
			if (labels.length() >= 4) {
				String lb4= labels.getString(3);
				label4.setVisibility(View.VISIBLE);
				label4.setText(lb4);
			}
			if (labels.length() >= 5) {
				String lb5= labels.getString(4);
				label5.setVisibility(View.VISIBLE);
				label5.setText(lb5);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The listener captures id, type and name as finals from this row, while lb is the field
		// as it stands when the tap happens.
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(context,"02_05");
				Intent intent = new Intent(context, GZListActivity.class);
				intent.putExtra("login", lb);
				intent.putExtra("cid", id + "");
				intent.putExtra("type", type);
				intent.putExtra("cname", name);
				context.startActivity(intent);
			}
		});

		return view;
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	public void setDb(SQLiteDatabase db) {
		this.db = db;
	}

	public LoginBean getLb() {
		return lb;
	}

	public void setLb(LoginBean lb) {
		this.lb = lb;
	}
	
	public void showLog(String msg) {
		// Null or empty messages are replaced by the text error so a log line is still written.
		Log.v("!", msg == null || msg.isEmpty() ? "error" : msg);
	}

	public void showMsg(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}

/*
 * Adapter whose rows each show element 0 of a String[] in the qz_item_null layout. The row count
 * equals the list size, so a one-element list gives a single hint row. A new view is inflated on
 * each call and convertView is not reused. inflater is protected so that QZListWaitAdapter can
 * inflate its own layout.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// 无数据：一行显示给定的提示文字
@SuppressLint("ViewHolder")
public class QZListNullAdapter extends BaseAdapter {

	private ArrayList<String[]> list = null;
	protected LayoutInflater inflater = null;

	public QZListNullAdapter(Context context, ArrayList<String[]> list) {
		this.list = list;
		inflater = LayoutInflater.from(context);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.qz_item_null, null);
		TextView tv = (TextView) view.findViewById(R.id.text1);
		tv.setText(list.get(position)[0]);
		return view;
	}
}

package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

// 加载中：一行等待提示
@SuppressLint("ViewHolder")
public class QZListWaitAdapter extends BaseAdapter {

	private ArrayList<String[]> List = null;
	private LayoutInflater inflater = null;

	public QZListWaitAdapter(Context context, ArrayList<String[]> List) {
		this.List = List;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return List.size();
	}

	@Override
	public Object getItem(int position) {
		return List.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return inflater.inflate(R.layout.qz_item_wait, null);
	}
}

/*
 * Keeps the parent's row count but draws every row as qz_item_wait and ignores the row contents.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

// 加载中：一行等待提示
@SuppressLint("ViewHolder")
public class QZListWaitAdapter extends QZListNullAdapter {

	public QZListWaitAdapter(Context context, ArrayList<String[]> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return inflater.inflate(R.layout.qz_item_wait, null);
	}
}

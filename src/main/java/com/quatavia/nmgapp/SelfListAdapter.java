/*
 * Adapter that draws each String[] row in self_item, inflating a new view each time. The row
 * fields are the text, a drawable resource id written as a decimal string, and a tag.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// 资料列表：每行 {文字, 图标drawable id, 标记}
@SuppressLint("ViewHolder")
public class SelfListAdapter extends BaseAdapter {

	private ArrayList<String[]> list = null;
	private LayoutInflater inflater = null;

	public SelfListAdapter(Context context, ArrayList<String[]> list) {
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
		View view = inflater.inflate(R.layout.self_item, null);
		String[] row = list.get(position);
		TextView tv = (TextView) view.findViewById(R.id.self_text1);
		ImageView iv = (ImageView) view.findViewById(R.id.self_img);
		tv.setText(row[0]);
		// row[1] must parse as an int, such as String.valueOf of an R.drawable id; any other text
		// throws NumberFormatException.
		iv.setImageResource(Integer.parseInt(row[1]));
		// The tag lets a click listener on the list tell rows apart by row[2].
		view.setTag(row[2]);
		return view;
	}
}

/*
 * List adapter for chat rows. Each row is a String[] in the order noted on imList. The list is
 * held by reference, so the owner changes it and then calls notifyDataSetChanged. The static
 * showText is also used by other screens to turn a stored message into display text.
 */
package com.quatavia.nmgapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

public class ImAdapter extends BaseAdapter {
	private Context context = null;
	// rows: mid, msg, time, fromType, msgType, msgState
	private List<String[]> imList = null;
	private String name = "";
	private LayoutInflater inflater = null;

	public ImAdapter(Context context, List<String[]> imList, String name) {
		this.context = context;
		this.imList = imList;
		this.name = name;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return imList.size();
	}

	@Override
	public Object getItem(int position) {
		return imList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new view on each call without reusing convertView. fromType "0" rows use the
	 * outgoing layout with a delivery state, and all other rows use the incoming layout with the
	 * partner name.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		String[] row = imList.get(position);
		if (row[3].equals("0")) {
			view = inflater.inflate(R.layout.im_to_item, null);
			// msgState must parse as an int. 4, 1, 2 and 3 map to sending, sent, delivered and
			// read, and any other number shows the failed text.
			int state = Integer.parseInt(row[5]);
			TextView stateTv = (TextView) view.findViewById(R.id.sendstate);
			stateTv.setText(state == 4 ? "发送中" : state == 1 ? "已发送" : state == 2 ? "已送达" : state == 3 ? "已读" : "发送失败");
		} else {
			view = inflater.inflate(R.layout.im_from_item, null);
			((TextView) view.findViewById(R.id.textView1)).setText(name);
		}
		TextView contentTv = (TextView) view.findViewById(R.id.tv_content);
		TextView timeTv = (TextView) view.findViewById(R.id.tv_time);
		contentTv.setText(showText(row[4], row[1]));
		timeTv.setText(row[2]);
		return view;
	}

	// what a message of type t shows: voice and images by name, news by title
	public static String showText(String t, String msg) {
		if (t.equals("2")) {
			return "[语音]";
		} else if (t.equals("4")) {
			return "[图片]";
		} else if (t.equals("5")) {
			return "[位置] " + msg;
		} else if (t.equals("7")) {
			// Parses the JSON after the first 8 characters and shows its "tit"; a short or
			// malformed body falls through to the raw text.
			try {
				return new JSONObject(msg.substring(8)).getString("tit");
			} catch (Exception e) {
			}
		}
		return msg == null ? "" : msg;
	}
}

/*
 * Binds a list of Object[] rows to "tc_item" views, each a post with nested replies. Each row
 * holds an id, a user name, an avatar URL, a text, a time and an ArrayList<String[]> of replies.
 * The replies are shown in an inner TCListView through TCList2Adapter. Tapping textView4 opens
 * TucaoActivity for a result, passing the row id as "fid", so the hosting Activity receives the
 * reply under request code 7400.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatavia.nmgapp.tools.imageView.RoundImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

@SuppressLint("ViewHolder")
public class TCListAdapter extends BaseAdapter{

	private Context context = null;
	/**
	 * Rows need six entries in the order above. Entries 0 to 4 must be non-null because toString()
	 * is called on them, and entry 5 must be an ArrayList<String[]>.
	 */
	private ArrayList<Object[]> list = null; 
	private LayoutInflater inflater = null;
	private SQLiteDatabase db = null;
	private LoginBean lb = null;
	public TCListAdapter(Context context, ArrayList<Object[]> list){
		this.context = context;
		this.list = list;
		inflater=LayoutInflater.from(this.context);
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
		View view = inflater.inflate(R.layout.tc_item, null);//加载布局文件，此条信息的视图
		//获取数据-------------------------------------------
		Object[] ss = list.get(position);
		// Made final so that the click listener below can capture it.
		final String id = ss[0].toString();
		String userName = ss[1].toString();
		String avatar = ss[2].toString();
		String des = ss[3].toString();
		String time = ss[4].toString();
		// The cast is unchecked: a list holding anything other than String[] fails only when
		// TCList2Adapter reads a row.
		@SuppressWarnings("unchecked")
		ArrayList<String[]> replies = (ArrayList<String[]>) ss[5];
		//设置数据---------------------------------------------
		//组件-------------------------------------------
		TextView tv1 = (TextView) view.findViewById(R.id.textView1);
		TextView tv2 = (TextView) view.findViewById(R.id.textView2);
		TextView tv3 = (TextView) view.findViewById(R.id.textView3);
		TextView tv4 = (TextView) view.findViewById(R.id.textView4);
		TCListView list1 = (TCListView) view.findViewById(R.id.listView1);
		RoundImageView iv1 = (RoundImageView) view.findViewById(R.id.imageView1);
		//值
		tv1.setText(userName);
		tv2.setText(time);
		tv3.setText(des);
		//image----------------------------
		//imageLoader
		DisplayImageOptions options = new DisplayImageOptions.Builder()  
		.showImageOnLoading(R.drawable.jiazai)  
		.showImageOnFail(R.drawable.user)  
		.cacheInMemory(true)  
		.cacheOnDisk(true)  
		.bitmapConfig(Bitmap.Config.ALPHA_8)  
		.build();   
		if(avatar.isEmpty()){
			iv1.setImageResource(R.drawable.user);
		}else{
			ImageLoader.getInstance().displayImage(avatar, iv1,options);
		}
		// nested replies
		if(replies.size()>0){
			// With no replies, the inner list gets no adapter. Because each view is freshly
			// inflated, no stale replies from another row can show.
			TCList2Adapter tcAdapter = new TCList2Adapter(context, replies);
			list1.setAdapter(tcAdapter);
		}
		// The cast to Activity requires the adapter's context to be an Activity.
		tv4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// TucaoActivity sends back "des" and "fid" under RESULT_OK. The caller matches the
				// result by code 7400.
				Intent tucao = new Intent(context, TucaoActivity.class);
				tucao.putExtra("fid", id);
				((Activity) context).startActivityForResult(tucao, 7400);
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
}

/*
 * Binds a list of String[] rows to "tc2_item" views for nested replies. Each row holds a user
 * name, an avatar URL and a text. getView inflates a new view for each row, fills the two texts
 * and loads the avatar through Universal Image Loader, or shows the default "user" drawable when
 * the URL is empty. The database and login fields are only stored and returned through their
 * accessors.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.content.Context;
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
public class TCList2Adapter extends BaseAdapter{

	private Context context = null;
	/**
	 * Each row needs at least three entries: index 0 is the name, 1 the avatar URL and 2 the text.
	 * A null avatar would throw at isEmpty().
	 */
	private ArrayList<String[]> list = null; 
	private LayoutInflater inflater = null;
	private SQLiteDatabase db = null;
	private LoginBean lb = null;
	public TCList2Adapter(Context context, ArrayList<String[]> list){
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
		// Row ids are just positions, so they change when the list order changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated for every call, so convertView is not reused.
		View view = inflater.inflate(R.layout.tc2_item, null);//加载布局文件，此条信息的视图
		//获取数据-------------------------------------------
		String[] ss = list.get(position);
		String userName = ss[0];
		String avatar = ss[1];
		String des = ss[2];
		//设置数据---------------------------------------------
		//组件-------------------------------------------
		TextView tv1 = (TextView) view.findViewById(R.id.textView1);
		TextView tv3 = (TextView) view.findViewById(R.id.textView3);
		RoundImageView iv1 = (RoundImageView) view.findViewById(R.id.imageView1);
		//值
		tv1.setText(userName);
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
		// An empty URL uses the local drawable without a request. Otherwise ImageLoader must
		// already be initialised, shows "jiazai" while loading and "user" on failure, and caches
		// in memory and on disk.
		if(avatar.isEmpty()){
			iv1.setImageResource(R.drawable.user);
		}else{
			ImageLoader.getInstance().displayImage(avatar, iv1,options);
		}	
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

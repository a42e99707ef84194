/*
 * Fills a text view and an image view for one user id. load starts a worker thread that asks the
 * ImActivity for that user's record over HTTP, then sends the display name and image URL back
 * through a Handler. That Handler updates the views on the thread that called load. Because the
 * Handler is created inside load, load must run on a thread with a Looper, normally the UI thread.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("HandlerLeak")
public class NameLoader {
	
	TextView tv = null;
	ImageView iv = null;
	long uid = 0;
	
	ImActivity context = null;
	
	public NameLoader(TextView tv, ImageView iv, long uid, ImActivity context){
		this.tv = tv;
		this.iv = iv;
		this.uid = uid;
		this.context = context;
	}
	
	public void load(){
		Handler h = new LoadHandler();
		LoadNetThread netThread = new LoadNetThread(uid, h);
		netThread.start();
	}
	
	class LoadHandler extends Handler{

		public LoadHandler(){
			super();
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			Bundle bundle = msg.getData();
			String name = bundle.getString("name");
			String img = bundle.getString("img");
			
			// A failed lookup sends a null name and an empty URL, so this check leaves both views
			// unchanged in that case.
			if(name == null || img.isEmpty()){
				return;
			}
			
			tv.setText(name);
			//设置加载图片等待中的图片           
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			    		.showImageOnLoading(R.drawable.jiazai)
			    		.showImageOnFail(R.drawable.user)
			    		.cacheInMemory(true)
			    		.cacheOnDisk(true)
			    		.bitmapConfig(Bitmap.Config.ALPHA_8)
			    		.build();
			// Shows the loading drawable while fetching and the user drawable if the image fails
			// to load; results are cached in memory and on disk.
			ImageLoader.getInstance().displayImage(img, iv, options);
		}
		
	}
	
	class LoadNetThread extends Thread{

		private long uid;
		private Handler handler;
		
		public LoadNetThread(long uid, Handler handler){
			this.uid = uid;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			super.run();
			
			try{
				
				ListBean lb = context.getListBeanFromUidByHttp(uid);
				
				Bundle bundle = new Bundle();

	        	// A non-empty remark takes priority over the user name.
	        	bundle.putString("name", lb.getRemark().isEmpty()?lb.getUserName():lb.getRemark());
	        	bundle.putString("img", lb.getImg());

	        	Message message = handler.obtainMessage();
	        	message.setData(bundle);
	        	handler.sendMessage(message);
				
			} catch (Exception e) {
				e.printStackTrace();
				
				// Any exception, including a failed HTTP call, still sends a message, so the
				// handler always receives exactly one reply per load.
				Bundle bundle = new Bundle();

	        	bundle.putString("name", null);
	        	bundle.putString("img", "");

	        	Message message = handler.obtainMessage();
	        	message.setData(bundle);
	        	handler.sendMessage(message);
			}
			
		}
	}
}

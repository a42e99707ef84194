/*
 * Shows a screen with a sliding image banner above a list. onCreate binds the views in buttonInit,
 * then queryQZList starts a background task that builds the list rows. Back on the UI thread, that
 * task attaches the rows to the list view through a QZListAdapter. The row list is a field written
 * in the task's background step and read in its post-execute step, so the adapter only gets it
 * once the build has finished. Starting and finishing activities are overridden to play a fade
 * transition.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.quatavia.nmgapp.tools.moveView.SlideShowView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class MainNewActivity extends Activity{
	
	QZListView qlv1 = null;
	SlideShowView mSlideShowView = null;
	private ArrayList<String[]> qzList = null;
	
	private QZListAdapter qzAdapter = null;
	
	/**
	 * Turns a message into a short toast, using the string stored under the key "msg" in the
	 * message's data bundle, so senders must put their text there.
	 */
	Handler mHandlerMsg = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String s = msg.getData().getString("msg");
			showMsg(s);
			super.handleMessage(msg);
		}
		
	};
	
	public void buttonInit(){
		
		qlv1 = (QZListView)findViewById(R.id.qz_list1);
		
		// init sliding images
		List<Integer> imageUris = new ArrayList<Integer>();
		// The banner shows these drawables in the order they are added.
		imageUris.add(R.drawable.zph1_1);
		imageUris.add(R.drawable.zph1_2);
		mSlideShowView = (SlideShowView) findViewById(R.id.qz_imageViewTop);
		mSlideShowView.setImageUris(imageUris);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_new);
		// Views must be bound before queryQZList, because the task's post-execute step sets the
		// adapter on qlv1.
		buttonInit();
		
		queryQZList();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Called right after super.finish so that the fade replaces the default closing animation.
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void showLog(String msg) {
		// Null or empty text is logged as "error", so a log line always has content.
		Log.v("!", (msg==null||msg.isEmpty())?"error":msg);
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	public void queryQZList(){
		QZListTask qztask = new QZListTask();
		qztask.execute(0);
	}
	
	class QZListTask extends AsyncTask<Integer, Integer, String>{

		@Override
		protected String doInBackground(Integer... params) {
			publishProgress(0);
			// Stays "error" if building the list throws, and onPostExecute then toasts "error"
			// instead of setting the adapter.
			String re = "error";
			
			try{
				publishProgress(10);
				
				// Each row is a three-string array, and eight fixed rows are built here.
				qzList = new ArrayList<String[]>();
				qzList.add(new String[]{"111","111","111"});
				qzList.add(new String[]{"222","222","222"});
				qzList.add(new String[]{"333","333","333"});
				qzList.add(new String[]{"444","444","444"});
				qzList.add(new String[]{"555","555","555"});
				qzList.add(new String[]{"666","666","666"});
				qzList.add(new String[]{"777","777","777"});
				qzList.add(new String[]{"888","888","888"});
				
				re = "ok";
				publishProgress(100);
				
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			return re;
		}

		@Override
		protected void onPostExecute(String re) {
			if (re.equals("ok")) {
				qzAdapter = new QZListAdapter(MainNewActivity.this, qzList);
				qlv1.setAdapter(qzAdapter);
            }else {
                showMsg(re);
            }
		}
		
	}
}

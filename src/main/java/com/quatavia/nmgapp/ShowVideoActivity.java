/*
 * Shows one work's detail screen. On creation it opens the local database, reads the work id "wid"
 * and an optional serialized login from the intent extras and binds the views. It then starts two
 * background HTTP requests: one fills the title, author, description and video source, the other
 * loads the first 16 comments with their nested replies. Tapping tv5 opens TucaoActivity for a
 * result; the returned text and parent id are posted with the login's credentials, and on success
 * the comment list is reloaded. Each task treats an empty body, "error" or "break" as nothing to
 * show.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.limit.util.HttpTool;
import com.limit.util.SakConfig;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowVideoActivity extends Activity {
	public SQLiteDatabase db;
	SakSQLiteHelper sakHelper;
	
	View bt1=null;
	TextView tv1=null;
	TextView tv2=null;
	TextView tv3=null;
	TextView tv4=null;
	TextView tv5=null;
	VideoView video1=null;
	
	/**
	 * Null when the "login" extra is absent or fails to cast; it supplies credentials for posting
	 * and is handed to the comment adapter.
	 */
	LoginBean lb=null;
	/**
	 * Sent with every request; TucaoTask treats the value "0" as no work and skips the post.
	 */
	String wid="";
	
	TCListView tlv1=null;
	/**
	 * Rebuilt on each successful list load; each entry is {id, userName, avatar, des, time,
	 * replies}, where replies holds {userName, avatar, des} string arrays.
	 */
	private ArrayList<Object[]> tcList=null;
	private TCListAdapter tcAdapter=null;
	
	public void buttonInit(){
		this.bt1=this.findViewById(R.id.button1);
		this.tv1=(TextView)this.findViewById(R.id.textView1);
		this.tv2=(TextView)this.findViewById(R.id.textView2);
		this.tv3=(TextView)this.findViewById(R.id.textView3);
		this.tv4=(TextView)this.findViewById(R.id.textView4);
		this.tv5=(TextView)this.findViewById(R.id.textView5);
		this.video1=(VideoView)this.findViewById(R.id.video1);
		this.tlv1=(TCListView)this.findViewById(R.id.tc_list1);
		
		// button1 closes the screen; tv5 opens the comment composer.
		this.bt1.setOnClickListener(new ButtonClick1());
		this.tv5.setOnClickListener(new ButtonClick2());
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the display awake while this screen is shown, so video playback isn't interrupted
		// by screen timeout.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.activity_show_video);
		
		this.sakHelper = new SakSQLiteHelper(this,SakConfig.DATABASE_NAME,null,SakConfig.DATABASE_VERSION);
		// Opened here and closed in onDestroy, so it stays open for the activity's whole lifetime.
		this.db=sakHelper.getWritableDatabase();
		
		Bundle bundle=this.getIntent().getExtras();
		this.wid=bundle.getString("wid");
		try{
			this.lb=(LoginBean)bundle.getSerializable("login");
		}catch(Exception e){
			this.lb=null;
		}
		
		// Views must be bound before the tasks start, because their onPostExecute callbacks write
		// to tv1 to tv3, video1 and tlv1.
		buttonInit();
		this.queryInfoList();
		this.queryTCList();
	}

	@Override
	public void finish(){
		super.finish();
		// Applies the fade transition on each call to finish, including the one from ButtonClick1.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@Override
	protected void onDestroy() 
	{
		this.db.close();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// 7400 matches the request code used by ButtonClick2; the "des" and "fid" extras become
		// the comment text and its parent id.
		if(resultCode==RESULT_OK&&requestCode==7400){
			String des=data.getStringExtra("des");
			String fid=data.getStringExtra("fid");
			this.goTucao(des,fid);
		}
	}
	
	public boolean isNetworkConnected(){
		ConnectivityManager cm=(ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni=cm.getActiveNetworkInfo();
		if(ni!=null){
			// A connection still being set up counts as connected.
			return ni.isConnectedOrConnecting();
		}
		return false;
	}
	
	public void showMsg(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	public void showLog(String msg){
		// Null or empty messages are logged as "error" under the tag "!".
		Log.v("!",(msg==null||msg.isEmpty())?"error":msg);
	}
	
	public void playV(String path){
		// Only sets the source and attaches a controller, so playback begins when started through
		// the controller.
		this.video1.setVideoPath(path);
		MediaController vc=new MediaController(this);
		this.video1.setMediaController(vc);
	}
	
	////查询剧目简要信息
	public String queryInfo()
	{
		String result="";
		try{
			ArrayList<String[]> query=new ArrayList<String[]>();
			query.add(new String[]{"wid",this.wid});
			
			HttpTool ht=new HttpTool();
			// Blocking POST, run on InfoListTask's background thread; any exception becomes
			// "error", which onPostExecute ignores.
			result=ht.executePost("http://"+SakConfig.DHADDRESS+"/WorksInfo", query);
			
		}catch(Exception e){
			e.printStackTrace();
			result="error";
		}
		return result;
	}
	public void queryInfoList(){
		InfoListTask task=new InfoListTask();
		task.execute();
	}
	class InfoListTask extends AsyncTask<Integer,Integer,String>{
		protected String doInBackground(Integer... item){
			publishProgress(0);
			String result="";
			try{
				publishProgress(10);
				result=queryInfo();
				publishProgress(100);
			}catch(Exception e){
				e.printStackTrace();
				result="error";
			}
			return result;
		}
		protected void onPostExecute(String res){
			// These sentinels mean there is no usable response, so the views keep their layout
			// defaults.
			if(res.isEmpty()||res.equals("error")||res.equals("break")){
				return;
			}
			try{
				// getString throws on any missing key, so one absent field leaves the title,
				// author, description and video all unset.
				JSONObject json=new JSONObject(res);
				String title=URLDecoder.decode(json.getString("title"),"UTF-8");
				String des=URLDecoder.decode(json.getString("des"),"UTF-8");
				String state=json.getString("state");
				String vpath=json.getString("vPath");
				String fc=json.getString("frontCover");
				String aname=URLDecoder.decode(json.getString("aName"),"UTF-8");
				String aimg=json.getString("aImg");
				String script=URLDecoder.decode(json.getString("script"),"UTF-8");
				JSONArray array1=json.getJSONArray("character");
				JSONArray array2=json.getJSONArray("storyboard");
				
				// An empty vPath leaves the video view without a source.
				if(!vpath.isEmpty()){
					playV(vpath);
				}
				
				tv1.setText(title);
				tv2.setText("作者："+aname);
				tv3.setText(des);
				
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	////查询吐槽列表
	public String queryTC(){
		String result="";
		try{
			ArrayList<String[]> query=new ArrayList<String[]>();
			// Requests the first page only: start 0, count 16.
			query.add(new String[]{"count","16"});
			query.add(new String[]{"start","0"});
			query.add(new String[]{"wid",this.wid});
			
			HttpTool ht=new HttpTool();
			result=ht.executePost("http://"+SakConfig.DHADDRESS+"/TucaoList", query);
			
		}catch(Exception e){
			e.printStackTrace();
			result="error";
		}
		return result;
	}
	public void queryTCList(){
		TCListTask task=new TCListTask();
		task.execute();
	}
	class TCListTask extends AsyncTask<Integer,Integer,String>{
		protected String doInBackground(Integer... item){
			publishProgress(0);
			String result="";
			try{
				publishProgress(10);
				result=queryTC();
				publishProgress(100);
			}catch(Exception e){
				e.printStackTrace();
				result="error";
			}
			return result;
		}
		protected void onPostExecute(String res){
			if(res.isEmpty()||res.equals("error")||res.equals("break")){
				return;
			}
			try{
				
				JSONArray array=new JSONArray(res);
				// Replaced on each load, but the adapter is only swapped when the array is
				// non-empty, so an empty result keeps the previous list on screen.
				tcList = new ArrayList<Object[]>();
				for(int i=0;i<array.length();i++){
					JSONObject json=(JSONObject)array.get(i);
					
					// The numeric id becomes a string, e.g. 42 becomes "42".
					String id=""+json.getLong("id");
					String userName=URLDecoder.decode(json.getString("userName"),"UTF-8");
					String avatar=json.getString("avatar");
					String des=URLDecoder.decode(json.getString("des"),"UTF-8");
					String time=json.getString("time");
					JSONArray array2=json.getJSONArray("rows");
					ArrayList<String[]> replies=new ArrayList<String[]>();
					for(int j=0;j<array2.length();j++){
						JSONObject json2=(JSONObject)array2.get(j);
						String userName2=URLDecoder.decode(json2.getString("userNameIn"),"UTF-8");
						String avatar2=json2.getString("avatarIn");
						String des2=URLDecoder.decode(json2.getString("desIn"),"UTF-8");
						replies.add(new String[]{userName2,avatar2,des2});
					}
					
					// Element order here is the order the adapter receives in each Object array.
					tcList.add(new Object[]{id,userName,avatar,des,time,replies});
				}
				
				if(array.length()>0){
					tcAdapter=new TCListAdapter(ShowVideoActivity.this,tcList);
					tcAdapter.setLb(lb);
					tlv1.setAdapter(tcAdapter);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	////上报吐槽
	public String queryTucao(String wid,String des,String fid)
	{
		String result="";
		try{
			ArrayList<String[]> query=new ArrayList<String[]>();
			// Credentials come from the login passed in the intent.
			query.add(new String[]{"loginName",this.lb.getLoginName()});
			query.add(new String[]{"password",this.lb.getPassword()});
			query.add(new String[]{"wid",wid});
			query.add(new String[]{"des",des});
			// Parent comment id; ButtonClick2 sends "0" to the composer for a top-level comment.
			query.add(new String[]{"father",fid});
			
			HttpTool ht=new HttpTool();
			result=ht.executePost("http://"+SakConfig.DHADDRESS+"/ClientTucao", query);
			
		}catch(Exception e){
			e.printStackTrace();
			result="error";
		}
		return result;
	}
	public void goTucao(String des,String fid){
		TucaoTask task=new TucaoTask();
		// The argument order wid, des, fid must match TucaoTask's unpacking.
		task.execute(new String[]{this.wid,des,fid});
	}
	class TucaoTask extends AsyncTask<String,Integer,String>{
		protected String doInBackground(String... item){
			publishProgress(0);
			try{
				String wid="0";
				String des="";
				String fid="0";
				// Any other argument count leaves wid at "0", which yields "break" and skips the
				// network call.
				if(item.length==3){
					wid=item[0];
					des=item[1];
					fid=item[2];
				}
				publishProgress(10);
				String result="";
				if(wid.equals("0")){
					result="break";
				}
				else{
					result=queryTucao(wid,des,fid);
				}
				publishProgress(100);
				return result;
			}catch(Exception e){
				e.printStackTrace();
				return "error";
			}
		}
		protected void onPostExecute(String res){
			if(res.isEmpty()||res.equals("error")||res.equals("break")){
				return;
			}
			try{
				JSONObject json=new JSONObject(res);
				// On success the whole list is reloaded from the start; on failure the server's
				// msg is shown as a toast.
				boolean success=json.getBoolean("success");
				String msg=json.getString("msg");
				
				if(success){
					queryTCList();
				}
				else{
					showMsg(msg);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	class ButtonClick1 implements OnClickListener{
		public void onClick(View v) 
		{
			finish();
		}
	}
	class ButtonClick2 implements OnClickListener{
		public void onClick(View v) 
		{
			Intent tucao = new Intent(ShowVideoActivity.this,TucaoActivity.class);
			// The composer is given parent id "0"; the fid it returns is what goTucao sends as
			// "father".
			tucao.putExtra("fid","0");
			startActivityForResult(tucao,7400);
		}
	}
}

/*
 * Shows one target user's profile and lets the logged-in user send a friend request to them.
 * onCreate takes the login bean and the target ListBean from the intent extras, fills the name
 * labels from the bean, then posts the credentials to FriendDes. A successful reply overwrites the
 * bean's fields, fills a three-row detail list and loads the avatar and background images. The
 * add-friend button posts to AddFriend. finish hands the updated bean back to the caller, and both
 * finish and startActivity play a fade animation.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.limit.util.SakConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserActivity extends Activity  {
	View bt1 = null;
	View bt2 = null;
	View bt3 = null;
	TextView tv1 = null;
	TextView tv1_1 = null;
	ImageView iv1 = null;
	ImageView iv2 = null;	
	/**
	 * Holds the credentials that every request sends as loginName and password; it must be set
	 * before either request is built.
	 */
	LoginBean lb = null;
	/**
	 * The target user: shown at once, overwritten by queryUserInfo on success, and returned to the
	 * caller in finish.
	 */
	ListBean tar = null;
	/**
	 * Built in buttonInit and reused by both image loads in queryUserInfo; onCreate runs
	 * buttonInit before userInit, so it is ready when the reply arrives.
	 */
	DisplayImageOptions options;
	QZListView self_list1 = null;
	/**
	 * Each row is {label text, drawable id as a string, a tag from -1 to -3} and is passed to
	 * SelfListAdapter.
	 */
	private ArrayList<String[]> selfList1 = null;
    private SelfListAdapter selfAdapter1 = null; 
	@Override
	public void onResume() {		
	    super.onResume();
	    //友盟统计 (Resume打点)
	    MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    //友盟统计 (pause 打点) 
	    MobclickAgent.onPause(this);
	}	
	public void buttonInit() {
		/*****************************按钮***********************************************/
		bt1 = findViewById(R.id.user_button1);
		bt2 = findViewById(R.id.user_button2);			
		tv1 = (TextView) findViewById(R.id.user_text1);
		tv1_1 = (TextView) findViewById(R.id.user_text1_1);
		iv1 = (ImageView) findViewById(R.id.user_img1);
		iv2 = (ImageView) findViewById(R.id.user_img2);
		// The label is the plain user name when the remark is empty, otherwise "remark(name)",
		// e.g. remark "Bo" with name "Li" gives "Bo(Li)". getRemark must not return null here.
		tv1_1.setText(tar.getRemark().isEmpty() ? tar.getUserName() : tar.getRemark()+"("+tar.getUserName()+")");
		// Changing this TextView's paint to stroke style draws the text as an outline, 3 pixels
		// wide.
		TextPaint tp1 = tv1_1.getPaint();    
		tp1.setStyle(Paint.Style.STROKE);//设置空心     
		tp1.setStrokeWidth(3.0f);//设置空心的边框宽度     		
		tv1.setText(tar.getRemark().isEmpty() ? tar.getUserName() : tar.getRemark()+"("+tar.getUserName()+")");
    	options = new DisplayImageOptions.Builder()
	      .showImageOnLoading(R.drawable.jiazai)
	      .showImageOnFail(R.drawable.user)
	      .cacheInMemory(true)
		  .cacheOnDisk(true)
		  .bitmapConfig(Bitmap.Config.ALPHA_8)
		  .build();  
    	// The default avatar stays visible until queryUserInfo loads the real image URL.
    	iv1.setImageResource(R.drawable.user);
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());				
	}	
	class ButtonClick1 implements View.OnClickListener{
		@Override
		public void onClick(View v){
			// Calls the overridden finish below, so closing with this button still returns tar as
			// the result.
			finish();
		}
	}
	class ButtonClick2 implements View.OnClickListener{
		@Override
		public void onClick(View v){
			MobclickAgent.onEvent(UserActivity.this, "03_06");
			// Sends the target's numeric uid as the imID parameter, in decimal string form.
			addFriend(String.valueOf(tar.getUid()));
		}
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_user);
		// getExtras returns null when the intent carries no extras, so callers must supply both
		// "login" and "tar".
		Bundle bundle = this.getIntent().getExtras();
		lb = (LoginBean)bundle.getSerializable("login");
		tar = (ListBean)bundle.getSerializable("tar");
		// buttonInit must run first: it binds the views and options that the response handler in
		// userInit writes to.
		buttonInit();
		userInit();		
	}

	@Override
	public void finish(){
		// Puts tar into the result so the calling screen receives the name and images fetched by
		// queryUserInfo.
		Intent intent = new Intent();
		intent.putExtra("tar", tar);
		setResult(RESULT_OK, intent);
		super.finish();
		// Called after super.finish so the fade replaces the default closing transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	@Override
	public void startActivity(Intent intent){
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}		
	//Log
	public void showLog(String msg) {
		// A null or empty message is logged as "error", because Log rejects a null message.
		Log.v("!", msg == null || msg.isEmpty() ? "error" : msg);
	}
	//Msg
	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}			
	public void userInit(){
		showLog(tar.getUid()+"");
		queryUserInfo(tar.getUid()+"");
	}
	public void user_ButtonClick(int index){
	}
	/**
	 * Fetches profile details for the target uid; the views are updated only when the reply parses
	 * and "success" is true.
	 */
	public void queryUserInfo(String target) {
		AsyncHttpClient client = new AsyncHttpClient();
		final RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("target", target);
		client.post("http://"+SakConfig.DHADDRESS+"/NMGClient/FriendDes", params,
				new TextHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// Called on a network error or a non-2xx status; the views keep the values
						// taken from the intent.
						showMsg("获取个人信息失败");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							JSONObject json = new JSONObject(responseString);							
							boolean success = json.getBoolean("success");
							// When "success" is false nothing changes on screen and no message is
							// shown.
							if(success){								
								// getString and getJSONArray throw when a key is missing, so one
								// absent field sends the whole update to the catch block.
								final String imgUrl = json.getString("imgUrl");
								String backImg = json.getString("backImg");
								String nickName = json.getString("nickName");
								String sex = json.getString("sex");
								String year = json.getString("year");
								String area = json.getString("area");
								json.getJSONArray("album");	
								self_list1 = (QZListView) findViewById(R.id.user_list1);								
								selfList1 = new ArrayList<String[]>();
								selfList1.add(new String[]{"性别："+sex,R.drawable.self_1+"","-1"});
								selfList1.add(new String[]{"年龄："+year,R.drawable.self_1+"","-2"});
								selfList1.add(new String[]{"家乡："+area,R.drawable.self_1+"","-3"});
								selfAdapter1 = new SelfListAdapter(UserActivity.this, selfList1);     
								self_list1.setAdapter(selfAdapter1);										
								// Overwrites the shared bean. Clearing the remark makes both
								// labels show the fetched nickname alone.
								tar.setUserName(nickName);
								tar.setSign("");
								tar.setMenu("");
								tar.setImg(imgUrl);
								tar.setImgb(backImg);
								tar.setRemark("");	
								tv1_1.setText(tar.getRemark().isEmpty() ? tar.getUserName() : tar.getRemark()+"("+tar.getUserName()+")");
								TextPaint tp1 = tv1_1.getPaint();    
								tp1.setStyle(Paint.Style.STROKE);//设置空心     
								tp1.setStrokeWidth(3.0f);//设置空心的边框宽度
								tv1.setText(tar.getRemark().isEmpty() ? tar.getUserName() : tar.getRemark()+"("+tar.getUserName()+")");								
								ImageLoader.getInstance().displayImage(imgUrl, iv1, options);
								ImageLoader.getInstance().displayImage(backImg, iv2, options);
							}

						} catch (Exception e) {
							// Also catches runtime errors thrown while filling the views, not only
							// JSON parse errors.
							e.printStackTrace();
							showMsg("获取个人信息失败");
						}
					}

				});
	}			
	/**
	 * Posts a friend request for imID and reports the outcome in a toast.
	 */
	public void addFriend(String imID) {
		AsyncHttpClient client = new AsyncHttpClient();
		final RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("imID", imID);
		client.post("http://"+SakConfig.DHADDRESS+"/NMGClient/AddFriend", params,
				new TextHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						showMsg("添加失败");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							JSONObject json = new JSONObject(responseString);							
							boolean success = json.getBoolean("success");
							if(success){								
								showMsg("添加成功");
							}
							else{
								String temp = "添加失败";
								// optString returns "" for a missing key, so the default text is
								// used unless the server sends a non-empty msg.
								if(!json.optString("msg").isEmpty())
								temp = json.optString("msg");
								showMsg(temp);
							}
						} catch (Exception e) {
							// A reply that cannot be parsed is only logged; the user sees no
							// toast.
							e.printStackTrace();
						}
					}
	
				});
	}			
}

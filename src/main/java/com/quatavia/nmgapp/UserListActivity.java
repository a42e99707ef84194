/*
 * Shows the logged-in user's friend list. onCreate reads the login bean from the extras, wires the
 * back and search buttons, and posts the credentials to Friends once. Each row of a successful
 * reply becomes a ListBean with empty sign, time, background image and remark, and the whole list
 * is handed to a new UserListAdapter. The search button opens SearchUserActivity and passes the
 * same login bean on.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.limit.util.SakConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @desc 带请求回来的数据填充列表的UI Activity
 */
@SuppressLint("HandlerLeak")
public class UserListActivity extends Activity {
	/**
	 * Credentials for the friend-list request and for the search screen; they come from the
	 * "login" extra.
	 */
	LoginBean lb = null;
	SakListView ulv1 = null;
	private List<ListBean> userList = null;
    private UserListAdapter userAdapter = null; 
    @Override
	public void onResume() {		
	    super.onResume();
	    //友盟统计
	    MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    //友盟统计
	    MobclickAgent.onPause(this);
	}	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// requestWindowFeature must come before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_userlist);
		findViewById(R.id.button1).setOnClickListener(new ButtonClick1());
		findViewById(R.id.button2).setOnClickListener(new ButtonClick2());	
		// Expects a "login" extra. getExtras returns null when the intent has none.
		Bundle bundle = getIntent().getExtras();
	    lb = (LoginBean)bundle.getSerializable("login");
		ulv1 = (SakListView)findViewById(R.id.content_view);
	    queryUserList();
	}	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	

	//Msg
	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}	    
	class ButtonClick1 implements View.OnClickListener{
		@Override
		public void onClick(View v){
			finish();
		}
	}
	class ButtonClick2 implements View.OnClickListener{
		@Override
		public void onClick(View v){
			MobclickAgent.onEvent(UserListActivity.this, "03_03");
			// Forwards the login bean so the search screen can make its own authenticated
			// requests.
			Intent intent = new Intent(UserListActivity.this, SearchUserActivity.class);
			intent.putExtra("login", lb);
			UserListActivity.this.startActivity(intent);	
		} 
	}  	
	public void queryUserList() {
		AsyncHttpClient client = new AsyncHttpClient();
		final RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		client.post("http://"+SakConfig.DHADDRESS+"/NMGClient/Friends", params,
				new TextHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						showMsg("好友列表加载失败");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							// A fresh list on every reply, so a reload would replace the rows
							// rather than add to them.
							userList = new ArrayList<ListBean>();
							JSONObject json = new JSONObject(responseString);
							boolean success = json.getBoolean("success");
							// When "success" is false the list view keeps no adapter and no
							// message is shown.
							if(success){
								JSONArray list = json.getJSONArray("rows");	
								for(int i=0;i<list.length();i++){
									// An element that is not a JSON object throws
									// ClassCastException, which the catch below turns into the
									// failure toast.
									JSONObject j = (JSONObject) list.get(i);
									long uid = j.getLong("imID");
									String nickName = j.getString("nickName");
									// Sign and time stay empty here, so the adapter shows a blank
									// time and sign for every row.
									String msg = "";
									String time = "";
									String img = j.getString("imgUrl");
									ListBean listBean = new ListBean();
									listBean.setUid(uid);
									listBean.setUserName(nickName);
									listBean.setSign(msg);
									listBean.setMenu(time);
									listBean.setImg(img);
									listBean.setImgb("");
									listBean.setType(0);
									// An empty remark makes the adapter show the nickname.
									listBean.setRemark("");
							        userList.add(listBean); 									
								}
						        // Builds a new adapter over the new list, not a notify on an
						        // existing one.
						        userAdapter = new UserListAdapter(UserListActivity.this, userList);     
						        ulv1.setAdapter(userAdapter);	
							}
						} catch (Exception e) {
							e.printStackTrace();
							showMsg("好友列表加载失败");
						}
					}

				});
	}		
}

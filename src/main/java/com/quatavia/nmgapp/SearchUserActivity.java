/*
 * Searches users by keyword and shows all matches at once in a SakListView, with no paging. The
 * search button reads the keyword, refuses an empty one, and calls queryUserList. That method
 * posts the login credentials and keyword and, on a successful response, builds a fresh ListBean
 * list and binds a new UserListAdapter to it.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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

@SuppressLint("HandlerLeak")
public class SearchUserActivity extends Activity {
	EditText kw = null;
	View back = null;
	Button search = null;
	LoginBean lb = null;
	String keyword = "";
	SakListView ulv1 = null;
	private List<ListBean> userList = null;
	private UserListAdapter userAdapter = null;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_user);
		findViewById(R.id.button1).setOnClickListener(new ButtonClick1());
		
		// Requires a LoginBean extra under "login"; its loginName and password go with every
		// search request.
		lb = (LoginBean) getIntent().getExtras().getSerializable("login");
		back = findViewById(R.id.button1);
		search = (Button)findViewById(R.id.search);
		kw = (EditText)findViewById(R.id.keyword);
		ulv1 = (SakListView) findViewById(R.id.content_view);
		
		back.setOnClickListener(new ButtonClick1());
		search.setOnClickListener(new ButtonClick2());
	}
	
	public void showLog(String msg) {
		Log.v("!", (msg == null || msg.isEmpty() ? "error" : msg));
	}
	
	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	public void queryUserList() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("keyword", keyword);
		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/SearchFriends", params, new TextHttpResponseHandler() {
			
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					// A new list is built for each response, so each search replaces the previous
					// results rather than adding to them.
					userList = new ArrayList<ListBean>();
					JSONObject json = new JSONObject(responseString);
					boolean success = json.getBoolean("success");
					if (success) {
						JSONArray rows = json.getJSONArray("rows");
						for (int i = 0; i < rows.length(); i++) {
							JSONObject item = (JSONObject) rows.get(i);
							// Only imID, nickName and imgUrl come from the server; every other
							// ListBean field is set to an empty string or to type 0.
							long uid = item.getLong("imID");
							String nickName = item.getString("nickName");
							String imgUrl = item.getString("imgUrl");
							ListBean listBean = new ListBean();
							listBean.setUid(uid);
							listBean.setUserName(nickName);
							listBean.setSign("");
							listBean.setMenu("");
							listBean.setImg(imgUrl);
							listBean.setImgb("");
							listBean.setType(0);
							listBean.setRemark("");
							userList.add(listBean);
						}
						userAdapter = new UserListAdapter(SearchUserActivity.this, userList);
						userAdapter.setLb(lb);
						ulv1.setAdapter(userAdapter);
						// The adapter is bound even when no user matched, which clears the old
						// results before the toast appears.
						if(userList.size() == 0) showMsg("此条件下搜索不到用户");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// A failed request is ignored: no message is shown and the displayed list is left as
			// it was.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				
			}
		});
	}
	
	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SearchUserActivity.this.finish();
		}
	}
	
	class ButtonClick2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The text is not trimmed, so a keyword made only of spaces passes this check and is
			// sent as it is.
			keyword = kw.getText().toString();
			if (keyword.isEmpty()) {
				showMsg("必须输入搜索条件");
			} else {
				queryUserList();
			}
		}
	}
}

/*
 * Searches companies by keyword and shows them in a pull-to-refresh list, paged gz_count rows at a
 * time. The search button and a pull-down both reset paging and request offset 0, while pulling up
 * requests from the current list length. Every request goes through queryGZList, whose callbacks
 * switch between a waiting adapter, an empty-result adapter and a GZListAdapter that shares the
 * gzList rows. gz_hasData decides whether a response replaces the list or extends it.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.quatavia.nmgapp.tools.refresh.PullToRefreshLayout;
import com.quatavia.nmgapp.tools.refresh.PullableListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SearchJobActivity extends Activity {
	EditText kw = null;
	View back = null;
	Button search = null;
	LoginBean lb = null;
	String keyword = "";
	
	PullToRefreshLayout ptrl2 = null;
	PullableListView gzlv1 = null;
	/**
	 * Each entry is {id, type, name, jobs, labels, dist}: id and name are strings, jobs and labels
	 * are JSONArrays, type is always "9" and dist is always empty.
	 */
	private ArrayList<Object[]> gzList = null;
	private GZListAdapter gzAdapter = null;
	public int gz_count = 8;
	public int gz_start = 0;
	/**
	 * False until the current search returns at least one row; reset before each fresh search.
	 */
	public boolean gz_hasData = false;
	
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
		setContentView(R.layout.search_job);
		findViewById(R.id.button1).setOnClickListener(new ButtonClick1());
		
		// The launching intent must carry a LoginBean under "login"; its credentials and city
		// value are sent with every search.
		lb = (LoginBean) getIntent().getExtras().getSerializable("login");
		back = findViewById(R.id.button1);
		search = (Button)findViewById(R.id.search);
		kw = (EditText)findViewById(R.id.keyword);
		
		gzList = new ArrayList<Object[]>();
		ptrl2 = ((PullToRefreshLayout) findViewById(R.id.gz_refresh_view));
		gzlv1 = (PullableListView) findViewById(R.id.gz_list1);
		ptrl2.setOnRefreshListener(new MyListener2());
		
		back.setOnClickListener(new ButtonClick1());
		search.setOnClickListener(new ButtonClick2());
	}
	
	public void showLog(String msg) {
		Log.v("!", (msg == null || msg.isEmpty() ? "error" : msg));
	}
	
	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * start is the row offset sent to the server. The list is replaced only when start is at most
	 * 1 and gz_hasData is false; otherwise rows are appended to gzList.
	 */
	public void queryGZList(final int start) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("start", start + "");
		params.put("count", gz_count);
		params.put("areaID", lb.getCityValue());
		params.put("keyword", keyword);
		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/SearchCompanyList", params, new TextHttpResponseHandler() {
			
			@Override
			public void onStart() {
				// Shows a waiting row only while nothing from a search is displayed; on a refresh
				// the old rows stay visible until the response arrives.
				if (gzList.size() <= 1 && !gz_hasData) {
					gzList.clear();
					ArrayList<String[]> temp = new ArrayList<String[]>();
					temp.add(new String[] { "wait" });
					QZListWaitAdapter qzAdapterWait = new QZListWaitAdapter(SearchJobActivity.this, temp);
					gzlv1.setAdapter(qzAdapterWait);
				}
				super.onStart();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject json = new JSONObject(responseString);
					boolean success = json.getBoolean("success");
					if (success) {
						// A fresh search drops the previous rows and binds a new adapter to the
						// same gzList, so the rows added below appear through that adapter.
						if (start <= 1 && !gz_hasData) {
							gzList.clear();
							gzAdapter = new GZListAdapter(SearchJobActivity.this, gzList);
							gzAdapter.setLb(lb);
							gzlv1.setAdapter(gzAdapter);
						}
						JSONArray rows = json.getJSONArray("rows");
						for (int i = 0; i < rows.length(); i++) {
							JSONObject item = (JSONObject) rows.get(i);
							String id = item.getLong("comID") + "";
							String type = "9";
							String name = item.getString("comName");
							JSONArray jobs = item.getJSONArray("jobs");
							JSONArray labels = item.getJSONArray("labels");
							String dist = "";
							gzList.add(new Object[] { id, type, name, jobs, labels, dist });
						}
						// An empty page on a fresh search shows a no-companies message; an empty
						// page while loading more leaves the list untouched. Either way it returns
						// before notifying the adapter.
						if (rows.length() == 0) {
							if (!gz_hasData) {
								gzList.clear();
								ArrayList<String[]> temp = new ArrayList<String[]>();
								temp.add(new String[] { "当前条件下还没有招聘企业" });
								QZListNullAdapter qzAdapterNull = new QZListNullAdapter(SearchJobActivity.this, temp);
								gzlv1.setAdapter(qzAdapterNull);
							}
							return;
						} else {
							gz_hasData = true;
						}
						gzAdapter.notifyDataSetChanged();
						// t is the index of the first row from this page: with 8 rows shown and 8
						// more received, size is 16 and t is 8, so a load-more scrolls to the new
						// rows; a search at start 0 does not scroll.
						int t = (gzList.size() - rows.length());
						if (start != 0 && t > 0) {
							gzlv1.smoothScrollToPosition(t);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Only the waiting placeholder is removed; a list that already shows rows
					// keeps them when parsing fails.
					if (gzlv1.getAdapter() instanceof QZListWaitAdapter) {
						gzlv1.setAdapter(null);
					}
					showMsg("职位加载失败");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (gzlv1.getAdapter() instanceof QZListWaitAdapter) {
					gzlv1.setAdapter(null);
				}
				showMsg("职位加载失败");
			}
		});
	}
	
	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SearchJobActivity.this.finish();
		}
	}
	
	class ButtonClick2 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			keyword = kw.getText().toString();
			if (keyword.isEmpty()) {
				showMsg("必须输入搜索条件");
			} else {
				gz_start = 0;
				gz_hasData = false;
				queryGZList(gz_start);
			}
		}
	}
	
	class MyListener2 implements PullToRefreshLayout.OnRefreshListener {
		
		@Override
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout2) {
			// Resets paging like a new search, but reuses the keyword stored by the last search
			// button press rather than rereading the text field.
			gz_start = 0;
			gz_hasData = false;
			queryGZList(gz_start);
			// 下拉刷新操作
			new Handler() { 
				// The indicator is closed after a fixed 1000 ms whether or not the request has
				// finished, so the list can still change after it closes.
				@Override
				public void handleMessage(Message msg) {
					// 千万别忘了告诉控件刷新完毕了哦！
					pullToRefreshLayout2.refreshFinish(0);
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}
		
		@Override
		public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout2) {
			// The next offset is the number of rows already held: with 16 rows loaded, the request
			// asks for rows starting at 16.
			queryGZList(gzList.size());
			// 加载操作
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// 千万别忘了告诉控件加载完毕了哦！
					pullToRefreshLayout2.loadmoreFinish(0);
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}
	}
}

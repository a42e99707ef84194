/*
 * Shows a pull-to-refresh list of the signed-in user's own square posts, fetched page by page from
 * the SquareInfoListSelf endpoint. onCreate reads the LoginBean from the intent, starts a one-shot
 * location request and loads the first page. The pull listener reloads from offset zero or appends
 * from the current list size. queryGCList posts the credentials, paging values and last known
 * coordinates, then puts a waiting, empty or real adapter on the list according to gcList and
 * gc_hasData, which its callbacks share with the refresh listener.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.limit.util.SakConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.quatavia.nmgapp.tools.refresh.PullToRefreshLayout;
import com.quatavia.nmgapp.tools.refresh.PullableListView;
import com.umeng.analytics.MobclickAgent;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

//广场信息
@SuppressLint("HandlerLeak")
public class SelfGCActivity extends Activity {
	// ==============================================================

	@Override
	public void onResume() {
		super.onResume();
		// 集成友盟分析
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// 集成友盟分析
		MobclickAgent.onPause(this);
	}

	// ==============================================================
	// 登陆信息
	LoginBean lb = null;

	/**
	 * Started in initLocation. It is stopped by the listener after the first fix and again in
	 * onDestroy.
	 */
	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	/**
	 * These stay 0.0 until the first location fix arrives, so a page requested before then sends
	 * 0.0 for both.
	 */
	double lat = 0.0, lon = 0.0;

	// ==============================================================
	// 刷新
	PullToRefreshLayout ptrl = null;
	PullableListView gclv1 = null;

	/**
	 * Rows of 15 strings parsed from the server. A first-page load rebuilds the adapter over this
	 * same list, and onLoadMore uses its size as the next offset.
	 */
	private ArrayList<String[]> gcList = null;
	private GCListAdapter gcAdapter = null;

	/**
	 * gc_count is the page size sent with every request. gc_hasData becomes true once a page
	 * returns rows, and it decides whether the waiting and empty placeholders may replace the
	 * list.
	 */
	public int gc_count = 8, gc_start = 0;
	public boolean gc_hasData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_gc);
		findViewById(R.id.button1).setOnClickListener(new ButtonClick1());

		// The starting intent must carry a serializable LoginBean under "login"; every request
		// sends its name and password.
		lb = (LoginBean) getIntent().getExtras().getSerializable("login");

		initLocation();

		GCInit();
		// The initial load passes null for isRef and the layout, so neither callback tries to
		// finish a pull gesture.
		queryGCList(gc_start, null, null);
	}

	private void initLocation() {
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener); // 注册监听函数

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式为高精度
		option.setOpenGps(true); // 使用gps
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	public void GCInit() {
		gcList = new ArrayList<String[]>();

		ptrl = (PullToRefreshLayout) findViewById(R.id.gc_refresh_view);
		gclv1 = (PullableListView) findViewById(R.id.gc_list1);

		ptrl.setOnRefreshListener(new MyListener());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLocationClient.stop();
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	// 页面刷新
	public void refreshGC() {
		// Resets paging the same way a pull refresh does, but passes no layout, so there is no
		// gesture to finish.
		gc_start = 0;
		gc_hasData = false;

		queryGCList(gc_start, null, null);
		Log.v("!", "ref");
	}

	public void queryGCList(final int start, final Boolean isRef,
			final PullToRefreshLayout pullToRefreshLayout) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		// 添加参数
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		params.put("start", start + "");
		params.put("count", gc_count);
		params.put("lat", lat);
		params.put("lon", lon);

		String url = "http://" + SakConfig.DHADDRESS + "/NMGClient/" + "SquareInfoListSelf";

		client.post(url, params, new TextHttpResponseHandler() {

			@Override
			public void onStart() {
				// The waiting placeholder goes up only while nothing real is listed: at most one
				// row and no data yet. It uses its own temporary list, so gcList stays empty while
				// waiting.
				if (gcList.size() <= 1 && !gc_hasData) {
					gcList.clear();

					ArrayList<String[]> temp = new ArrayList<String[]>();
					temp.add(new String[] {"wait"});
					QZListWaitAdapter qzAdapterWait = new QZListWaitAdapter(
							SelfGCActivity.this, temp);
					gclv1.setAdapter(qzAdapterWait);
				}
				super.onStart();
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, String arg2,
					Throwable arg3) {
				// Both are set only for pull gestures; isRef true means refresh and false means
				// load-more.
				if (isRef != null && pullToRefreshLayout != null) {
					if (isRef) {
						pullToRefreshLayout.refreshFinish(0);
					} else {
						pullToRefreshLayout.loadmoreFinish(0);
					}
				}
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, String result) {
				// The gesture is finished before parsing, so the indicator stops even if the body
				// fails to parse.
				if (isRef != null && pullToRefreshLayout != null) {
					if (isRef) {
						pullToRefreshLayout.refreshFinish(0);
					} else {
						pullToRefreshLayout.loadmoreFinish(0);
					}
				}
				try {
					JSONObject json = new JSONObject(result);
					boolean success = json.getBoolean("success");

					if (success) {
						// A first page (offset 0 or 1) with no data yet gets a fresh adapter over
						// the cleared gcList, marked as self view and given the login.
						if (start <= 1 && !gc_hasData) {
							gcList.clear();
							gcAdapter = new GCListAdapter(SelfGCActivity.this,
									gcList);
							gcAdapter.setLb(lb);
							gcAdapter.setSelf(true);
							gclv1.setAdapter(gcAdapter);
						}

						JSONArray rows = json.getJSONArray("rows");
						for (int i = 0; i < rows.length(); i++) {
							JSONObject item = (JSONObject) rows.get(i);

							// A missing key or wrong type throws and ends parsing in the catch
							// below. Rows added before that stay in gcList, but the adapter is not
							// notified.
							String sid = item.getLong("sid") + "";
							String imgUrl = item.getString("imgUrl");
							String sex = item.getInt("sex") + "";
							String birthday = item.getString("birthday");
							String createTime = item.getString("createTime");
							String state = item.getInt("state") + "";
							String remaining = item.getInt("remaining") + "";
							// nickName and description arrive URL-encoded as UTF-8 and are decoded
							// before they are stored.
							String nickName = URLDecoder.decode(item.getString("nickName"), "UTF-8");
							String description = URLDecoder.decode(item.getString("description"), "UTF-8");
							String picUrl = item.getString("picUrl");
							String radioUrl = item.getString("radioUrl");
							String imID = item.getString("imID");
							String distance = item.getString("distance");

							String likeNum = item.getInt("praise") + "";
							String comNum = item.getInt("comments") + "";

							// This order fixes each value's index in the 15-element row: sid at 0
							// through the comment count at 14.
							gcList.add(new String[] {
									sid,
									imgUrl,
									sex,
									birthday,
									createTime,
									state,
									remaining,
									nickName,
									description,
									picUrl,
									radioUrl,
									imID,
									distance,
									likeNum,
									comNum
							});
						}

						// An empty page shows the no-posts placeholder only when nothing has been
						// loaded. On a load-more past the end, the existing rows stay.
						if (rows.length() == 0) {
							if (!gc_hasData) {
								gcList.clear();
								ArrayList<String[]> temp = new ArrayList<String[]>();
								temp.add(new String[] {"这里还没有人留言"});
								QZListNullAdapter qzAdapterNull = new QZListNullAdapter(
										SelfGCActivity.this, temp);
								gclv1.setAdapter(qzAdapterNull);
							}
						} else {
							gc_hasData = true;
							gcAdapter.notifyDataSetChanged();

							// t is the index of the first newly added row. For example, 8 existing
							// rows plus 8 new ones give 16 - 8 = 8, and the list scrolls there on
							// load-more pages only.
							int t = gcList.size() - rows.length();
							if (start != 0 && t > 0) {
								gclv1.smoothScrollToPosition(t);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// ==========================================================================================
	// 按钮
	// ==========================================================================================
	// 退出
	class ButtonClick1 implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	// ==========================================================================================
	// 刷新
	// ==========================================================================================
	// 监听机制
	class MyListener implements PullToRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			gc_start = 0;
			gc_hasData = false;

			queryGCList(gc_start, true, pullToRefreshLayout);
		}

		@Override
		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			// The next offset is the number of rows already held, for example 16 after two full
			// pages.
			queryGCList(gcList.size(), false, pullToRefreshLayout);
		}
	}

	// ==========================================================================================
	// Location Code
	// ==========================================================================================

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			lat = location.getLatitude();
			lon = location.getLongitude();

			// Stopping after the first fix means the coordinates are captured once per activity
			// instance.
			mLocationClient.stop();
		}
	}
}

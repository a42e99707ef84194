/*
 * Home screen built on MainNewActivity. It shows recommended jobs and the local conversation list,
 * and it starts IMService. onCreate prepares db and lb before calling super, then wires four
 * buttons, starts the service and builds the IM link. SessionTask reloads the conversations on
 * every onResume and whenever the link posts what 1 to mHandler. Both tasks do their network and
 * database work in doInBackground and touch views only in onPostExecute.
 */
package com.quatavia.nmgapp;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.limit.util.HttpTool;
import com.limit.util.SakConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页：推荐职位、会话列表以及各功能入口
 */
public class MainActivity extends MainNewActivity {
	SakSQLiteHelper sakHelper;
	public SQLiteDatabase db;
	public LoginBean lb = null;
	SakListView slv1 = null;
	/**
	 * Built after the service is started. Its handler refreshes the sessions, and its foreground
	 * flag follows onResume and onPause.
	 */
	IMLink link = null;

	// IMService got a message: the conversations again
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Other message codes are ignored.
			if (msg.what == 1) {
				new SessionTask().execute();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 父类的onCreate会调用queryQZList，先准备数据库和登录信息
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
		db = sakHelper.getWritableDatabase();
		lb = (LoginBean) getIntent().getExtras().getSerializable("login");
		super.onCreate(savedInstanceState);
		slv1 = (SakListView) findViewById(R.id.s_list1);
		findViewById(R.id.qz_button1).setOnClickListener(new OpenClick(HomeGoodActivity.class));
		findViewById(R.id.qz_button2).setOnClickListener(new OpenClick(SearchJobActivity.class));
		findViewById(R.id.qz_button3).setOnClickListener(new OpenClick(UserListActivity.class));
		findViewById(R.id.qz_button4).setOnClickListener(new OpenClick(SelfActivity.class));
		startService(new Intent(this, IMService.class));
		link = new IMLink(this, db, mHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		link.setFront(true);
		// Runs on every return to this screen, so the list picks up messages that arrived while
		// another screen was in front.
		new SessionTask().execute();
	}

	@Override
	protected void onPause() {
		link.setFront(false);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The link was built on db, so it is released before the database is closed.
		link.unbind();
		db.close();
		super.onDestroy();
	}

	/**
	 * Opens the given activity class with lb as its "login" extra; each button gets its own
	 * instance.
	 */
	class OpenClick implements View.OnClickListener {
		Class<?> c;

		OpenClick(Class<?> c) {
			this.c = c;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, c);
			intent.putExtra("login", lb);
			startActivity(intent);
		}
	}

	/**
	 * Loads the job list asynchronously through GoodTask.
	 */
	@Override
	public void queryQZList() {
		new GoodTask().execute();
	}

	// 推荐职位，与HomeGoodActivity相同的请求
	class GoodTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			try {
				ArrayList<String[]> query = new ArrayList<String[]>();
				// Asks for the first 8 recommendations from offset 0; k and v carry the login name
				// and the password.
				query.add(new String[] { "start", "0" });
				query.add(new String[] { "count", "8" });
				query.add(new String[] { "k", lb.getLoginName() });
				query.add(new String[] { "v", lb.getPassword() });
				return new HttpTool().executePost("http://" + SakConfig.IP + ":"
						+ SakConfig.API_PORT + "/jmxClient/GetRE", query);
			} catch (Exception e) {
				e.printStackTrace();
				// "error" is not JSON, so the parse in onPostExecute fails and the load-failure
				// toast is shown.
				return "error";
			}
		}

		@Override
		protected void onPostExecute(String res) {
			try {
				ArrayList<String[]> qzList = new ArrayList<String[]>();
				JSONArray rows = new JSONObject(res).getJSONArray("rows");
				for (int i = 0; i < rows.length(); i++) {
					JSONObject j = rows.getJSONObject(i);
					// Each row holds 11 strings in the order id, tit, com, img, oth, area, jtype,
					// labels, defImg, mps, time. Numbers and booleans are turned into text, e.g.
					// true becomes "true". A missing key in any row aborts the whole list.
					qzList.add(new String[] { j.getLong("id") + "", j.getString("tit"),
							j.getString("com"), j.getString("img"), j.getLong("oth") + "",
							j.getString("area"), j.getString("jtype"), j.getString("labels"),
							j.getBoolean("defImg") + "", j.getBoolean("mps") + "", j.getString("time") });
				}
				QZListAdapter qzAdapter = new QZListAdapter(MainActivity.this, qzList);
				qzAdapter.setLb(lb);
				qlv1.setAdapter(qzAdapter);
			} catch (Exception e) {
				e.printStackTrace();
				showMsg("职位加载失败");
			}
		}
	}

	// 会话列表：每个会话的最后一条消息（按类型显示）作为sign/time，用户信息从服务器取
	class SessionTask extends AsyncTask<Integer, Integer, List<ListBean>> {
		@Override
		protected List<ListBean> doInBackground(Integer... params) {
			List<ListBean> list = new ArrayList<ListBean>();
			// Each session is left-joined to its highest-id message. A session with no messages
			// gets empty strings and a null m.id, which SQLite sorts last under desc, so the
			// newest conversations come first and the empty ones come last.
			Cursor cursor = db.rawQuery("select s.uid, ifnull(m.msg, ''), ifnull(m.time, ''), ifnull(m.msgType, '') from session_list s"
					+ " left join msg_list m on m.id = (select max(id) from msg_list where uid = s.uid) order by m.id desc", null);
			while (cursor.moveToNext()) {
				long uid = cursor.getLong(0);
				// Same last-digit rule as ImActivity: an ending of 3 gives type 1 and an ending of
				// 0 gives type 2.
				int lastDigit = (int) (uid % 10);
				ListBean bean = new ListBean();
				bean.setUid(uid);
				// The uid text stays as the name if the detail request fails.
				bean.setUserName(uid + "");
				// An empty msgType falls through to showText's default, which shows the raw text,
				// here empty.
				bean.setSign(ImAdapter.showText(cursor.getString(3), cursor.getString(1)));
				bean.setTime(cursor.getString(2));
				bean.setMenu("");
				bean.setImg("");
				bean.setImgb("");
				bean.setType(lastDigit == 3 ? 1 : (lastDigit == 0 ? 2 : 0));
				bean.setRemark("");
				try {
					// One blocking request per session, made in sequence on the background thread.
					ArrayList<String[]> query = new ArrayList<String[]>();
					query.add(new String[] { "key", lb.getKey() });
					query.add(new String[] { "target", uid + "" });
					JSONObject json = new JSONObject(new HttpTool().executePost("http://" + SakConfig.IP
							+ ":" + SakConfig.IMU_PORT + "/IMUsers/ClientDetailed", query));
					if (json.getBoolean("success")) {
						// The name and menu arrive URL-encoded and are decoded as UTF-8; the image
						// codes are kept as sent.
						bean.setUserName(URLDecoder.decode(json.getString("userName"), "utf-8"));
						bean.setMenu(URLDecoder.decode(json.getString("menu"), "utf-8"));
						bean.setImg(json.getString("avatarCode"));
						bean.setImgb(json.getString("bgImgCode"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				list.add(bean);
			}
			cursor.close();
			return list;
		}

		@Override
		protected void onPostExecute(List<ListBean> list) {
			// Shows a loading drawable while fetching and the user drawable on failure, caching in
			// memory and on disk.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.jiazai)
					.showImageOnFail(R.drawable.user)
					.cacheInMemory(true).cacheOnDisk(true).build();
			slv1.setAdapter(new PublicListAdapter(MainActivity.this, list, options));
		}
	}
}

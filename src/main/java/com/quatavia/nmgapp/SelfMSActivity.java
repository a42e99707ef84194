/*
 * Lists the signed-in user's job entries in pages of 8, fetched from the GetIncites endpoint on a
 * background AsyncTask and shown through SelfQZListAdapter. onCreate opens the local database,
 * binds the adapter to qzList once and loads offset 0. Pull-to-refresh resets start to 0, and
 * load-more advances it by 8. InviteListTask's result handler reads the shared start value to
 * decide whether to clear the list, and moves it back on failure. A one-second timer dismisses the
 * pull indicator, whenever the request itself finishes.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.limit.util.HttpTool;
import com.limit.util.SakConfig;
import com.quatavia.nmgapp.tools.refresh.PullToRefreshLayout;
import com.quatavia.nmgapp.tools.refresh.PullableListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

//职位信息
@SuppressLint("HandlerLeak")
public class SelfMSActivity extends Activity {
	LoginBean lb = null;
	/**
	 * The writable database is handed to the adapter for image caching and closed in onDestroy.
	 */
	public SQLiteDatabase db;
	SakSQLiteHelper sakHelper;

	PullToRefreshLayout ptrl = null;
	PullableListView qlv1 = null;

	private ArrayList<String[]> qzList = null;
	private SelfQZListAdapter qzAdapter = null;

	/**
	 * start is the offset of the page most recently requested, and it is read again when that
	 * page's result arrives.
	 */
	int old = 0, count = 8, start = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.self_ms_job);

		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION);
		db = sakHelper.getWritableDatabase();

		findViewById(R.id.button1).setOnClickListener(new ButtonClick1());

		lb = (LoginBean) getIntent().getExtras().getSerializable("login");

		ptrl = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		qlv1 = (PullableListView) findViewById(R.id.content_view);

		ptrl.setOnRefreshListener(new MyListener());

		qzList = new ArrayList<String[]>();
		qzAdapter = new SelfQZListAdapter(this, qzList);
		qzAdapter.setDb(db);
		qzAdapter.setLb(lb);
		// The adapter appends this as f41=1 to its detail URL, and it opens details only when this
		// value is non-empty.
		qzAdapter.setT("41");
		qlv1.setAdapter(qzAdapter);

		queryInviteList(start);
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs a blocking HTTP post, so it is called only from doInBackground. Any exception becomes
	 * the string "error", which onPostExecute treats as failure.
	 */
	public String queryInvites(int s) {
		try {
			ArrayList<String[]> query = new ArrayList<String[]>();
			query.add(new String[] {"type", "1"});
			query.add(new String[] {"start", s + ""});
			query.add(new String[] {"count", count + ""});
			query.add(new String[] {"k", lb.getLoginName()});
			query.add(new String[] {"v", lb.getPassword()});

			HttpTool ht = new HttpTool();
			return ht.executePost("http://" + SakConfig.IP + ":" + SakConfig.API_PORT + "/jmxClient/" + "GetIncites", query);
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		}
	}

	public void queryInviteList(int s) {
		InviteListTask task = new InviteListTask();
		task.execute(s);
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
		public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
			old = 0;
			start = 0;

			queryInviteList(start);

			// Finishes the refresh gesture after a fixed 1000 ms, whether or not the task has
			// completed.
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					pullToRefreshLayout.refreshFinish(0);
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}

		@Override
		public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
			// Advances by a fixed 8, matching count; for example, the second load-more requests
			// offset 16.
			start += 8;

			queryInviteList(start);

			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					pullToRefreshLayout.loadmoreFinish(0);
				}
			}.sendEmptyMessageDelayed(0, 1000);
		}
	}

	// ==========================================================================================
	// 异步线程
	// ==========================================================================================
	class InviteListTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			publishProgress(0);

			String result = "";
			try {
				publishProgress(10);

				// The fallback offset of 8 applies only when the task runs without exactly one
				// argument.
				int s = 8;
				if (params.length == 1) {
					s = params[0];
				}

				result = queryInvites(s);
				publishProgress(100);
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Empty, "error" or "break" results count as failure. start moves back one page so the
			// next load-more retries the same offset, for example 16 back to 8.
			if (result.isEmpty() || result.equals("error") || result.equals("break")) {
				if (start > 0) {
					start -= 8;
				}
				showMsg("职位加载失败");
				return;
			}

			try {
				JSONObject json = new JSONObject(result);

				JSONArray rows = json.getJSONArray("rows");

				// Only a first-page result clears the list, so load-more pages append.
				if (start == 0) {
					qzList.clear();
				}

				for (int i = 0; i < rows.length(); i++) {
					JSONObject newJob = (JSONObject) rows.get(i);

					String id = newJob.getLong("id") + "";
					String tit = newJob.getString("tit");
					String com1 = newJob.getString("com");
					String img = newJob.getString("img");
					String oth = newJob.getLong("oth") + "";
					String area = newJob.getString("area");
					String jtype = newJob.getString("jtype");
					String labels = newJob.getString("labels");
					String defImg = newJob.getBoolean("defImg") + "";
					String mps = newJob.getBoolean("mps") + "";
					String time = newJob.getString("time");
					// state is always empty here, so the adapter never shows its state badge for
					// these rows.
					String state = "";
					String remark = newJob.getString("remark");

					qzList.add(new String[] {
							id,
							tit,
							com1,
							img,
							oth,
							area,
							jtype,
							labels,
							defImg,
							mps,
							time,
							state,
							remark
					});
				}

				// An empty load-more page leaves the adapter unnotified, since nothing changed.
				if (start == 0 || rows.length() > 0) {
					qzAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Rows appended before a parse error are still shown by this notify.
				qzAdapter.notifyDataSetChanged();
				showMsg("职位加载失败");
			}
		}
	}
}

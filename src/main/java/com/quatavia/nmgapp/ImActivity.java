/*
 * Chat screen for one conversation partner, given as the "tar" ListBean extra, backed by the local
 * msg_list table and an IMLink. onCreate opens the database, builds the link with mHandler, reads
 * the login and target beans, wires the views and loads messages. After that the link posts to
 * mHandler to reload messages, update the connection label or show a toast. imList is the one list
 * shared with ImAdapter, so queryMsg refills it in place and then notifies the adapter. Text and
 * locations go out through link.fs, which may be null; when it is, sending and read marking are
 * skipped.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.limit.util.HttpTool;
import com.limit.util.SakConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class ImActivity extends Activity {

	SQLiteDatabase db = null;
	SakSQLiteHelper sakHelper = null;
	LoginBean lb = null;
	ListBean tar = null;
	IMLink link = null;

	TextView tv1 = null;
	TextView tv2 = null;
	ImageView iv1 = null;
	EditText et1 = null;
	ListView lv1 = null;
	// rows: mid, msg, time, fromType, msgType, msgState
	private ArrayList<String[]> imList = new ArrayList<String[]>();
	/**
	 * Created in buttonInit, and queryMsg calls notifyDataSetChanged on it, so buttonInit must run
	 * before the first queryMsg.
	 */
	private ImAdapter imAdapter = null;

	/**
	 * Runs on the main thread. what 1 reloads the messages, what 2 updates the state label from
	 * arg1, and any other what shows msg.obj as a toast, so msg.obj must then be a String.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				queryMsg();
			} else if (msg.what == 2) {
				// A negative arg1 gives the not-connected text and any other value the connecting
				// text; 5 is the only value that hides the label.
				tv2.setText(msg.arg1 < 0 ? "未连接" : "连接中...");
				tv2.setVisibility(msg.arg1 == 5 ? View.GONE : View.VISIBLE);
			} else {
				showMsg((String) msg.obj);
			}
			super.handleMessage(msg);
		}

	};

	public void buttonInit() {
		tv1 = (TextView) findViewById(R.id.im_title);
		tv2 = (TextView) findViewById(R.id.state_tv);
		iv1 = (ImageView) findViewById(R.id.im_user);
		et1 = (EditText) findViewById(R.id.im_content);
		lv1 = (ListView) findViewById(R.id.im_list);
		tv1.setText(tar.getRemark().isEmpty() ? tar.getUserName() : tar.getRemark());
		iv1.setImageResource(R.drawable.user);
		// The title text is also the sender name the adapter shows on incoming rows.
		imAdapter = new ImAdapter(this, imList, tv1.getText().toString());
		lv1.setAdapter(imAdapter);

		findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.im_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = et1.getText().toString();
				// With empty input or no connection the click returns silently and the typed text
				// stays.
				if (link.fs == null || s.isEmpty()) {
					return;
				}
				try {
					link.fs.sendMSG(tar.getUid(), s);
					// The input is cleared only when sendMSG returns without throwing, so a failed
					// send leaves the text in place to be sent again.
					et1.setText("");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.im_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1000 is answered in onActivityResult, which sends the picked
				// location.
				startActivityForResult(new Intent(ImActivity.this, MapActivity.class), 1000);
			}
		});
		findViewById(R.id.im_history).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent his = new Intent(ImActivity.this, ShowHistoryActivity.class);
				his.putExtra("login", lb);
				his.putExtra("tar", tar);
				startActivity(his);
			}
		});
		iv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// type 2 (uid ends in 0): public account
				Intent user = new Intent(ImActivity.this, tar.getType() == 2 ? PublicActivity.class : UserActivity.class);
				user.putExtra("login", lb);
				user.putExtra("tar", tar);
				// Request code 2000 may return an updated tar bean.
				startActivityForResult(user, 2000);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im);
		// opened from IMService's notification the app may not have passed LoginActivity, which inits the loader
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
		db = sakHelper.getWritableDatabase();
		link = new IMLink(this, db, mHandler);
		// The extras must carry both beans: a missing bundle fails here, and a missing "tar" fails
		// at the first use of tar in buttonInit.
		Bundle bundle = this.getIntent().getExtras();
		lb = (LoginBean) bundle.getSerializable("login");
		tar = (ListBean) bundle.getSerializable("tar");
		// buttonInit needs tar and creates imAdapter, so it has to run after the extras are read
		// and before queryMsg.
		buttonInit();
		queryMsg();
		new NameLoader(tv1, iv1, tar.getUid(), this).load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		link.setFront(true);
	}

	@Override
	protected void onPause() {
		link.setFront(false);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or data-less results are ignored for both request codes.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 1000 && link.fs != null) {
			try {
				// Sends "lat,lon" as text, e.g. 39.9 and 116.4 become "39.9,116.4"; a missing
				// extra becomes 0.0.
				link.fs.sendLoc(tar.getUid(), data.getDoubleExtra("lat", 0) + "," + data.getDoubleExtra("lon", 0));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == 2000 && data.getSerializableExtra("tar") != null) {
			// Later sends, read marks and queries then use the returned bean's uid.
			tar = (ListBean) data.getSerializableExtra("tar");
		}
	}

	@Override
	protected void onDestroy() {
		// The link was built on db, so it is released before the database is closed.
		link.unbind();
		db.close();
		super.onDestroy();
	}

	// the last 20 messages with tar; shown incoming ones are marked read
	public void queryMsg() {
		imList.clear();
		// The inner select takes the 20 newest rows by id, and the outer one puts them back in
		// ascending order; for ids 1 to 30 the screen gets 11 through 30, oldest first.
		Cursor cursor = db.rawQuery("select * from (select mid, msg, time, fromType, msgType, msgState, id from msg_list"
				+ " where uid = ? order by id desc limit 20) order by id", new String[] { tar.getUid() + "" });
		while (cursor.moveToNext()) {
			imList.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3), cursor.getString(4), cursor.getString(5) });
		}
		cursor.close();
		imAdapter.notifyDataSetChanged();
		// fs is rechecked on each pass. Only incoming rows (fromType "1") in state "2" are
		// reported. Type "7" rows use GetFFRead with the mid alone and the others use GetMsgRead
		// with the uid. A failure on one row is printed and the loop goes on.
		for (int i = 0; link.fs != null && i < imList.size(); i++) {
			String[] row = imList.get(i);
			if (row[3].equals("1") && row[5].equals("2")) {
				try {
					if (row[4].equals("7")) {
						link.fs.GetFFRead(Long.parseLong(row[0]));
					} else {
						link.fs.GetMsgRead(tar.getUid(), Long.parseLong(row[0]));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	// NameLoader calls it off the main thread
	public ListBean getListBeanFromUidByHttp(long uid) {
		// These defaults are what the caller gets on any failure: a network error, bad JSON or
		// success false.
		ListBean listBean = new ListBean();
		listBean.setUid(uid);
		listBean.setUserName("未知目标");
		listBean.setSign("");
		listBean.setMenu("");
		listBean.setImg("");
		listBean.setImgb("");
		listBean.setType(0);
		listBean.setRemark("");
		ArrayList<String[]> query = new ArrayList<String[]>();
		query.add(new String[] { "loginName", lb.getLoginName() });
		query.add(new String[] { "password", lb.getPassword() });
		query.add(new String[] { "target", uid + "" });
		try {
			JSONObject result = new JSONObject(new HttpTool().executePost("http://" + SakConfig.DHADDRESS + "/NMGClient/FriendDes", query));
			if (result.getBoolean("success")) {
				String imgUrl = result.getString("imgUrl");
				String backImg = result.getString("backImg");
				String nickName = result.getString("nickName");
				// The type comes from the uid's last digit: 1203 gives 1, 1200 gives 2 and 1207
				// gives 0. A negative uid yields a negative remainder and so type 0.
				int lastDigit = (int) (uid % 10);
				listBean.setUserName(nickName);
				listBean.setImg(imgUrl);
				listBean.setImgb(backImg);
				listBean.setType(lastDigit == 3 ? 1 : lastDigit == 0 ? 2 : 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listBean;
	}
}

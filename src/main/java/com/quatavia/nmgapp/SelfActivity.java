/*
 * Profile screen for the user in the "login" extra. onCreate shows the stored name and sign, loads
 * the avatar through IMGLoader from a URL ending in avatarCode, wires the buttons, and then asks
 * the server for the current nickname. Logout is a chain of steps: button5 marks every login_info
 * row with state 0 and binds IMService. Once the service is bound, conn sets the logout flag,
 * unbinds, stops the service and opens LoginActivity in a fresh task.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.limit.util.SakConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.quatavia.nmgapp.aidl.forService;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 个人主页：资料、广场、邀请以及退出登录
 */
public class SelfActivity extends Activity {
	SakSQLiteHelper sakHelper;
	SQLiteDatabase db;
	LoginBean lb = null;
	TextView tv1 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_self);
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
		db = sakHelper.getWritableDatabase();
		lb = (LoginBean) getIntent().getExtras().getSerializable("login");

		tv1 = (TextView) findViewById(R.id.self_text1);
		// The stored name is shown first, and querySelfInfo replaces it when the server answers.
		tv1.setText(lb.getUserName());
		((TextView) findViewById(R.id.self_text2)).setText(lb.getSign());
		String avatarCode = lb.getAvatarCode();
		new IMGLoader(db, (ImageView) findViewById(R.id.self_img), "http://" + SakConfig.IMAGE_IP + ":"
				+ SakConfig.IMAGE_VIEW_PORT + "/faceDump/" + avatarCode, "face_img", lb.getUid(), avatarCode).loadImg();

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelfActivity.this, SelfInfoActivity.class);
				intent.putExtra("login", lb);
				// Request code 5000 refreshes the nickname in onActivityResult on RESULT_OK.
				startActivityForResult(intent, 5000);
			}
		});
		findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelfActivity.this, SelfGCActivity.class);
				intent.putExtra("login", lb);
				startActivity(intent);
			}
		});
		findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelfActivity.this, SelfMSActivity.class);
				intent.putExtra("login", lb);
				startActivity(intent);
			}
		});
		findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The saved login is marked inactive before the service is reached, so the state
				// is stored even if the binding never connects.
				db.execSQL("update login_info set state = 0");
				// The service is only bound here; the rest of the logout happens in
				// conn.onServiceConnected.
				bindService(new Intent(SelfActivity.this, IMService.class), conn, Context.BIND_AUTO_CREATE);
			}
		});
		querySelfInfo();
	}

	@Override
	protected void onDestroy() {
		db.close();
		super.onDestroy();
	}

	// 从资料页返回后刷新昵称
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 5000 && resultCode == RESULT_OK) {
			querySelfInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	// 退出：通知服务是注销，再停止服务，回到登录页
	ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				// The flag is set while the binding is live, before stopService. A RemoteException
				// is printed and the logout carries on.
				forService.Stub.asInterface(service).setLogout(true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// conn unbinds itself first, since a bound service is not destroyed by stopService
			// while this binding remains.
			unbindService(this);
			stopService(new Intent(SelfActivity.this, IMService.class));
			Intent intent = new Intent(SelfActivity.this, LoginActivity.class);
			// NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from the login
			// page does not return to the logged-in screens.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Posts loginName and password asynchronously. When success is true, tv1 gets the nickname.
	 * When success is false or the JSON is bad, the text is left as it is. On a transport failure
	 * a toast is shown.
	 */
	public void querySelfInfo() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("loginName", lb.getLoginName());
		params.put("password", lb.getPassword());
		client.post("http://" + SakConfig.DHADDRESS + "/NMGClient/MyInfo", params,
				new TextHttpResponseHandler() {
					@Override
					public void onFailure(int arg0, Header[] arg1, String arg2, Throwable arg3) {
						showMsg("获取个人信息失败");
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1, String arg2) {
						try {
							JSONObject json = new JSONObject(arg2);
							if (json.getBoolean("success")) {
								tv1.setText(json.getString("nickName"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
}

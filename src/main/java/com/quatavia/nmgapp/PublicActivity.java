/*
 * Shows a user's profile: name, signature, avatar and background image. onCreate opens the app
 * database, reads the login and target records from the Intent and shows the cached target data at
 * once. userInit then starts a task that fetches fresh details over HTTP. On success, the task
 * updates the target in memory, its user_list row and the views, and reloads both images. finish
 * returns the target, possibly updated, to the caller and closes the database.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.limit.util.HttpTool;
import com.limit.util.SakConfig;
import com.limit.util.SakMsg;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class PublicActivity extends Activity {
	
	SQLiteDatabase db;
	SakSQLiteHelper sakHelper;
	
	View bt1 = null;
	TextView tv1 = null;
	TextView tv1_1 = null;
	TextView tv2 = null;
	ImageView iv1 = null;
	ImageView iv2 = null;
	LoginBean lb = null;
	ListBean tar = null;

	public ImageLoaderConfiguration config = null;
	public DisplayImageOptions options = null;

	public void buttonInit() {

		bt1 = findViewById(R.id.public_button1);
		tv1 = (TextView) findViewById(R.id.public_text1);
		tv1_1 = (TextView) findViewById(R.id.public_text1_1);
		tv2 = (TextView) findViewById(R.id.public_text2);
		iv1 = (ImageView) findViewById(R.id.public_img1);
		iv2 = (ImageView) findViewById(R.id.public_img2);

		tv1_1.setText(tar.getUserName());
		TextPaint tp1 = tv1_1.getPaint();
		tp1.setStyle(Paint.Style.STROKE);//设置空心
		tp1.setStrokeWidth(3);//设置空心的笔的宽度
		tv1.setText(tar.getUserName());
		tv2.setText(tar.getSign());
		
		// Each URL is the configured image host and port, then /faceDump/, then the record's image
		// code; IMGLoader also receives the database, the uid and that code.
		String imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/faceDump/"+tar.getImg();
		IMGLoader imgL = new IMGLoader(db,iv1,imgUrl,"face_img",tar.getUid(),tar.getImg());
		imgL.loadImg();
		
		imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/faceDump/"+tar.getImgb();
		imgL = new IMGLoader(db,iv2,imgUrl,"back_img",tar.getUid(),tar.getImgb());
		imgL.loadImg();

		bt1.setOnClickListener(new ButtonClick1());
	}

	public void imgInit() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public);
		
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
        // The database must be open before buttonInit, which passes db to IMGLoader, and before
        // the task writes to it.
        db = sakHelper.getWritableDatabase();

		Bundle bundle = this.getIntent().getExtras(); // 读取传参
		lb = (LoginBean) bundle.getSerializable("login"); // 读出数据
		tar  = (ListBean)bundle.getSerializable("tar");
		
		// buttonInit reads tar, so the extras must be read first.
		buttonInit(); // 按钮
		
		userInit();	//初始化信息
	}
	
	class ButtonClick1 implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	}
	
	@Override
	public void finish() {
		Intent intent = new Intent();
        // The target is returned so the caller can refresh its copy with any details the task
        // fetched.
        intent.putExtra("tar", tar);   
        //设置返回数据  
        this.setResult(RESULT_OK, intent);
		super.finish();
		// Closing here pairs with the open in onCreate.
		db.close();
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
	}

	public void showLog(String msg) {
		Log.v("!", (msg == null || msg.isEmpty()) ? "error" : msg);
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	class InitUserTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {

			publishProgress(0);

			// Returned unchanged if the request throws; this non-empty text then fails JSON
			// parsing in onPostExecute, which shows "users json error".
			String re = "users http request error";

			try {

				publishProgress(10);

				String key = "";
				String target = "";
				// Key and target are used only when exactly two parameters arrive; otherwise both
				// are sent as empty strings.
				if (params.length == 2) {
					key = params[0];
					target = params[1];
				}

				ArrayList<String[]> query = new ArrayList<String[]>();
				query.add(new String[] { "key", key });
				query.add(new String[] { "target", target });

				HttpTool ht = new HttpTool();

				publishProgress(40);

				// Key and target are posted as name/value pairs, and the response text is parsed
				// as JSON afterwards.
				String tem = ht.executePost("http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/ClientDetailed", query);

				publishProgress(70);

				re = tem;

				publishProgress(100);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return re;

		}

		@Override
		protected void onPostExecute(String re) {
			// A null or empty response skips parsing and shows "users data empty".
			if (re != null && !re.isEmpty()) {

				showLog(re);

				try {
					JSONObject result = new JSONObject(re);
					if (result.getBoolean("success")) {

						// The text fields arrive URL-encoded and are decoded as UTF-8, so "a%20b"
						// becomes "a b"; the two image codes are stored as received.
						String userName = URLDecoder.decode(result.getString("userName"),"utf-8");
						String sign = URLDecoder.decode(result.getString("sign"),"utf-8");
						String menu = URLDecoder.decode(result.getString("menu"),"utf-8");
						
						// 存入内存
						tar.setUserName(userName);
						tar.setSign(sign);
						tar.setMenu(menu);
						tar.setImg(result.getString("avatarCode"));
						tar.setImgb(result.getString("bgImgCode"));
						
						// 存入数据库
						String sql = "update user_list set userName = ?, sign = ?, menu = ?, img = ?, imgb = ? where uid = ?";
						// The row to update is matched on the uid in the response, not on tar's
						// uid.
						Object[] params = { userName, sign, menu, result.getString("avatarCode"), result.getString("bgImgCode"), result.getLong("uid")};
						db.execSQL(sql, params);

						// 存入main ui
						tv1_1.setText(tar.getUserName());
						TextPaint tp1 = tv1_1.getPaint();
						tp1.setStyle(Paint.Style.STROKE);//设置空心
						tp1.setStrokeWidth(3);//设置空心的笔的宽度
						tv1.setText(tar.getUserName());
						tv2.setText(tar.getSign());
						
						String imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/faceDump/"+tar.getImg();
						IMGLoader imgL = new IMGLoader(db,iv1,imgUrl,"face_img",tar.getUid(),tar.getImg());
						imgL.loadImg();
						
						imgUrl = "http://"+SakConfig.IMAGE_IP+":"+SakConfig.IMAGE_VIEW_PORT+"/faceDump/"+tar.getImgb();
						imgL = new IMGLoader(db,iv2,imgUrl,"back_img",tar.getUid(),tar.getImgb());
						imgL.loadImg();

						showLog(" ----- 加载详细信息成功 ----- ");
					} else {
						// When success is false, SakMsg maps the server's msg value to display
						// text.
						showMsg(SakMsg.getMsg(result.getString("msg")));
						showLog(" ----- 加载详细信息失败 ----- ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showMsg("users json error");
				}

			} else {
				showMsg("users data empty");
			}
		}

	}

	public void userInit() {

		InitUserTask task = new InitUserTask();
		// The uid is sent as its decimal string; for example, 42 becomes "42".
		task.execute(lb.getKey(), tar.getUid() + "");
	}
}

/*
 * Runs the login screen: it restores the last stored account from a local SQLite database, checks
 * the server for a newer client version, and logs in over HTTP before passing a serialized
 * LoginBean to MainActivity. onCreate opens the database, initialises the image loader, binds the
 * views and starts the background version check in VTask. The first window-focus change then runs
 * autoLogin, which shows the welcome screen, goes straight to the main screen, or only shows the
 * saved avatar. LoginTask repeats the version check and posts the credentials only when the server
 * reports no newer version; on success it replaces the stored login_info row. A newer version
 * leads to a download to external storage, a signature comparison with the installed app, and the
 * system installer.
 */
package com.quatavia.nmgapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.limit.util.HttpTool;
import com.limit.util.SakConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.testin.agent.TestinAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	
	/**
	 * Set to false by autoLogin itself, so the focus callback, which can fire many times, starts
	 * auto login only once.
	 */
	boolean autoLoginPending = true;
	/**
	 * Horizontal dialog shown while LoginTask runs; publishProgress moves it through 0, 10, 40, 70
	 * and 100.
	 */
	private ProgressDialog login_pBar;
	public TextView tv1 = null;
	public EditText et1 = null;
	public EditText et2 = null;
	public Button bt1 = null;
	public Button bt2 = null;
	public Button bt3 = null;
	public Button bt4 = null;
	public ImageView iv1 = null;
	
	//加载
	private Handler handler = new Handler();
	/**
	 * Created only when the user accepts an update, so downFile and down depend on that click
	 * having happened first.
	 */
	private ProgressDialog pBar;
	
	//数据库
	SQLiteDatabase db;
	/**
	 * Opened in onCreate before buttonInit and queryV run, because buttonInit already reads
	 * login_info through db.
	 */
	SakSQLiteHelper sakHelper;

	ImageLoaderConfiguration config = null;
	DisplayImageOptions options = null;
	
	public void onResume() {
	    super.onResume();
	    // Umeng session tracking, paired with the call in onPause.
	    MobclickAgent.onResume(this);
	}
	
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}

	public void buttonInit() {
		tv1 = (TextView) findViewById(R.id.textView1);
		et1 = (EditText) findViewById(R.id.editText1);
		et2 = (EditText) findViewById(R.id.editText2);
		bt1 = (Button) findViewById(R.id.button1);
		bt2 = (Button) findViewById(R.id.button2);
		bt3 = (Button) findViewById(R.id.button3);
		bt4 = (Button) findViewById(R.id.button4);
		iv1 = (ImageView) findViewById(R.id.imageView1);
		// queryLast returns a bean with unset fields when login_info is empty, so the name is then
		// null and the editable name field stays visible.
		LoginBean lastLogin = queryLast();
		if(lastLogin.getLoginName() != null) {
			// Stored names carry the SakConfig.FRONT prefix that ButtonClick1 adds; when splitting
			// gives exactly two parts, the label shows the second part, otherwise the whole stored
			// name.
			String[] nameParts = lastLogin.getLoginName().split(SakConfig.FRONT); 
			if(nameParts.length == 2) {
				tv1.setText(nameParts[1]);
			} else {
				tv1.setText(lastLogin.getLoginName());
			}
		}
		et1.setText(lastLogin.getLoginName());
		et2.setText("");
		// With a remembered name, the fixed label replaces the editable field and bt4 appears for
		// switching accounts.
		if(lastLogin.getLoginName() != null && !lastLogin.getLoginName().isEmpty()) {
			tv1.setVisibility(View.VISIBLE);
			et1.setVisibility(View.GONE);
			bt4.setVisibility(View.VISIBLE);
		}
		
		login_pBar = new ProgressDialog(this);
		login_pBar.getWindow().setGravity(Gravity.BOTTOM);
		login_pBar.setTitle("正在登录");
		login_pBar.setMessage("请稍候...");
		login_pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The user cannot dismiss it; onPostExecute and onCancelled close it.
		login_pBar.setCancelable(false);
		
		if(!SakConfig.BUTTON_REG_ENABLE) {
			bt2.setVisibility(View.GONE);
		}
		
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());
		bt3.setOnClickListener(new ButtonClick3());
		bt4.setOnClickListener(new ButtonClick4());
		iv1.setOnClickListener(new ImageClick1());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(SakConfig.TEST_ENABLE) {
			showLog("debug open");
			TestinAgent.init(this, "YOUR_TESTIN_APP_KEY");
			TestinAgent.setLocalDebug(true);
		}
		setContentView(R.layout.activity_login_new);
		// The database and image loader must be ready before buttonInit, which reads login_info,
		// and before autoLogin loads the avatar.
		sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
		db = sakHelper.getWritableDatabase();
		imgInit();
		buttonInit();
		// Starts the version check in the background as soon as the screen is created, separately
		// from any login.
		queryV();
	}
	
	public void finish() {
		super.finish();
		// Every close of this screen uses a fade transition; startActivity below does the same for
		// every launch.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		// Closes the database shared by all query methods.
		db.close();
		super.onDestroy();
	}
	
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on the first focus change, after onCreate has bound the views that autoLogin uses.
		if(autoLoginPending) {
			autoLogin();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	public void imgInit() {
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this); 
		// The singleton must be initialised before autoLogin calls displayImage.
		ImageLoader.getInstance().init(configuration);
	}
	
	/**
	 * Reads only the first row of login_info by column position 0 to 14, so that order must match
	 * the insert in LoginTask.onPostExecute; an empty table gives a bean with unset fields.
	 */
	public LoginBean queryLast() {
		LoginBean lb = new LoginBean();
		Cursor cursor = db.rawQuery("select * from login_info", null);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			lb.setSuccess(true);
			lb.setMsg("");
			lb.setUid(cursor.getLong(0));
			lb.setLoginName(cursor.getString(1));
			lb.setPassword(cursor.getString(2));
			lb.setUserName(cursor.getString(3));
			lb.setSign(cursor.getString(4));
			lb.setMenu(cursor.getString(5));
			lb.setAvatarCode(cursor.getString(6));
			lb.setBgImgCode(cursor.getString(7));
			lb.setAreaId(cursor.getLong(8));
			lb.setAreaName(cursor.getString(9));
			lb.setAreaImg(cursor.getLong(10));
			lb.setState(cursor.getInt(11));
			lb.setKey(cursor.getString(12));
			lb.setCity(cursor.getString(13));
			lb.setCityValue(cursor.getString(14));
		}
		cursor.close();
		return lb;
	}
	
	/**
	 * Copies the first row of nmg_cache by position into the bean's cached lists and returns the
	 * same instance; an empty table leaves the bean unchanged.
	 */
	public LoginBean updateLoginBean(LoginBean lb) {
		Cursor cursor = db.rawQuery("select * from nmg_cache", null);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			String fj = cursor.getString(0);
			String lx = cursor.getString(1);
			String hy = cursor.getString(2);
			String dx = cursor.getString(3);
			String cy = cursor.getString(4);
			String jd = cursor.getString(5);
			String yl = cursor.getString(6);
			String jz = cursor.getString(7);
			String gg = cursor.getString(8);
			String city = cursor.getString(9);
			lb.gcFj = fj;
			lb.gcLx = lx;
			lb.gcHy = hy;
			lb.gcDx = dx;
			lb.gzCy = cy;
			lb.gzJd = jd;
			lb.gzYl = yl;
			lb.gzJz = jz;
			lb.ggList = gg;
			lb.cityList = city;
		}
		cursor.close();
		return lb;
	}
	
	/**
	 * Reads column 1 of the row with uid 0; a missing row or any value other than 1 gives false.
	 */
	public boolean queryFirst() {
		boolean isfirst = false;
		Cursor cursor = db.rawQuery("select * from init_info where uid = 0", null);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			int isf = cursor.getInt(1);
			if(isf == 1) {
				isfirst = true;
			} else {
				isfirst = false;
			}
		}
		cursor.close();
		return isfirst;
	}
	
	public void setNotFirst() {
		// Updates every init_info row, so the welcome screen is skipped on later launches.
		db.execSQL("update init_info set isfirst = 0");
	}
	
	/**
	 * Picks the startup path: the welcome screen under request 444 on a flagged first run,
	 * MainActivity directly when the stored state is 1, otherwise only the saved avatar.
	 */
	public void autoLogin() {
		autoLoginPending = false;
		boolean isfirst = false;
		// With the welcome screen disabled, isfirst stays false and init_info is not read.
		if(SakConfig.WELCOME_ENABLE) {
			isfirst = queryFirst();
		}
		LoginBean lb = queryLast();
		if(isfirst) {
			Intent intent = new Intent(this, FirstActivity.class);
			startActivityForResult(intent, 444);
		} else {
			if(lb.getState() == 1) {
				// Merges the cached lists into the bean before it is serialized, the same step a
				// fresh login takes.
				lb = updateLoginBean(lb);
				Bundle bundle = new Bundle();  
			    bundle.putSerializable("login", lb);  
			    Intent im = new Intent(this, MainActivity.class);  
			    im.putExtras(bundle);  
			    startActivity(im);
			    // Removes the login screen so Back from the main screen does not return to it.
			    finish();
			} else {
				// The avatar is loaded only when a password was stored; the loading drawable shows
				// first and the user drawable if loading fails.
				if(lb.getPassword() != null && !lb.getPassword().isEmpty()) {
					DisplayImageOptions options = new DisplayImageOptions.Builder()
				    .showImageOnLoading(R.drawable.jiazai)
				    .showImageOnFail(R.drawable.user)
				    .cacheInMemory(true)
				    .cacheOnDisk(true)
				    .bitmapConfig(Bitmap.Config.ALPHA_8)
				    .build();
					ImageLoader.getInstance().displayImage(lb.getAvatarCode(), iv1, options);
					if(lb.getState() == 1) {
						et1.setText(lb.getLoginName());
						et2.setText(lb.getPassword());
						bt1.performClick();
					}
				}
			}
		}
	}
	
	/**
	 * Reads the build's version code from an integer resource; if the lookup throws, -1 is
	 * returned.
	 */
	public int getVerCode(Context context) {
        int res = -1;
        try {
            res = context.getResources().getInteger(R.integer.app_versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
	
	/**
	 * Posts the local version code and maps the reply to the codes both tasks test: result 0 gives
	 * "0" (current), result 1 gives msg, which is later downloaded as the update URL, and any
	 * other result or any network or parse failure gives "-1".
	 */
	public String getServerVerCode(int verCode) {
		String url = "";
		ArrayList<String[]> query = new ArrayList<String[]>();
	    query.add(new String[] {"version", verCode + ""});
	    HttpTool ht = new HttpTool();
	    String que = ht.executePost("http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/CheckClientVersionAD", query);
		try {
			JSONObject r = new JSONObject(que);
			int result = r.getInt("result");
			String msg = r.getString("msg");
			if(result == 0) {
				url = "0";
			} else if(result == 1) {
				url = msg;
			} else {
				url = "-1";
			}
		} catch (Exception e) {
			e.printStackTrace();
			url = "-1";
		}
        return url;
    }
	
	/**
	 * Confirming closes the activity, so a failed update check ends the screen instead of letting
	 * login continue.
	 */
	private void notNewVersionShow(String msg){   
		Dialog dialog = new AlertDialog.Builder(this).setTitle("软件更新")
				.setMessage(msg)
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create();
		dialog.show();   
	}
	
	/**
	 * Accepting builds pBar and starts the download of url; declining closes the activity.
	 */
	private void doNewVersionUpdate(final String url){   
		Dialog dialog = new AlertDialog.Builder(this).setTitle("软件更新")
				.setMessage("发现新版本, 是否更新?(必须有SD卡)")
				.setPositiveButton("更新",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pBar = new ProgressDialog(LoginActivity.this);
						pBar.setTitle("正在下载");
						pBar.setMessage("请稍候...");
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						downFile(url);
					}
				}).setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).create();
		dialog.show();
	}
	
	/**
	 * Downloads on a plain thread, copying the body in 1024-byte chunks to the external-storage
	 * file SakConfig.UPDATE_SAVENAME; success and caught protocol or IO errors both end in down().
	 */
	void downFile(final String url) {
		pBar.show();
		new Thread() {
			public void run() {
			    HttpClient client = new DefaultHttpClient();
			    HttpGet get = new HttpGet(url);
			    HttpResponse response;
			    try {
			    	response = client.execute(get);
			    	HttpEntity entity = response.getEntity();
			        entity.getContentLength(); // 获取内容长度
			        InputStream is = entity.getContent();
			        FileOutputStream fileOutputStream = null;
			        if (is != null) {
			            File file = new File(
			                    Environment.getExternalStorageDirectory(),
			                    SakConfig.UPDATE_SAVENAME);
			            fileOutputStream = new FileOutputStream(file);
			            byte[] buf = new byte[1024];
			            int ch = -1;
			            while ((ch = is.read(buf)) != -1) {
			                fileOutputStream.write(buf, 0, ch);
			            }
			            is.close();
			        }
		            if (fileOutputStream != null) {
		                fileOutputStream.flush();
		                fileOutputStream.close();
		            }
		            down();
			    } catch (ClientProtocolException e) {
			    	e.printStackTrace();
			    	down();
			    } catch (IOException e) {
			    	e.printStackTrace();
			    	down();
			    }
		    }
		}.start();
	}
	
	/**
	 * Posts back to the main thread through handler, because the dialog and startActivity calls in
	 * update must not run on the download thread.
	 */
	void down() {
		handler.post(new Runnable() {
			public void run() {
		    	pBar.cancel();
				update();
		    }
		});
	}
	
	/**
	 * A failed or partial download is caught by the signature check, which deletes the file and
	 * shows the failure dialog instead of launching the installer.
	 */
	void update() {
		File apk = new File(Environment
		        .getExternalStorageDirectory(), SakConfig.UPDATE_SAVENAME);
		if(!isSignedAsThisApp(apk)) {
			apk.delete();
			notNewVersionShow("检查更新失败");
			return;
		}
		// Hands the file Uri to the system package installer, then closes this screen.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk),
		        "application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}
	
	/**
	 * Accepts the archive only when it parses, has at least one signature, uses this app's package
	 * name, and has a signature array equal to the installed one element by element; any exception
	 * counts as a mismatch.
	 */
	private boolean isSignedAsThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Makes a blocking network request, so callers must be off the main thread; both tasks call it
	 * from doInBackground.
	 */
	public String checkVersion() {
        int vercode = getVerCode(LoginActivity.this);
        String servercode = getServerVerCode(vercode);
        System.out.println(" check version code " + servercode);
        return servercode;
    }
	
	public void showLog(String msg) {
		// Null or empty messages are logged as "error".
		Log.v("!", msg == null || msg.isEmpty() ? "error" : msg);
    }
	
	public void showMsg(String msg) {
    	Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Request 333 returns from RegActivity with the new credentials in the "ln" and "pa" extras,
	 * which are filled in and submitted through bt1. Request 444 returns from the welcome screen:
	 * either result clears the first-run flag, and RESULT_OK also opens registration.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		showLog(requestCode + resultCode + "");
		if(requestCode == 333 && resultCode == RESULT_OK) {
			String ln = data.getStringExtra("ln");
			String pa = data.getStringExtra("pa");
			et1.setText(ln);
			et2.setText(pa);
			bt1.performClick();
		} else if(requestCode == 444) {
			if(resultCode == RESULT_OK) {
				setNotFirst();
				bt2.performClick();
			} else {
				setNotFirst();
			}
		}
	}

	class ButtonClick1 implements View.OnClickListener {
		public void onClick(View v) {
			String l = et1.getText().toString();
			String p = et2.getText().toString();
			// Nothing is sent unless both fields are non-empty; the name gets the SakConfig.FRONT
			// prefix unless it already starts with it, so the name sent and later stored carries
			// it.
			if(!l.isEmpty() && !p.isEmpty()) {
				if(l.startsWith(SakConfig.FRONT)) {
					LoginTask task = new LoginTask();
					task.execute(l, p);
				} else {
					LoginTask task = new LoginTask();
					task.execute(SakConfig.FRONT + l, p);
				}
			}
		}
	}
	
	class ButtonClick2 implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, RegActivity.class);
			startActivityForResult(intent, 333);
		}
	}
	
	class ButtonClick3 implements View.OnClickListener {
		public void onClick(View v) {
			showMsg("此功能即将推出");
		}
	}
	
	/**
	 * Switches to another account: restores the default image and shows an empty name field in
	 * place of the label and bt4; the password field is left as it is.
	 */
	class ButtonClick4 implements View.OnClickListener {
		public void onClick(View v) {
			iv1.setImageResource(R.drawable.login_img);
			et1.setText("");
			tv1.setVisibility(View.GONE);
			et1.setVisibility(View.VISIBLE);
			bt4.setVisibility(View.GONE);
			et1.requestFocus();
		}
	}
	
	class ImageClick1 implements View.OnClickListener {
		public void onClick(View v) {
		}
	}
	
	/**
	 * Takes the prefixed login name and the password, checks the version again, and logs in only
	 * when that check returns "0"; the bean it returns tells onPostExecute which path to take.
	 */
	class LoginTask extends AsyncTask<String, Integer, LoginBean> {
		protected LoginBean doInBackground(String... params) {
			publishProgress(0);
			LoginBean lb = new LoginBean();
			try {
				publishProgress(10);
				String ver = checkVersion();
				if(ver.equals("0")) {
					String ln = "";
					String pa = "";
					// If exactly two parameters are not given, empty credentials are posted.
					if(params.length == 2) {
						ln = params[0];
						pa = params[1];
					}
					showLog("^" + ln);
					ArrayList<String[]> query = new ArrayList<String[]>();
				    query.add(new String[] {"loginName", ln});
				    query.add(new String[] {"password", pa});
				    HttpTool ht = new HttpTool();
				    publishProgress(40);
				    String res = ht.executePost("http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/ClientLogin", query);
				    publishProgress(70);
					// A reply that is not JSON or lacks a key throws, and the catch reports "-2",
					// which the user sees as a wrong name or password.
					JSONObject result = new JSONObject(res);
					lb.setSuccess(result.getBoolean("success"));
					lb.setMsg(result.getString("msg"));
					lb.setMsg("-2");
					lb.setUid(result.getLong("uid"));
					lb.setLoginName(ln);
					lb.setPassword(pa);
					lb.setUserName(URLDecoder.decode(result.getString("userName"), "utf-8"));
					lb.setSign(URLDecoder.decode(result.getString("sign"), "utf-8"));
					lb.setMenu(URLDecoder.decode(result.getString("menu"), "utf-8"));
					lb.setAvatarCode(result.getString("avatarCode"));
					lb.setBgImgCode(result.getString("bgImgCode"));
					lb.setAreaId(result.getLong("areaId"));
					lb.setAreaName(URLDecoder.decode(result.getString("areaName"), "utf-8"));
					lb.setAreaImgCode(result.getString("areaImgCode"));
					lb.setKey(result.getString("key"));
					lb.setCity("昆明");
					lb.setCityValue("2");
					// State 1 is stored so that autoLogin goes straight to MainActivity on the
					// next launch.
					lb.setState(1);
					publishProgress(100);
				} else {
					// A version code other than "0" travels in msg, so onPostExecute can choose
					// between the failure dialog and the update offer.
					lb.setSuccess(false);
					lb.setMsg(ver);
				}
			} catch (Exception e) {
				e.printStackTrace();
				lb.setMsg("-2");
				lb.setSuccess(false);
			}
			return lb;
		}
		
		protected void onProgressUpdate(Integer... progress) {  
            login_pBar.setProgress(progress[0]);  
       }
		
		protected void onPostExecute(LoginBean lb) {
			if(lb.isSuccess()) {
				showLog(" ----- 登录成功 ----- ");
				// When a different account logs in, the previous account's session_list and
				// msg_list are cleared; the same account keeps them.
				Cursor cursor = db.rawQuery("select loginName from login_info", null);
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					String ln = cursor.getString(0);
					if(!lb.getLoginName().equals(ln)) {
						String del1 = "delete from session_list";
						db.execSQL(del1);
						String del11 = "delete from msg_list";
						db.execSQL(del11);
					}
				}
				cursor.close();
				// login_info holds at most one row through this path: delete, then insert, in the
				// column order that queryLast reads by index.
				String del = "delete from login_info";
				db.execSQL(del);
				String sql = "insert into login_info(uid, loginName, password, userName, sign, menu, img, imgb, areaId, " +
						"areaName, areaImg, state, key, city, cityValue) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				Object[] args = {lb.getUid(), lb.getLoginName(), lb.getPassword(), lb.getUserName(), lb.getSign(), 
						lb.getMenu(), lb.getAvatarCode(), lb.getBgImgCode(), lb.getAreaId(), lb.getAreaName(), 
						lb.getAreaImgCode(), 1, lb.getKey(), lb.getCity(), lb.getCityValue()};
				db.execSQL(sql, args);
				LoginBean bean = updateLoginBean(lb);
				Bundle bundle = new Bundle();  
		        bundle.putSerializable("login", bean);  
		        Intent im = new Intent(LoginActivity.this, MainActivity.class);  
		        im.putExtras(bundle);  
		        startActivity(im);
		        finish();
			} else {
				// "-1" means the version check failed, "-2" a rejected or failed login, and any
				// other non-empty value is offered as the update download URL.
				showLog(lb.getMsg());
				if(lb.getMsg().equals("-1")) {
					notNewVersionShow("检查更新失败");
				} else if(lb.getMsg().equals("-2")) {
					showMsg("用户名或密码不正确！");
				} else if(!lb.getMsg().isEmpty()) {
					login_pBar.cancel();
					doNewVersionUpdate(lb.getMsg());
				}
			}
			// Closes the dialog on every outcome that has not already cancelled it.
			if(login_pBar.isShowing()) {
				login_pBar.cancel();
			}
		}
		/** 
	     * 这里的方法运行在UI线程中，运行在doInBackground()之前 
	     */  
	    protected void onPreExecute() {  
	    	// Resets the progress because the same dialog is reused for each login attempt.
	    	login_pBar.setProgress(0);
	    	login_pBar.show();
	    }  
	  
	    protected void onCancelled() {  
	    	login_pBar.cancel();
	    }
	}
	
	/**
	 * Version check at launch: "break" marks an up-to-date client, "error" an exception, and
	 * anything else is the server's code or URL.
	 */
	class VTask extends AsyncTask<Integer, Integer, String> {
		protected String doInBackground(Integer... params) {
			String result = "";
			publishProgress(0);
			int k = 10;
			try {
				publishProgress(k);
				String ver = checkVersion();
				k += 90;
				if(ver.equals("0")) {
					result = "break";
				} else {
					result = ver;
				}
				publishProgress(k);
			} catch (Exception e) {
				result = "error";
				e.printStackTrace();
			}
			return result;
		}
		
		protected void onPostExecute(String res) {
			// Only "-1" or an update URL lead to a dialog; up to date, error and empty results
			// leave the screen as it is.
			if(!res.isEmpty() && !res.equals("error") && !res.equals("break")) {
				if(res.equals("-1")) {
					notNewVersionShow("检查更新失败");
				} else {
					login_pBar.cancel();
					doNewVersionUpdate(res);
				}
			}
		}
	}
	
	public void queryV() {
		VTask task = new VTask();
		task.execute();
	}
}

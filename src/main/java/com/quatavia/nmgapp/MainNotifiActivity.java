/*
 * Shows a full-screen notice that wakes and unlocks the device when created. It displays the
 * target's remark, or the user name when the remark is empty, and offers two buttons. One button
 * forwards the login data to MainActivity in a new task and closes this screen; the other only
 * closes it. The wake lock taken and the keyguard disabled in onCreate are released and re-enabled
 * in onDestroy, so those steps must stay paired.
 */
package com.quatavia.nmgapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

@SuppressLint("Wakelock")
public class MainNotifiActivity extends Activity {

	LoginBean lb = null;
	ListBean tar = null;
	ImageView iv1 = null;
	TextView tv1 = null;
	Button bt1 = null;
	Button bt2 = null;
	
	private KeyguardLock kl;
    private KeyguardManager km;
    private PowerManager pm;
    private WakeLock wl;
	
	public ImageLoaderConfiguration config = null;
	public DisplayImageOptions options = null;
	
	public void imgInit(){
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_im_notifi);
		
		imgInit();
		
		iv1 = (ImageView)findViewById(R.id.imageView1);
		tv1 = (TextView)findViewById(R.id.textView1);
		bt1 = (Button)findViewById(R.id.button1);
		bt2 = (Button)findViewById(R.id.button2);
		
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());
		
		//获取电源管理器对象
        pm=(PowerManager) this.getSystemService(Context.POWER_SERVICE);

        //获取PowerManager.WakeLock对象,后面的参数|表示同时传入两个值,最后的是LogCat里用的Tag
        wl=this.pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
          PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"bright");

        //点亮屏幕
        wl.acquire();

        //获取键盘锁管理器对象
        km= (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

        kl = km.newKeyguardLock("unLock");

        //解锁
        kl.disableKeyguard();
		
		// The starting Intent is expected to carry both the "login" and "tar" extras; they are
		// read and used here without null checks.
		Bundle bundle = this.getIntent().getExtras();
		lb = (LoginBean)bundle.getSerializable("login");   //读出数据
		tar = (ListBean)bundle.getSerializable("tar");   //读出数据
		
		// An empty remark falls back to the user name; for example, remark "" and user name "abc"
		// shows "abc".
		tv1.setText(tar.getRemark().isEmpty()?tar.getUserName():tar.getRemark());
		
	}
	
	@Override
	protected void onDestroy() {
		wl.release();
		kl.reenableKeyguard();
		super.onDestroy();
	}
	
	class ButtonClick1 implements OnClickListener{

		@Override
		public void onClick(View v) {
			
			Bundle cbdl = new Bundle();
			cbdl.putSerializable("login",  lb);
			
			Intent im = new Intent(MainNotifiActivity.this,MainActivity.class);
			
			// A new task is requested, and the same login bean is passed on so MainActivity
			// receives the login data this screen was given.
			im.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			im.putExtras(cbdl);
			startActivity(im);
			finish();
		}
	}
	
	class ButtonClick2 implements OnClickListener{

		@Override
		public void onClick(View v) {
			finish();
		}
	}
}

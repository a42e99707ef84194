package com.quatavia.nmgapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.quatavia.nmgapp.aidl.forActivity;
import com.quatavia.nmgapp.aidl.forService;

/**
 * A screen's link to IMService: binds the service and, while the screen is in front (setFront between onResume and
 * onPause), is its registered forActivity callback. IMService calls it on its own threads; the screen's handler gets
 * 1 to refresh (on refresh() and once connected), 2 with the client's state in arg1 (showState), 4 with a text
 * (showText). exit() (the account logged in elsewhere) logs the screen out.
 */
public class IMLink extends forActivity.Stub implements ServiceConnection {
	private final Activity activity;
	private final SQLiteDatabase db;
	private final Handler handler;
	private boolean front = false;
	forService fs = null;

	public IMLink(Activity activity, SQLiteDatabase db, Handler handler) {
		this.activity = activity;
		this.db = db;
		this.handler = handler;
		activity.bindService(new Intent(activity, IMService.class), this, Context.BIND_AUTO_CREATE);
	}

	public void setFront(boolean front) {
		this.front = front;
		register();
	}

	private void register() {
		try {
			if (fs != null) {
				fs.registerCallback(front ? this : null);
				if (front) {
					fs.showState();
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// onDestroy: nothing the service posted reaches the closed screen
	public void unbind() {
		activity.unbindService(this);
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		fs = forService.Stub.asInterface(service);
		register();
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		fs = null;
	}

	@Override
	public void showText(String s) {
		handler.obtainMessage(4, s).sendToTarget();
	}

	@Override
	public void showState(int state) {
		handler.obtainMessage(2, state, 0).sendToTarget();
	}

	@Override
	public void refresh(String reason) {
		handler.sendEmptyMessage(1);
	}

	@Override
	public void exit() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				logout();
			}
		});
	}

	// the account logged in elsewhere
	void logout() {
		Toast.makeText(activity, "账号已在别处登录", Toast.LENGTH_SHORT).show();
		db.execSQL("update login_info set state = 0");
		try {
			if (fs != null) {
				fs.setLogout(true);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		activity.stopService(new Intent(activity, IMService.class));
		Intent login = new Intent(activity, LoginActivity.class);
		login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(login);
		activity.finish();
	}
}

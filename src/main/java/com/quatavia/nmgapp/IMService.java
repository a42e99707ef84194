/*
 * Runs the background messaging client: it reads the saved login row, builds a LimitIMRev
 * connection with listener objects, and keeps it alive with a repeating alarm broadcast. Incoming
 * messages and send results from the listeners are written to the msg_list and session_list tables
 * of the SakSQLiteHelper database, and then an activity is told through the forActivity callback
 * to refresh. The forService binder lets a bound activity register that callback, read state and
 * send text, voice, image and location messages. onStartCommand must run before any database or
 * send method, because it creates sakHelper and rev. onDestroy restarts the service unless
 * setLogout(true) was called first.
 */
package com.quatavia.nmgapp;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.limit.sak.LimitIMRev;
import com.limit.sak.listener.OnGetFFListener;
import com.limit.sak.listener.OnGetFFSListener;
import com.limit.sak.listener.OnGetMsgListener;
import com.limit.sak.listener.OnGetMsgSListener;
import com.limit.sak.listener.OnGetMsgStateListener;
import com.limit.sak.listener.OnGetNoticeListener;
import com.limit.sak.listener.OnSendImageListener;
import com.limit.sak.listener.OnSendListener;
import com.limit.sak.listener.OnStateChangeListener;
import com.limit.sak.socket.SakIMBean;
import com.limit.sak.socket.SakIMUdpTempBean;
import com.limit.sak.socket.SakMsgBean;
import com.limit.sak.util.AES;
import com.limit.sak.util.NumAByteArray;
import com.limit.sak.util.StrWithByte;
import com.limit.util.DateFormat;
import com.limit.util.HttpTool;
import com.limit.util.SakConfig;
import com.quatavia.nmgapp.aidl.forActivity;
import com.quatavia.nmgapp.aidl.forService;
import com.quatavia.nmgapp.socket.SakManager;
import com.quatavia.nmgapp.wl.SendLocThread;

import java.util.ArrayList;

import org.json.JSONObject;

public class IMService extends Service implements Runnable
{

	private Thread t;
	public boolean isRun = false;

	SakManager sm = null;
	// its database is one object shared by every thread here: a method that closes it takes a reference of its own first
	SakSQLiteHelper sakHelper = null;

	String username = "";
	String password = "";
	String key = "";

	/**
	 * Set only through the binder's setLogout and cleared again by onStartCommand; onDestroy reads
	 * it to choose between a full stop and restarting the service.
	 */
	boolean isLogout = false;
	/**
	 * An instance field that starts false, so each new service object takes the early-return path
	 * in onCreate.
	 */
	boolean isCreate = false;

	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();
	public LocationClientOption option = null;
	/**
	 * Public and preset to "0"; nothing in this class updates them, because MyLocationListener has
	 * empty bodies, so GetLocation returns "0,0,0" unless other code writes them.
	 */
	public String nowLat = "0";
	public String nowLon = "0";
	public String nowTime = "0";

	public SendLocThread slt = null;
	
	/**
	 * Built once by onStartCommand and cleared in onDestroy; every send, read receipt and
	 * keep-alive checks it for null and checks its state first.
	 */
	public LimitIMRev rev = null;
	SakBroadCast2 receiver = null;

	private void Log(String s)
	{
		android.util.Log.v("!", "------ " + s + "------");
	}

	/**
	 * Registers the receiver for the "SakBroadCast2" action that the keep-alive alarm fires, and
	 * starts a thread on this object's empty run method. isCreate is false on a fresh instance, so
	 * that path always calls startService on itself and returns before super.onCreate.
	 */
	@Override
	public void onCreate()
	{
		IntentFilter dynamic_filter = new IntentFilter();
		dynamic_filter.addAction("SakBroadCast2");
		receiver = new SakBroadCast2();
		this.registerReceiver(receiver, dynamic_filter);
		isRun = true;
		t = new Thread(this);
		t.start();
		Log("service create");
		if (!isCreate)
		{
			isCreate = true;
			if (SakConfig.LOCATION_START)
			{
				Log.v("!", "gpsstart");
				Log.v("!", "gpsstartend");
			}
			startService(new Intent(this, IMService.class));
			return;
		}

		super.onCreate();
	}

	/**
	 * Runs on every start request and is where the connection is actually set up. Only a login row
	 * with state 1 leads to connecting. Repeated calls reuse the alarm and the client and only
	 * start a login again when the client reports a negative state.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log("Service is onStartCommand");
		isLogout = false;
		// The helper is created lazily here, so queryLast and every insert or update method need
		// at least one start command to have run first.
		if (sakHelper == null)
		{
			sakHelper = new SakSQLiteHelper(this, SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION);
		}
		LoginBean lb = queryLast();
		if (lb.isSuccess() && lb.getState() == 1)
		{
			// The alarm is armed only once per service object because the field stays non-null
			// afterwards. It starts at the current elapsed time and repeats every 116000 ms, which
			// is 116 s, and it wakes the device to send the broadcast.
			if (alarms == null)
			{
				alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				int alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
				long firstime = SystemClock.elapsedRealtime();
				long timeOrLengthofWait = 116000L;

				Intent intentToFire = new Intent("SakBroadCast2");
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intentToFire, 0);
				alarms.setRepeating(alarmType, firstime, timeOrLengthofWait, pendingIntent);
			}
			username = lb.getLoginName();
			password = lb.getPassword();
			key = lb.getKey();
			// A new SakManager is built from the stored credentials on every qualifying start
			// command, even when rev already exists.
			sm = new SakManager(username, password, this);
			// All nine listeners are attached before startIM, so no callback from the client can
			// arrive without a handler. startIM calls Begin only while getState() is negative.
			if (rev == null)
			{
				rev = new LimitIMRev(SakConfig.SERVER_IP,
						SakConfig.SERVER_PORT + "", username, password, getIMEI());
				rev.setOnStateChangeListener(new StateChange());
				rev.setOnSendListener(new SendResult());
				rev.setOnGetMsgStateListener(new GetMsgState());
				rev.setOnGetMsgListener(new GetMsg());
				rev.setOnGetMsgSListener(new GetMsgS());
				rev.setOnGetFFListener(new GetFF());
				rev.setOnGetFFSListener(new GetFFS());
				rev.setOnSendImageListener(new SendImageResult());
				rev.setOnGetNoticeListener(new GetNotice());
				startIM();
			}
			else if (rev.getState() < 0)
			{
				// The client exists but reports a negative state, so startIM(n, p) writes the
				// current credentials into it before calling Begin again.
				startIM(username, password);
			}

			System.out.println("Service is Started");
			// The location sender is created at most once, guarded by slt, and it gets the same
			// login bean.
			if (SakConfig.LOCATION_SEND_START)
			{
				if (slt == null)
				{
					Log.v("!", "locsendstart");
					slt = new SendLocThread(this, lb);
					slt.startSend();
					Log.v("!", "locsendstartend");
				}
			}
		}
		else
		{
			System.out.println("login table data null");
		}
		// START_STICKY asks the system to recreate the service after it is killed, and a recreated
		// instance then runs this method again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log("service on bind");
		return mBinder;
	}

	/**
	 * Unregisters the keep-alive receiver, ends the connection if its state is positive, and drops
	 * the client. The location client and sender are torn down, and super.onDestroy called, only
	 * when a logout was flagged; otherwise the service restarts itself at once.
	 */
	@Override
	public void onDestroy()
	{
		System.out.println("Service is onDestroy");
		unregisterReceiver(receiver);
		stopIM();
		rev = null;
		if (isLogout)
		{
			isLogout = false;
			if (SakConfig.LOCATION_START && mLocationClient != null)
			{
				Log.v("!", "gpsstop");
				mLocationClient.stop();
				mLocationClient = null;
				Log.v("!", "gpsstopend");
			}
			if (SakConfig.LOCATION_SEND_START)
			{
				Log.v("!", "sendlocstop");
				slt.stopSend();
				slt = null;
				Log.v("!", "sendlocstopend");
			}
			super.onDestroy();
		}
		else
		{
			// Without logout, a new start is requested, so the service comes back and
			// onStartCommand reconnects from the saved login row.
			startService(new Intent(this, IMService.class));
		}
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		Log("service on unbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent)
	{
		Log("service on rebind");
		super.onRebind(intent);
	}

	public class MyLocationListener implements BDLocationListener
	{

		@Override
		public void onReceiveLocation(BDLocation location)
		{

		}

		public void onReceivePoi(BDLocation poiLocation)
		{

		}

	}

	/**
	 * Returns the device id from TelephonyManager. If that id is null or empty, or the call
	 * throws, the current time in milliseconds is returned as a string instead. The fallback
	 * differs on each call, so two calls can give different ids.
	 */
	public String getIMEI()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try
		{
			String IMEI = tm.getDeviceId();
			if (IMEI == null || IMEI.isEmpty())
			{
				IMEI = System.currentTimeMillis() + "";
			}
			return IMEI;
		}
		catch (Exception ee)
		{
			return System.currentTimeMillis() + "";
		}
	}

	/**
	 * The service's own alarm handle; its only role is the null check in onStartCommand that stops
	 * the alarm being armed twice.
	 */
	AlarmManager alarms = null;

	/**
	 * Handles each keep-alive broadcast on a new thread so the receiver returns at once. The
	 * thread holds a partial wake lock around the Alive call so the device stays awake long enough
	 * for it.
	 */
	class SakBroadCast2 extends BroadcastReceiver implements Runnable
	{

		private Thread t;
		PowerManager.WakeLock wakeLock = null;
		AlarmManager alarms = null;

		Context context = null;

		/**
		 * Keeps the context for the worker thread, because run has no parameters. Each broadcast
		 * overwrites t and context.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			this.context = context;
			t = new Thread(this);
			t.start();
		}

		/* 申请设备电源锁 */
		private void acquireWakeLock(Context context)
		{
			// The lock is created lazily with the class's canonical name as its tag and acquired
			// only if not already held, so a repeated acquire does not stack holds.
			if (wakeLock == null)
			{
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
			}

			if (wakeLock != null && !wakeLock.isHeld())
			{
				wakeLock.acquire();
			}
		}

		/* 释放设备电源锁 */
		public void releaseWakeLock(Context context)
		{
			// If no lock exists yet, one is created and then simply discarded. The field is set to
			// null afterwards, so the next acquireWakeLock makes a fresh lock.
			if (wakeLock == null)
			{
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
			}

			if (wakeLock != null)
			{
				if (wakeLock.isHeld())
				{
					wakeLock.release();
				}
				wakeLock = null;
			}
		}

		/**
		 * Plays the default notification sound once if the notification stream volume is not zero.
		 * It returns the player, which is left unprepared when the volume is zero, or null if any
		 * step throws.
		 */
		private MediaPlayer ring(Context context)
		{
			MediaPlayer player;
			try
			{
				Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); // alert
																								// 为提示音
				player = new MediaPlayer();
				player.setDataSource(context, alert);
				final AudioManager audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0)
				{
					player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					player.setLooping(false);
					player.prepare();
					player.start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				player = null;
			}
			return player;

		}

		/**
		 * Sends a keep-alive only when the client is in state 5. A client in any other state, or
		 * no client, makes this broadcast do nothing.
		 */
		@Override
		public void run()
		{
			try
			{
				// state 5: connected and logged in
				if (rev != null && rev.getState() == 5)
				{
					this.acquireWakeLock(context);
					rev.Alive(false);
					// Holds the wake lock for 6 seconds after Alive returns before it is released.
					// If the sleep is interrupted, the release is skipped and the lock stays held
					// until a later run releases it.
					Thread.sleep(6000);
					this.releaseWakeLock(context);
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Inserts an outgoing one-to-one row and returns its id so a later update can find that row.
	 * The id is the current time in milliseconds, so two inserts in the same millisecond share one
	 * id.
	 */
	public long SendInit(long uid, String msg, int type)
	{
		long id = System.currentTimeMillis();

		SQLiteDatabase db = sakHelper.getWritableDatabase();
		db.acquireReference();

		// Column order matches bindArgs: mid and gid start at 0, img and imgb are null, fromType 0
		// marks rows this side created, msgType comes from the caller, and msgState starts at 4
		// until an update replaces it.
		String sql = "insert into msg_list(id,mid,uid,gid,msg,img,imgb,time,fromType,msgType,msgState) values(?,?,?,?,?,?,?,?,?,?,?)";

		Object[] bindArgs = new Object[]
		{ id, 0L, uid, 0L, msg, null, null, DateFormat.getDate(), 0, type, 4 };

		db.execSQL(sql, bindArgs);

		// close drops the reference taken just above. Methods nested inside a handler, such as
		// insertSessionList, do the same acquire and close pair.
		db.close();

		try
		{
			if (callback != null)
			{
				callback.refresh("send msg init");
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * The group version of SendInit: uid is 0 and gid is set, and msgType is always 1.
	 */
	public long SendGInit(long gid, String msg)
	{
		long id = System.currentTimeMillis();

		SQLiteDatabase db = sakHelper.getWritableDatabase();
		db.acquireReference();

		String sql = "insert into msg_list(id,mid,uid,gid,msg,img,imgb,time,fromType,msgType,msgState) values(?,?,?,?,?,?,?,?,?,?,?)";

		Object[] bindArgs = new Object[]
		{ id, 0L, 0L, gid, msg, null, null, DateFormat.getDate(), 0, 1, 4 };

		db.execSQL(sql, bindArgs);

		db.close();

		try
		{
			if (callback != null)
			{
				callback.refresh("send msgg init");
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Stores the voice bytes in the img column with empty text and msgType 2, for a one-to-one
	 * target.
	 */
	public long SendVoiceInit(long uid, byte[] voice)
	{
		long id = System.currentTimeMillis();

		SQLiteDatabase db = sakHelper.getWritableDatabase();
		db.acquireReference();

		String sql = "insert into msg_list(id,mid,uid,gid,msg,img,imgb,time,fromType,msgType,msgState) values(?,?,?,?,?,?,?,?,?,?,?)";

		Object[] bindArgs = new Object[]
		{ id, 0L, uid, 0L, "", voice, null, DateFormat.getDate(), 0, 2, 4 };

		db.execSQL(sql, bindArgs);

		db.close();

		try
		{
			if (callback != null)
			{
				callback.refresh("send voice init");
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * The group voice variant: uid 0 and gid set, with the same layout as SendVoiceInit.
	 */
	public long SendVoiceGInit(long gid, byte[] voice)
	{
		long id = System.currentTimeMillis();

		SQLiteDatabase db = sakHelper.getWritableDatabase();
		db.acquireReference();

		String sql = "insert into msg_list(id,mid,uid,gid,msg,img,imgb,time,fromType,msgType,msgState) values(?,?,?,?,?,?,?,?,?,?,?)";

		Object[] bindArgs = new Object[]
		{ id, 0L, 0L, gid, "", voice, null, DateFormat.getDate(), 0, 2, 4 };

		db.execSQL(sql, bindArgs);

		db.close();

		try
		{
			if (callback != null)
			{
				callback.refresh("send voiceg init");
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Stores the small image in img and the large one in imgb, with placeholder text and msgType
	 * 1. SendImageResult rewrites the text, type and state right after this insert.
	 */
	public long SendBigInit(long uid, byte[] img1, byte[] img2)
	{
		long id = System.currentTimeMillis();

		SQLiteDatabase db = sakHelper.getWritableDatabase();
		db.acquireReference();

		String sql = "insert into msg_list(id,mid,uid,gid,msg,img,imgb,time,fromType,msgType,msgState) values(?,?,?,?,?,?,?,?,?,?,?)";

		Object[] bindArgs = new Object[]
		{ id, 0L, uid, 0L, "发送中，请等待", img1, img2, DateFormat.getDate(), 0, 1, 4 };

		db.execSQL(sql, bindArgs);

		db.close();

		try
		{
			if (callback != null)
			{
				callback.refresh("send big init");
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * The group image variant with uid 0; apart from that it matches SendBigInit.
	 */
	public long SendBigGInit(long gid, byte[] img1, byte[] img2)
	{
		long id = System.currentTimeMillis();

		SQLiteDatabase db = sakHelper.getWritableDatabase();
		db.acquireReference();

		String sql = "insert into msg_list(id,mid,uid,gid,msg,img,imgb,time,fromType,msgType,msgState) values(?,?,?,?,?,?,?,?,?,?,?)";

		Object[] bindArgs = new Object[]
		{ id, 0L, 0L, gid, "发送中，请等待", img1, img2, DateFormat.getDate(), 0, 1, 4 };

		db.execSQL(sql, bindArgs);

		db.close();

		try
		{
			if (callback != null)
			{
				callback.refresh("send bigg init");
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Updates the row found by local id with the server's mid, a state and a time, then asks the
	 * activity to refresh. It matches nothing if id is not a row created by one of the Init
	 * methods.
	 */
	public void SendResult(long id, long mid, int state, String times)
	{

		SQLiteDatabase db = sakHelper.getWritableDatabase();
		db.acquireReference();

		db.execSQL("update msg_list set mid = ?, msgState = ?, time = ? where id = ?",
				new String[]
				{ mid + "", state + "", times, id + "" });

		db.close();

		try
		{
			if (callback != null)
			{
				callback.refresh("send result");
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Sets the state for every row with this server mid, but leaves rows already at state 3 alone.
	 * For example, a late 2 for mid 77 does not overwrite a 3 that GetMsgRead already wrote.
	 */
	public void SendStateResult(long mid, int state)
	{
		SQLiteDatabase db = sakHelper.getWritableDatabase();
		db.acquireReference();
		db.execSQL("update msg_list set msgState = " + state + " where mid = " + mid + " and msgState <> 3");
		db.close();
		try
		{
			if (callback != null)
			{
				callback.refresh("send state result");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void BigResult(long id, String key, String ip, String port)
	{

	}

	public void BigBigResult(long id, long mid, boolean result, String times)
	{

	}

	/**
	 * Begin is called only when the client reports a negative state, so calling this while
	 * connecting or connected does nothing.
	 */
	public void startIM()
	{
		if (rev != null && rev.getState() < 0)
			rev.Begin();
	}

	/**
	 * The same as startIM() but overwrites the client's loginName and password first, so a
	 * reconnect uses the credentials just loaded.
	 */
	public void startIM(String n, String p)
	{
		if (rev != null && rev.getState() < 0)
		{
			rev.loginName = n;
			rev.password = p;
			rev.Begin();
		}
	}

	/**
	 * End is called only for a positive state.
	 */
	public void stopIM()
	{
		if (rev != null && rev.getState() > 0)
		{
			rev.End();
		}
	}

	/**
	 * -2 means no client object exists; the same value is returned by the binder's getState.
	 */
	public int getState()
	{
		return rev != null ? rev.getState() : -2;
	}

	/**
	 * Goes through the binder stub so the registered activity gets the current state, or nothing
	 * if no callback is registered.
	 */
	public void showState()
	{
		try
		{
			mBinder.showState();
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	public void showText(String s)
	{
		try
		{
			mBinder.showText(s);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the client's true_code, which is also the AES key used to decrypt sent text in
	 * onSend, or "" when there is no client.
	 */
	public String getCode()
	{
		return rev != null ? rev.true_code : "";
	}

	/**
	 * Asks the registered activity to exit. A RemoteException from a dead binder is only printed.
	 */
	public void Exit()
	{
		try
		{
			if (callback != null)
			{
				callback.exit();
			}
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The one activity callback. Each registerCallback call replaces it, and every use checks it
	 * for null because nothing may have registered.
	 */
	private forActivity callback;

	/**
	 * The interface handed out by onBind. The send methods are dropped silently unless the client
	 * is in state 5, and they write no database row themselves. The rows come later from
	 * SendResult.onSend and SendImageResult.onSendImage.
	 */
	private final forService.Stub mBinder = new forService.Stub()
	{

		@Override
		public void invokCallBack() throws RemoteException
		{
			if (callback != null)
			{
				callback.showText("test");
			}
		}

		// The latest caller wins; no earlier callback is kept.
		@Override
		public void registerCallback(forActivity cb) throws RemoteException
		{
			callback = cb;
		}

		@Override
		public void showState() throws RemoteException
		{
			if (callback != null)
			{
				callback.showState(getState());
			}
		}

		@Override
		public void showText(String s) throws RemoteException
		{
			if (callback != null)
			{
				callback.showText(s);
			}
		}

		@Override
		public int getState()
		{
			return rev != null ? rev.getState() : -2;
		}

		@Override
		public String getCode()
		{
			return rev != null ? rev.true_code : "";
		}

		// Passes the text to the client unchanged. The local row appears only when the send result
		// arrives.
		@Override
		public void sendMSG(long uid, String msg)
		{
			if (rev != null && rev.getState() == 5)
				rev.SendMsg(uid, msg);
		}

		@Override
		public void sendExp(long uid, String exp)
		{
			if (rev != null && rev.getState() == 5)
				rev.SendExp(uid, exp);
		}

		@Override
		public void sendLoc(long uid, String loc)
		{
			if (rev != null && rev.getState() == 5)
				rev.SendLocation(uid, loc);
		}

		@Override
		public void sendMSGToGroup(long gid, String msg)
		{
			
		}

		// Marks the rows for this mid as state 3 locally before anything else, so the local mark
		// holds even when the client is offline and the receipt to the server is skipped.
		@Override
		public void GetMsgRead(long uid, long mid)
		{
			SQLiteDatabase db = sakHelper.getWritableDatabase();
			// It takes no reference of its own and never closes the shared database.
			db.execSQL("update msg_list set msgState = 3 where mid = " + mid);
			if (rev != null && rev.getState() == 5)
				rev.SendRead(uid,mid);
		}

		// Only a flag. The actual shutdown happens when the service is later destroyed.
		@Override
		public void setLogout(boolean b) throws RemoteException
		{
			isLogout = b;
		}

		// The voice arrives as a hex string across the binder and is turned back into bytes before
		// sending.
		@Override
		public void sendVoice(long uid, String voice) throws RemoteException
		{
			byte[] v = StrWithByte.hexStrToBytes(voice);
			if (rev != null && rev.getState() == 5)
				rev.SendVoice(uid, v);
		}

		@Override
		public void sendVoiceToGroup(long gid, String voice) throws RemoteException
		{

		}

		// Both images arrive as hex strings and are converted before the state check, so the
		// conversion runs even when nothing is sent.
		@Override
		public void sendBig(long uid, String img1, String img2) throws RemoteException
		{
			byte[] imgb1 = StrWithByte.hexStrToBytes(img1);
			byte[] imgb2 = StrWithByte.hexStrToBytes(img2);
			if (rev != null && rev.getState() == 5)
				rev.SendImage(uid, imgb1, imgb2);
		}

		@Override
		public void sendBigToGroup(long gid, String img1, String img2) throws RemoteException
		{

		}

		@Override
		public void sendClick(long uid, String key) throws RemoteException
		{

		}

		@Override
		public void GetFFRead(long mid) throws RemoteException
		{
			SQLiteDatabase db = sakHelper.getWritableDatabase();
			db.execSQL("update msg_list set msgState = 3 where mid = " + mid);
			if (rev != null && rev.getState() == 5)
				rev.SendFFRead(mid);
		}

		// Returns "lat,lon,time" built from the three public fields, the same format as
		// GetLocationS.
		@Override
		public String GetLocation() throws RemoteException
		{
			return nowLat + "," + nowLon + "," + nowTime;
		}

		// Forwards the flag to the client if one exists; with no client the call has no effect.
		@Override
		public void setIsLong(boolean isLong) throws RemoteException
		{
			if (rev != null)
			{
				rev.setI_long(isLong);
			}
		}

	};

	/**
	 * Runs for each acknowledged send. It rebuilds the local row from the packet that was sent,
	 * then updates that row with the server's reply.
	 */
	class SendResult implements OnSendListener
	{
		@Override
		public void onSend(String res, SakIMUdpTempBean sent)
		{
			String mid = "";
			String msg = "发送失败";
			String time = "";
			String state = "0";
			try
			{
				// The defaults stay if parsing fails. getString throws on a missing key, which
				// skips the later fields, so a reply without "mid" leaves state "0" even when
				// success is true. For example, {"mid":"9","time":"t","success":true} gives mid
				// "9" and state "1".
				JSONObject result = new JSONObject(res);
				if (result.getString("mid") != null)
				{
					mid = result.getString("mid");
				}
				if (result.getString("time") != null)
				{
					time = result.getString("time");
				}
				if (result.getBoolean("success"))
				{
					state = "1";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			long id = 0L;
			try
			{
				// The packet data holds the target uid in bytes 0 to 7, a type byte at index 8,
				// and the payload after that. For example, a 20-byte data array gives an 11-byte
				// payload.
				SakIMBean temp = sent.turnToSakIMBean();
				byte[] uidBytes = new byte[8];
				System.arraycopy(temp.getData(), 0, uidBytes, 0, 8);
				long uidl = NumAByteArray.byteToLong(uidBytes);
				// Type 1 payloads are AES text and are decrypted with true_code. Types 3, 5 and 6
				// are plain UTF-8 and keep their type number. Type 2 is stored as voice bytes. An
				// empty payload keeps the initial failure text, and any other type byte leaves id
				// at 0.
				if (temp.getData()[8] == 1)
				{
					byte[] msgb = new byte[temp.getData().length - 9];
					System.arraycopy(temp.getData(), 9, msgb, 0, temp.getData().length - 9);
					if (msgb.length != 0)
					{
						try
						{
							// If decryption or decoding throws, the stored text becomes the
							// parse-error string instead of the message.
							msg = new String(AES.decrypt(new String(msgb, "utf-8"), rev.true_code), "utf-8");
						}
						catch (Exception e)
						{
							e.printStackTrace();
							msg = "内容解析不正确";
						}
					}
					id = SendInit(uidl, msg, 1);
				}
				else if (temp.getData()[8] == 2)
				{
					byte[] voiceb = new byte[temp.getData().length - 9];
					System.arraycopy(temp.getData(), 9, voiceb, 0, temp.getData().length - 9);
					id = SendVoiceInit(uidl, voiceb);
				}
				else if (temp.getData()[8] == 3)
				{
					byte[] msgb = new byte[temp.getData().length - 9];
					System.arraycopy(temp.getData(), 9, msgb, 0, temp.getData().length - 9);
					if (msgb.length != 0)
					{
						try
						{
							msg = new String(msgb, "utf-8");
						}
						catch (Exception e)
						{
							e.printStackTrace();
							msg = "内容解析不正确";
						}
					}
					id = SendInit(uidl, msg, 3);
				}
				else if (temp.getData()[8] == 5)
				{
					byte[] msgb = new byte[temp.getData().length - 9];
					System.arraycopy(temp.getData(), 9, msgb, 0, temp.getData().length - 9);
					if (msgb.length != 0)
					{
						try
						{
							msg = new String(msgb, "utf-8");
						}
						catch (Exception e)
						{
							e.printStackTrace();
							msg = "内容解析不正确";
						}
					}
					id = SendInit(uidl, msg, 5);
				}
				else if (temp.getData()[8] == 6)
				{
					byte[] msgb = new byte[temp.getData().length - 9];
					System.arraycopy(temp.getData(), 9, msgb, 0, temp.getData().length - 9);
					if (msgb.length != 0)
					{
						try
						{
							msg = new String(msgb, "utf-8");
						}
						catch (Exception e)
						{
							e.printStackTrace();
							msg = "内容解析不正确";
						}
					}
					id = SendInit(uidl, msg, 6);
				}
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}

			// This update always runs, even when no row was inserted above; in that case it
			// targets id 0.
			SQLiteDatabase db = sakHelper.getWritableDatabase();
			db.acquireReference();
			db.execSQL("update msg_list set mid = ?, msgState = ?, time = ? where id = ?",
					new String[]
					{ mid, state, time, id + "" });
			db.close();
			try
			{
				if (callback != null)
				{
					callback.refresh("send result");
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Stores one received message with fromType 1 and msgState 2, then makes sure the sender has a
	 * session_list row. The activity is refreshed before the sound and the notification.
	 */
	class GetMsg implements OnGetMsgListener
	{

		@Override
		public void getMsg(SakMsgBean smb)
		{
			long id = System.currentTimeMillis();
			SQLiteDatabase db = sakHelper.getReadableDatabase();
			db.acquireReference();
			String sql = "insert into msg_list(id,mid,uid,gid,msg,img,imgb,time,fromType,msgType,msgState) values(?,?,?,?,?,?,?,?,?,?,?)";
			Object[] bindArgs = new Object[]
			{ id, smb.getMid(), smb.getFrom(), 0L, smb.getText(), smb.getImg(), null, smb.getTime(),
					1, smb.getType(), 2 };
			// The insert goes through getReadableDatabase.
			db.execSQL(sql, bindArgs);
			db.close();
			insertSessionList(smb.getFrom());
			try
			{
				if (callback != null)
				{
					callback.refresh("get msg");
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			// The sound plays only when the message is not flagged by isOff. The notification is
			// shown in both cases.
			if (!smb.isOff())
				ring();
			showNotify(smb);
		}

	}

	/**
	 * Handles a batch of received messages; smbs must have at least one element, because the last
	 * one is read after the loop. Entries of type 112 or 113 update the state of earlier sent rows
	 * instead of being inserted.
	 */
	class GetMsgS implements OnGetMsgSListener
	{

		@Override
		public void getMsgS(SakMsgBean[] smbs)
		{
			long id = System.currentTimeMillis();
			SQLiteDatabase db = sakHelper.getReadableDatabase();
			db.acquireReference();
			for (int i = 0; i < smbs.length; i++)
			{
				SakMsgBean smb = smbs[i];
				// The ids count up from one timestamp, so rows in one batch do not collide with
				// each other. For example, a start of 1000 gives 1001, 1002 and so on.
				id++;
				if (smb.getType() == 112)
				{
					SendStateResult(smb.getMid(), 2);
				}
				else if (smb.getType() == 113)
				{
					SendStateResult(smb.getMid(), 3);
				}
				else
				{
					String sql = "insert into msg_list(id,mid,uid,gid,msg,img,imgb,time,fromType,msgType,msgState) values(?,?,?,?,?,?,?,?,?,?,?)";
					Object[] bindArgs = new Object[]
					{ id, smb.getMid(), smb.getFrom(), 0L, smb.getText(), smb.getImg(), null,
							smb.getTime(), 1, smb.getType(), 2 };
					db.execSQL(sql, bindArgs);
					insertSessionList(smb.getFrom());
				}
			}
			db.close();
			// A second call for the last sender. insertSessionList only inserts when no row
			// exists, so this adds nothing if the loop already created it.
			insertSessionList(smbs[smbs.length - 1].getFrom());
			try
			{
				if (callback != null)
				{
					callback.refresh("get msgs");
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			// Unlike GetMsg, a batch always rings and notifies, using the last entry for the
			// notification.
			ring();
			showNotify(smbs[smbs.length - 1]);
		}

	}
	
	/**
	 * Works like GetMsg except that msgType is always stored as 7, whatever type the bean carries.
	 */
	class GetFF implements OnGetFFListener
	{

		@Override
		public void getFF(SakMsgBean smb)
		{
			long id = System.currentTimeMillis();
			SQLiteDatabase db = sakHelper.getReadableDatabase();
			db.acquireReference();
			String sql = "insert into msg_list(id,mid,uid,gid,msg,img,imgb,time,fromType,msgType,msgState) values(?,?,?,?,?,?,?,?,?,?,?)";
			Object[] bindArgs = new Object[]
			{ id, smb.getMid(), smb.getFrom(), 0L, smb.getText(), smb.getImg(), null, smb.getTime(),
					1, 7, 2 };
			db.execSQL(sql, bindArgs);
			db.close();
			insertSessionList(smb.getFrom());
			try
			{
				if (callback != null)
				{
					callback.refresh("get msg");
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			if (!smb.isOff())
				ring();
			showNotify(smb);
		}

	}

	/**
	 * The batch form of GetFF. It has the same 112 and 113 handling, incrementing ids and
	 * non-empty requirement as GetMsgS, and every inserted row gets msgType 7.
	 */
	class GetFFS implements OnGetFFSListener
	{

		@Override
		public void getFFS(SakMsgBean[] smbs)
		{
			long id = System.currentTimeMillis();
			SQLiteDatabase db = sakHelper.getReadableDatabase();
			db.acquireReference();
			for (int i = 0; i < smbs.length; i++)
			{
				SakMsgBean smb = smbs[i];
				id++;
				if (smb.getType() == 112)
				{
					SendStateResult(smb.getMid(), 2);
				}
				else if (smb.getType() == 113)
				{
					SendStateResult(smb.getMid(), 3);
				}
				else
				{
					String sql = "insert into msg_list(id,mid,uid,gid,msg,img,imgb,time,fromType,msgType,msgState) values(?,?,?,?,?,?,?,?,?,?,?)";
					Object[] bindArgs = new Object[]
					{ id, smb.getMid(), smb.getFrom(), 0L, smb.getText(), smb.getImg(), null,
							smb.getTime(), 1, 7, 2 };
					db.execSQL(sql, bindArgs);
					insertSessionList(smb.getFrom());
				}
			}
			db.close();
			insertSessionList(smbs[smbs.length - 1].getFrom());
			try
			{
				if (callback != null)
				{
					callback.refresh("get msgs");
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			ring();
			showNotify(smbs[smbs.length - 1]);
		}
		
	}

	/**
	 * Only types 112 and 113 change anything, setting state 2 or 3 through SendStateResult; other
	 * types are ignored.
	 */
	class GetMsgState implements OnGetMsgStateListener
	{

		@Override
		public void getMsgState(SakMsgBean smb)
		{
			if (smb.getType() == 112)
			{
				SendStateResult(smb.getMid(), 2);
			}
			else if (smb.getType() == 113)
			{
				SendStateResult(smb.getMid(), 3);
			}
		}

	}

	/**
	 * Ignores both state values and pushes the client's current state to the activity.
	 */
	class StateChange implements OnStateChangeListener
	{
		@Override
		public void stateChange(int os, int ns)
		{
			showState();
		}
	}

	/**
	 * Inserts a session_list row for uid only when the query finds none, so this method adds at
	 * most one row per uid.
	 */
	public void insertSessionList(long uid)
	{
		SQLiteDatabase db = sakHelper.getWritableDatabase();
		db.acquireReference();
		Cursor cursor = db.rawQuery("select * from session_list where uid = ?", new String[]
		{ uid + "" });
		if (cursor.getCount() == 0)
		{
			String sql = "insert into session_list(uid) values(?)";
			Object[] bindArgs = new Object[]
			{ uid };
			db.execSQL(sql, bindArgs);
		}
		cursor.close();
		db.close();
	}

	/**
	 * Fetches a contact's profile over HTTP on the calling thread, using the saved login name and
	 * password. A false success, a null or malformed reply, or any parse error all give a bean
	 * with the placeholder name, empty images and type 0.
	 */
	public ListBean getListBeanFromUidByHttp(long uid)
	{
		ListBean listBean = new ListBean();
		ArrayList<String[]> query = new ArrayList<String[]>();
		LoginBean lb = queryLast();
		query.add(new String[]
		{ "loginName", lb.getLoginName() });
		query.add(new String[]
		{ "password", lb.getPassword() });
		query.add(new String[]
		{ "target", uid + "" });
		HttpTool ht = new HttpTool();
		// The query pairs are loginName, password and target, sent by POST to the FriendDes path
		// on SakConfig.DHADDRESS.
		String res = ht.executePost("http://" + SakConfig.DHADDRESS + "/NMGClient/FriendDes", query);
		String fuid = uid + "";
		try
		{
			JSONObject result = new JSONObject(res);
			if (result.getBoolean("success"))
			{
				long targetUid = Long.parseLong(fuid);
				String imgUrl = result.getString("imgUrl");
				String backImg = result.getString("backImg");
				String nickName = result.getString("nickName");

				// The type comes from the uid's last decimal digit: 1 gives 0, 3 gives 1, 0 gives
				// 2, and any other digit stays 0. For example, 1234563 ends in 3, so the type is
				// 1. A negative uid gives a negative remainder and falls to 0.
				int lastDigit = (int) (targetUid % 10);
				int type = 0;
				if (lastDigit == 1)
				{
					type = 0;
				}
				else if (lastDigit == 3)
				{
					type = 1;
				}
				else if (lastDigit == 0)
				{
					type = 2;
				}

				listBean.setUid(targetUid);
				listBean.setUserName(nickName);
				listBean.setSign("");
				listBean.setMenu("");
				listBean.setImg(imgUrl);
				listBean.setImgb(backImg);
				listBean.setType(type);
				listBean.setRemark("");
			}
			else
			{
				listBean.setUid(Long.parseLong(fuid));
				listBean.setUserName("未知目标");
				listBean.setSign("");
				listBean.setMenu("");
				listBean.setImg("");
				listBean.setImgb("");
				listBean.setType(0);
				listBean.setRemark("");
			}
		}
		catch (Exception e)
		{
			// The same fallback as the unsuccessful branch. Long.parseLong cannot fail here
			// because fuid was built from a long.
			e.printStackTrace();
			listBean.setUid(Long.parseLong(fuid));
			listBean.setUserName("未知目标");
			listBean.setSign("");
			listBean.setMenu("");
			listBean.setImg("");
			listBean.setImgb("");
			listBean.setType(0);
			listBean.setRemark("");
		}
		return listBean;
	}

	/**
	 * Always goes over the network; there is no local lookup on this path.
	 */
	public ListBean getListBeanFromUid(long uid)
	{
		ListBean listBean = getListBeanFromUidByHttp(uid);
		System.out.println("by net");

		return listBean;
	}

	/**
	 * Reads the first login_info row by column position 0 to 14, so the table's column order must
	 * match these indexes. With an empty table the bean is returned as built, with no setter
	 * called.
	 */
	public LoginBean queryLast()
	{
		LoginBean lb = new LoginBean();
		SQLiteDatabase db = sakHelper.getReadableDatabase();
		db.acquireReference();
		Cursor cursor = db.rawQuery("select * from login_info", null);
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			lb.setSuccess(true);
			lb.setMsg("");
			lb.setUid(cursor.getLong(0));
			lb.setLoginName(cursor.getString(1));
			lb.setPassword(cursor.getString(2));
			lb.setUserName(cursor.getString(3));
			lb.setSign(cursor.getString(4));
			lb.setMenu(cursor.getString(5));
			lb.setImg(cursor.getLong(6));
			lb.setImgb(cursor.getLong(7));
			lb.setAreaId(cursor.getLong(8));
			lb.setAreaName(cursor.getString(9));
			lb.setAreaImg(cursor.getLong(10));
			lb.setState(cursor.getInt(11));
			lb.setKey(cursor.getString(12));
			lb.setCity(cursor.getString(13));
			lb.setCityValue(cursor.getString(14));
		}
		cursor.close();
		db.close();
		return lb;
	}

	/**
	 * Plays the notification sound once, but only when the notification stream volume is not zero.
	 * The player releases itself on completion, or at once when muted. The returned player may
	 * already be released, and it is null on an exception.
	 */
	private MediaPlayer ring()
	{
		MediaPlayer player;
		try
		{
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); // alert
																							// 为提示音
			player = new MediaPlayer();
			player.setDataSource(this, alert);
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0)
			{
				player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				player.setLooping(false);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						mp.release();
					}
				});
				player.prepare();
				player.start();
			}
			else
				player.release();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			player = null;
		}
		return player;

	}

	/**
	 * Builds a per-sender notification that opens ImActivity with the login and target beans. The
	 * text is a fixed summary chosen by message type, or the message text for any other type. Each
	 * call runs queryLast and an HTTP profile lookup first.
	 */
	public void showNotify(SakMsgBean smb)
	{
		String m = smb.getText();
		byte mt = smb.getType();
		if (mt == 1)
		{
			m = "一条消息";
		}
		else if (mt == 2)
		{
			m = "一段语音";
		}
		else if (mt == 3)
		{
			m = "一个表情";
		}
		else if (mt == 4)
		{
			m = "一个图片";
		}
		else if (mt == 5)
		{
			m = "一个位置";
		}
		else if (mt == 6)
		{
			m = "图文消息";
		}
		else if (mt == 7)
		{
			m = "图文消息";
		}
		else if (mt == 112)
		{
			m = "有消息送达";
		}
		else if (mt == 113)
		{
			m = "有消息被读取";
		}

		long uid = smb.getFrom();

		LoginBean lb = queryLast();
		ListBean tar = getListBeanFromUid(uid);

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification n = new Notification(SakConfig.NOTICE_ICON, "新的消息", System.currentTimeMillis());
		Bundle bundle = new Bundle();
		bundle.putSerializable("login", lb);
		bundle.putSerializable("tar", tar);
		Intent im = new Intent(this, ImActivity.class);
		im.putExtras(bundle);
		im.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The notification id and PendingIntent request code both come from the sender uid modulo
		// 10000. For example, 1234567 gives 4567, so later messages from that sender replace the
		// earlier notification, and FLAG_UPDATE_CURRENT refreshes its extras.
		int intid = (int) (tar.getUid() % 10000);
		PendingIntent ci = PendingIntent.getActivity(this, intid, im, PendingIntent.FLAG_UPDATE_CURRENT);

		// The remark set by getListBeanFromUidByHttp is always "", so the title shown is the
		// nickname or the placeholder name.
		n.setLatestEventInfo(this, tar.getRemark().isEmpty() ? tar.getUserName() : tar.getRemark(), m, ci);

		n.flags = Notification.FLAG_AUTO_CANCEL;

		nm.notify(intid, n);
		// While the keyguard restricts input, MainNotifiActivity is also started with the same
		// bundle, on top of the status bar notification.
		if (((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode())
		{
			Intent ni = new Intent(this, MainNotifiActivity.class);
			ni.putExtras(bundle);
			ni.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(ni);
		}
	}

	/**
	 * The service-side twin of the binder's GetLocation, in the same "lat,lon,time" format.
	 */
	public String GetLocationS()
	{
		return nowLat + "," + nowLon + "," + nowTime;
	}

	/**
	 * Used as the notification id for showNotify(String); it increases on each call, so those
	 * notifications never replace each other.
	 */
	int index = 1;

	/**
	 * Rings and posts a fixed-title notification with no PendingIntent, so tapping it opens
	 * nothing.
	 */
	public void showNotify(String s)
	{
		ring();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.ic_launcher, "notify", System.currentTimeMillis());

		n.setLatestEventInfo(this, "tester", s, null);

		n.flags = Notification.FLAG_AUTO_CANCEL;

		nm.notify(index, n);

		index++;
	}

	public void selfShow(String s)
	{
		showNotify(s);
	}

	/**
	 * Whenever a notice arrives, the registered activity is told to exit, whatever the values are.
	 * When the array is not null, its first two entries are only logged, so it must then hold at
	 * least two elements.
	 */
	class GetNotice implements OnGetNoticeListener
	{

		@Override
		public void getNotice(int[] notice)
		{
			try
			{
				if (notice != null)
				{
					Log(notice[0] + "");
					Log(notice[1] + "");
				}
				if (callback != null)
				{
					callback.exit();
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

	}

	/**
	 * Runs when an image upload finishes. It creates the local image row only now, then rewrites
	 * that row's text, type and state according to the server reply.
	 */
	class SendImageResult implements OnSendImageListener
	{

		@Override
		public void onSendImage(String res, long uid, byte[] small, byte[] big)
		{
			String mid = "";
			String time = "";
			String state = "0";
			try
			{
				JSONObject result = new JSONObject(res);
				if (result.getString("mid") != null)
				{
					mid = result.getString("mid");
				}
				if (result.getString("time") != null)
				{
					time = result.getString("time");
				}
				if (result.getBoolean("success"))
				{
					state = "1";
				}
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}

			// The row is inserted with the placeholder text and msgType 1 first, so the update
			// below has an id to target.
			long id = SendBigInit(uid, small, big);

			SQLiteDatabase db = sakHelper.getWritableDatabase();
			db.acquireReference();
			// On success, the row gets the server mid, msgType 4 and state 2. On failure, the row
			// keeps msgType 1 and is set to state 0 with the failure text.
			if (state.equals("1"))
			{
				db.execSQL("update msg_list set mid = ?, msg = '发送图片成功', msgType = 4, msgState = 2, time = ? where id = ?",
						new Object[]
						{ mid, time, id });
			}
			else
			{
				db.execSQL("update msg_list set msg = '发送图片失败', msgState = 0, time = ? where id = ?",
						new Object[]
						{ time, id });
			}
			db.close();
			try
			{
				if (callback != null)
				{
					callback.refresh("big big result");
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

	}
	
	@Override
	public void run()
	{

	}

}

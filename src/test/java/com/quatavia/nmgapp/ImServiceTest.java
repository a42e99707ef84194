/*
 * Tests IMService under Robolectric against the Backend server. Each test saves logins through
 * Backend, starts the service with ImChatTest.service or its own ServiceController, and drives
 * other users with ImChatTest.Phone clients. It then checks the local msg_list, session_list and
 * login_info tables through ImChatTest.q, along with what the Robolectric shadows recorded:
 * alarms, wake locks, notifications, toasts, and started activities and services. Work in the
 * service happens on its own connections, so most checks poll with Idle.untilMain and give up
 * after 5000 ms.
 */
package com.quatavia.nmgapp;

import static com.quatavia.nmgapp.ImChatTest.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;

import com.limit.sak.LimitIMRev;
import com.limit.util.SakConfig;
import com.quatavia.nmgapp.ImChatTest.Phone;
import com.quatavia.nmgapp.aidl.forService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** IMService: connection, heartbeat, what it stores and shows, being replaced, restart; boot and the locked screen. */
@RunWith(RobolectricTestRunner.class)
public class ImServiceTest {
	/**
	 * The Robolectric application: its shadow records the services and activities the code starts,
	 * and it hands out the system managers the tests inspect.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Ends the clients ImChatTest keeps in its running list, so one test's connections cannot
	 * deliver messages into the next; the boot test adds its own service's receiver to that list
	 * for this reason.
	 */
	@After
	public void endClients() {
		ImChatTest.endAll();
	}

	/**
	 * Two messages from one user must each play a sound, give one stored row each, one session and
	 * a single notification; the heartbeat alarm must also bring back a pong.
	 */
	@Test
	public void serviceConnectsBeatsStoresRingsAndNotifies() throws Exception {
		String other = Backend.newUser("小赵");
		long ouid = Backend.savedLogin(other, "pass1234").getUid();
		LoginBean lb = Backend.savedLogin(Backend.newUser("小钱"), "pass1234");
		List<MediaPlayer> players = new CopyOnWriteArrayList<>();
		// The shadow MediaPlayer only plays data sources registered in advance, so the default
		// notification sound is registered with a 60000 ms length and no preparation delay, which
		// keeps the second player still playing when it is checked.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		// Every MediaPlayer the code creates is collected, so the list length counts sounds: two
		// messages should give exactly two players.
		ShadowMediaPlayer.setCreateListener((p, sp) -> players.add(p));
		IMService s = ImChatTest.service();

		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The first alarm scheduled after the service starts must repeat every 116000 ms.
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		assertEquals(116000L, alarm.getIntervalMs());
		// The pong count is read before the alarm fires, so the wait below only passes if firing
		// the alarm caused a new pong.
		long pongs = pongs(s.rev);
		am.fireAlarm(alarm);
		assertTrue(Idle.untilMain(() -> pongs(s.rev) > pongs, 5000));
		// The heartbeat must hold the most recent wake lock while it runs.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		Phone p = new Phone(other).on();
		p.rev.SendMsg(lb.getUid(), "在吗");
		p.rev.SendMsg(lb.getUid(), "明天见");
		assertTrue(Idle.untilMain(() -> players.size() == 2, 5000));
		// The newer message must be stored as msgType 1 with fromType 1.
		assertEquals("1", q("select msgType from msg_list where uid = ? and fromType = 1 and msg = ?", ouid, "明天见"));
		// group_concat over session_list yields just the sender's uid, so the two messages share
		// one session row.
		assertEquals(ouid + "", q("select group_concat(uid) from session_list"));
		List<Notification> ns = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		// Both messages end up in one notification, titled with the sender's name.
		assertEquals(1, ns.size());
		assertEquals("小赵", shadowOf(ns.get(0)).getContentTitle().toString());
		assertEquals("一条消息", shadowOf(ns.get(0)).getContentText().toString());
		assertTrue(players.get(1).isPlaying());
	}

	/**
	 * Messages, and a news item published while the service is stopped, must arrive at the next
	 * startIM as stored rows and sessions; the sender must get back one state packet of type 112
	 * for each message.
	 */
	@Test
	public void offlineMessagesAndNewsArriveAtNextLogin() throws Exception {
		String other = Backend.newUser("小孙");
		long ouid = Backend.savedLogin(other, "pass1234").getUid();
		String third = Backend.newUser("小刘");
		long tuid = Backend.savedLogin(third, "pass1234").getUid();
		LoginBean lb = Backend.savedLogin(Backend.newUser("小李"), "pass1234");
		IMService s = ImChatTest.service();
		// The service's own message must reach msgState 1 before stopIM, so it is already sent
		// when the connection closes.
		s.rev.SendMsg(ouid, "早"); // its 112 waits in the batch, ahead of the messages
		assertTrue(Idle.untilMain(() -> "1".equals(q("select msgState from msg_list where msg = ?", "早")), 5000));
		s.stopIM();
		// The condition never holds and the result is ignored; the call is there only to let 200
		// ms pass after stopIM.
		Idle.untilMain(() -> false, 200);
		Phone p = new Phone(other).on();
		p.rev.SendMsg(lb.getUid(), "第一条");
		p.rev.SendMsg(lb.getUid(), "第二条");
		new Phone(third).on().rev.SendMsg(lb.getUid(), "第三条");
		// A news item is published through the backend while this user is offline; after
		// reconnecting it is read back as the only msgType 7 row.
		Backend.post("/stub/PublishFF", "tit", "招聘会", "img", "5001", "text", "周六", "url", "http://127.0.0.1:18083/job");
		s.startIM();
		assertTrue(Idle.untilMain(() -> q("select count(*) from msg_list where msgType = 7") .equals("1"), 5000));
		// Of the offline messages, two come from the first sender; the third comes from a
		// different user.
		assertEquals("2", q("select count(*) from msg_list where uid = ? and msgType = 1 and msg like '第%条'", ouid));
		// The news row is stored under uid 10000, and its msg holds the published fields as JSON.
		assertTrue(q("select msg from msg_list where uid = 10000 and msgType = 7").contains("\"tit\":\"招聘会\""));
		// Three session rows result: one per sender, plus uid 10000 for the news.
		assertEquals("3", q("select count(*) from session_list where uid in (?, ?, 10000)", ouid, tuid));
		assertTrue(Idle.untilMain(() -> p.states.size() == 2, 5000));
		assertEquals(112, p.states.get(0).getType());
		assertEquals(112, p.states.get(1).getType());
	}

	/**
	 * A second login of the same account must close the open chat, show a toast, mark login_info
	 * state 0, open LoginActivity and stop the service; afterwards, destroying the service must
	 * start nothing.
	 */
	@Test
	public void loginElsewhereLogsOutAndServiceStaysStopped() throws Exception {
		String me = Backend.newUser("小周");
		LoginBean lb = Backend.savedLogin(me, "pass1234");
		// The service is built here rather than through ImChatTest, so the test holds the
		// controller it needs for the later destroy.
		ServiceController<IMService> sc = Robolectric.buildService(IMService.class).create().startCommand(0, 1);
		// Makes bindService from the app reach this exact service instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, IMService.class),
				sc.get().onBind(null));
		// The test waits for state 5 before it opens the chat screen.
		assertTrue(Idle.untilMain(() -> sc.get().getState() == 5, 5000));
		ImActivity a = ImChatTest.chat(lb, ImChatTest.tar(10011, "小红"));
		// Logging in as the same user from another client is what triggers the forced logout.
		new Phone(me).on();
		assertTrue(Idle.untilMain(() -> a.isFinishing(), 5000));
		assertEquals("账号已在别处登录", ShadowToast.getTextOfLatestToast());
		assertEquals("0", q("select state from login_info"));
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(IMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Started services are cleared first, so a null after destroy shows that onDestroy
		// restarted nothing once login_info state is 0.
		shadowOf(app).clearStartedServices();
		sc.destroy();
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Unlike after a forced logout, destroying the service while the saved login is still active
	 * must start IMService again.
	 */
	@Test
	public void serviceDestroyedWithoutLogoutStartsAgain() throws Exception {
		Backend.savedLogin(Backend.newUser("小吴"), "pass1234");
		ServiceController<IMService> sc = Robolectric.buildService(IMService.class).create().startCommand(0, 1);
		assertTrue(Idle.untilMain(() -> sc.get().getState() == 5, 5000));
		shadowOf(app).clearStartedServices();
		sc.destroy();
		assertEquals(IMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Each binder call must arrive at the other user with its own message type, and all three must
	 * be stored with msgState 2.
	 */
	@Test
	public void binderSendsVoiceImageAndExpressionWithTheirTypes() throws Exception {
		String other = Backend.newUser("小郑");
		long ouid = Backend.savedLogin(other, "pass1234").getUid();
		Backend.savedLogin(Backend.newUser("小冯"), "pass1234");
		forService fs = forService.Stub.asInterface(ImChatTest.service().onBind(null));
		Phone p = new Phone(other).on();
		// The voice payload is a hex string that arrives as bytes: "0a0b0c" becomes 10, 11, 12, as
		// checked below.
		fs.sendVoice(ouid, "0a0b0c");
		// For sendBig, the receiver's getImg holds the first argument decoded, so "0102" becomes
		// [1, 2].
		fs.sendBig(ouid, "0102", "030405");
		fs.sendExp(ouid, "[微笑]");
		assertTrue(Idle.untilMain(() -> p.got.size() == 3, 5000));
		assertEquals(2, p.got.get(0).getType());
		assertEquals("[10, 11, 12]", java.util.Arrays.toString(p.got.get(0).getImg()));
		assertEquals(4, p.got.get(1).getType());
		assertEquals("[1, 2]", java.util.Arrays.toString(p.got.get(1).getImg()));
		assertEquals(3, p.got.get(2).getType());
		assertEquals("[微笑]", p.got.get(2).getText());
		assertTrue(Idle.untilMain(() -> "3".equals(q("select count(*) from msg_list where uid = ? and msgState = 2", ouid)), 5000));
		// The image row is stored with a fixed text instead of its bytes.
		assertEquals("发送图片成功", q("select msg from msg_list where msgType = 4"));
	}

	/**
	 * A boot broadcast must start IMService when a saved login exists, and a service built from
	 * that intent must connect as the saved user.
	 */
	@Test
	public void bootStartsServiceWithSavedLogin() throws Exception {
		LoginBean lb = Backend.savedLogin(Backend.newUser("小陈"), "pass1234");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Lets the broadcast receiver run on the main looper before the started services are read.
		Idle.untilMain(() -> false, 0);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(IMService.class.getName(), started.getComponent().getClassName());
		IMService s = Robolectric.buildService(IMService.class, started).create().startCommand(0, 1).get();
		assertTrue(Idle.untilMain(() -> s.getState() == 5, 5000));
		// Added to ImChatTest's running list so endClients ends this receiver too.
		ImChatTest.running.add(s.rev);
		assertEquals(lb.getLoginName(), s.rev.loginName);
	}

	/**
	 * While the keyguard restricts input, an incoming message must open MainNotifiActivity. Its
	 * first button opens MainActivity; destroying it releases the wake lock and re-enables the
	 * keyguard, and its second button just finishes it.
	 */
	@Test
	public void messageOnLockedScreenOpensPrompt() throws Exception {
		String other = Backend.newUser("小蒋");
		Backend.savedLogin(other, "pass1234");
		LoginBean lb = Backend.savedLogin(Backend.newUser("小沈"), "pass1234");
		KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		// Restricted input mode makes KeyguardManager report a locked screen.
		shadowOf(km).setinRestrictedInputMode(true);
		ImChatTest.service();
		new Phone(other).on().rev.SendMsg(lb.getUid(), "睡了吗");
		assertTrue(Idle.untilMain(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(MainNotifiActivity.class.getName(), prompt.getComponent().getClassName());
		// The prompt is built from the exact intent the service started, so it receives the same
		// extras.
		ActivityController<MainNotifiActivity> nc = Robolectric.buildActivity(MainNotifiActivity.class, prompt).setup();
		MainNotifiActivity n = nc.get();
		assertEquals("小蒋", n.tv1.getText().toString());
		n.bt1.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
		assertTrue(n.isFinishing());
		// The wake lock release and keyguard re-enable are checked only after the full pause, stop
		// and destroy sequence.
		nc.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(km.newKeyguardLock("t")).isEnabled());
		// A second prompt from the same intent checks the other button on its own.
		MainNotifiActivity n2 = Robolectric.buildActivity(MainNotifiActivity.class, prompt).setup().get();
		n2.bt2.performClick();
		assertTrue(n2.isFinishing());
	}

	/**
	 * With login_info state 0 the service creates no receiver; with state 1 but a wrong password
	 * it starts, and the chat screen must show the not-connected text.
	 */
	@Test
	public void serviceWithoutValidSavedLoginDoesNotConnect() throws Exception {
		LoginBean lb = Backend.savedLogin(Backend.newUser("小杨"), "pass1234");
		android.database.sqlite.SQLiteDatabase db = new SakSQLiteHelper(app, SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION).getWritableDatabase();
		db.execSQL("update login_info set state = 0");
		IMService loggedOut = Robolectric.buildService(IMService.class).create().startCommand(0, 1).get();
		assertNull(loggedOut.rev);
		db.execSQL("update login_info set state = 1, password = 'wrong'");
		// The helper's database is closed before the service is started again with the changed
		// row.
		db.close();
		ImChatTest.service(-2);
		ImActivity a = ImChatTest.chat(lb, ImChatTest.tar(10011, "小红"));
		assertTrue(Idle.untilMain(() -> Screen.texts(a).contains("未连接"), 5000));
	}

	/**
	 * Reads LimitIMRev's private pongs counter by reflection; any reflection failure becomes an
	 * AssertionError so the calling test fails.
	 */
	static long pongs(LimitIMRev rev) {
		try {
			java.lang.reflect.Field f = LimitIMRev.class.getDeclaredField("pongs");
			f.setAccessible(true);
			return f.getLong(rev);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}

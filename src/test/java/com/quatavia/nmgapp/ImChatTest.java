/*
 * Drives the chat, main and history screens and the map picker against the StubServers with two IM
 * clients: IMService as the app runs it, and a Phone logged in as the other user. Each test
 * registers fresh accounts, saves a login and starts the service, then acts on one side and waits
 * on the other; q reads the app's database to check what was stored. Every client started goes
 * into running so that the @After method ends it, and no connection reaches the next test.
 */
package com.quatavia.nmgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;
import com.limit.sak.LimitIMRev;
import com.limit.sak.listener.OnGetMsgListener;
import com.limit.sak.listener.OnGetMsgSListener;
import com.limit.sak.listener.OnGetMsgStateListener;
import com.limit.sak.socket.SakMsgBean;
import com.limit.util.SakConfig;

import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowActivity;

/** The chat screen, the news history and the location picker, with IMService and a partner's phone. */
@RunWith(RobolectricTestRunner.class)
public class ImChatTest {
	/** clients started by a test, ended after it so that no connection outlives its test's app */
	static final List<LimitIMRev> running = new CopyOnWriteArrayList<>();

	@After
	public void endClients() {
		// Runs even when a test fails, so a failed wait does not leave a client connected.
		endAll();
	}

	static void endAll() {
		// The list is copy-on-write, so ending clients is not disturbed by additions from other
		// threads; clearing it afterwards leaves it empty for the next test.
		for (LimitIMRev r : running) r.End();
		running.clear();
	}

	/** The other phone: a client of the app's own IM library, logged in as another user. */
	static class Phone {
		/**
		 * A client of the app's own IM library on the app's configured server, logged in with the
		 * prefixed name and the shared test password. Its listeners collect single messages,
		 * batches and state notices in thread-safe lists.
		 */
		final LimitIMRev rev;
		final List<SakMsgBean> got = new CopyOnWriteArrayList<>();
		final List<SakMsgBean> states = new CopyOnWriteArrayList<>();

		Phone(String name) {
			rev = new LimitIMRev(SakConfig.SERVER_IP, SakConfig.SERVER_PORT + "", SakConfig.FRONT + name, "pass1234", "phone2");
			rev.setOnGetMsgListener(new OnGetMsgListener() {
				public void getMsg(SakMsgBean m) {
					got.add(m);
				}
			});
			rev.setOnGetMsgSListener(new OnGetMsgSListener() {
				public void getMsgS(SakMsgBean[] ms) {
					got.addAll(java.util.Arrays.asList(ms));
				}
			});
			rev.setOnGetMsgStateListener(new OnGetMsgStateListener() {
				public void getMsgState(SakMsgBean m) {
					states.add(m);
				}
			});
		}

		Phone on() throws Exception {
			// Registered before Begin so that the client is ended even if the wait below fails;
			// the wait expects client state 5 within 5000.
			running.add(rev);
			rev.Begin();
			assertTrue(Idle.untilMain(() -> rev.getState() == 5, 5000));
			return this;
		}

		boolean hasState(long mid, int type) {
			// True when a state notice for the message id has the given type.
			for (SakMsgBean m : states)
				if (m.getMid() == mid && m.getType() == type) return true;
			return false;
		}
	}

	/** IMService as the app runs it after login, bound for the screens, once connected. */
	static IMService service() throws Exception {
		// State 5 is the same value Phone.on waits for.
		return service(5);
	}

	/** IMService started and bound, once its client reaches the given state. */
	static IMService service(int state) throws Exception {
		// startCommand runs the service as if it were started; the binder is then registered with
		// the shadow application, so every bindService from a screen reaches this instance.
		IMService s = Robolectric.buildService(IMService.class).create().startCommand(0, 1).get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), IMService.class), s.onBind(null));
		// Added before waiting so the client is ended even if the state is never reached.
		running.add(s.rev);
		assertTrue(Idle.untilMain(() -> s.getState() == state, 5000));
		return s;
	}

	static ListBean tar(long uid, String name) {
		ListBean t = new ListBean();
		t.setUid(uid);
		t.setUserName(name);
		t.setSign("");
		t.setMenu("");
		t.setImg("");
		t.setImgb("");
		// Ids divisible by 10 get type 2 and others get 0; for example, 10000 gives 2, which the
		// profile test expects to open PublicActivity.
		t.setType(uid % 10 == 0 ? 2 : 0);
		t.setRemark("");
		return t;
	}

	static ImActivity chat(LoginBean lb, ListBean tar) {
		return chatScreen(lb, tar).get();
	}

	static ActivityController<ImActivity> chatScreen(LoginBean lb, ListBean tar) {
		Intent im = new Intent(RuntimeEnvironment.getApplication(), ImActivity.class);
		im.putExtra("login", lb);
		im.putExtra("tar", tar);
		// setup runs the activity up to resume; the controller is returned so a test can later
		// pause, stop and destroy the activity.
		return Robolectric.buildActivity(ImActivity.class, im).setup();
	}

	static String q(String sql, Object... args) {
		String[] a = new String[args.length];
		// The arguments become strings for rawQuery's selection arguments.
		for (int i = 0; i < a.length; i++) a[i] = String.valueOf(args[i]);
		SQLiteDatabase db = new SakSQLiteHelper(RuntimeEnvironment.getApplication(), SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION).getReadableDatabase();
		Cursor c = db.rawQuery(sql, a);
		// Only the first column of the first row is read; null means no row matched.
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return r;
	}

	@Test
	public void chatSendsShowsStatesAndReceives() throws Exception {
		String other = Backend.newUser("小李");
		long ouid = Backend.savedLogin(other, "pass1234").getUid();
		String me = Backend.newUser("小王");
		LoginBean lb = Backend.savedLogin(me, "pass1234");
		IMService s = service();
		// The target name is left empty, so the title must be filled in by the screen itself.
		ActivityController<ImActivity> c = chatScreen(lb, tar(ouid, ""));
		ImActivity a = c.get();
		TextView title = (TextView) a.findViewById(R.id.im_title);
		assertTrue(Idle.untilMain(() -> title.getText().toString().equals("小李"), 5000));

		a.et1.setText("你好");
		a.findViewById(R.id.im_send).performClick();
		// The sent label appears while the other user is offline; the delivered label appears only
		// after the Phone connects below.
		assertTrue(Idle.untilMain(() -> Screen.texts(a).contains("已发送"), 5000));
		assertTrue(Screen.texts(a).contains("你好"));

		Phone p = new Phone(other).on();
		assertTrue(Idle.untilMain(() -> Screen.texts(a).contains("已送达"), 5000));
		// The Phone must receive the text sent while it was offline as its first message.
		assertEquals("你好", p.got.get(0).getText());
		// A read notice for that message id must change the label on the chat screen.
		p.rev.SendRead(lb.getUid(), p.got.get(0).getMid());
		assertTrue(Idle.untilMain(() -> Screen.texts(a).contains("已读"), 5000));

		p.rev.SendMsg(lb.getUid(), "在吗");
		assertTrue(Idle.untilMain(() -> Screen.texts(a).contains("在吗"), 5000));
		// The incoming message is looked up by its text to get its id. That id must come back to
		// the Phone as a state notice of type 113, and the row must be left with msgState 3.
		String mid = q("select mid from msg_list where msg = ?", "在吗");
		assertTrue(Idle.untilMain(() -> p.hasState(Long.parseLong(mid), 113), 5000));
		assertEquals("3", q("select msgState from msg_list where mid = ?", mid));

		// After back, the chat is driven through pause, stop and destroy; a message sent after
		// that must still be stored by the service.
		a.findViewById(R.id.im_back).performClick();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		p.rev.SendMsg(lb.getUid(), "走了");
		assertTrue(Idle.untilMain(() -> q("select mid from msg_list where msg = ?", "走了") != null, 5000));
		// A second client logs in as this user, after which the service state must drop below
		// zero.
		new Phone(me).on();
		assertTrue(Idle.untilMain(() -> s.getState() < 0, 5000));
		Idle.untilMain(() -> false, 300); // what the service posted to the closed chat has run
	}

	/** The last message of each conversation on the main page, as shown. */
	static List<String> talks(MainActivity m) {
		// Builds each row's view from the adapter and reads its message text; an adapter that is
		// not yet set gives an empty list.
		List<String> out = new ArrayList<>();
		for (int i = 0; m.slv1.getAdapter() != null && i < m.slv1.getAdapter().getCount(); i++)
			out.add(MainTest.text(m.slv1.getAdapter().getView(i, null, m.slv1), R.id.item_msg));
		return out;
	}

	@Test
	public void mainPageFollowsTheServiceAfterAChatClosesAndEachNotificationOpensItsSender() throws Exception {
		String other = Backend.newUser("小曹");
		long ouid = Backend.savedLogin(other, "pass1234").getUid();
		String me = Backend.newUser("小彭");
		LoginBean lb = Backend.savedLogin(me, "pass1234");
		// The message and the published item are sent before IMService is started, so both wait on
		// the server until its client connects.
		Phone p = new Phone(other).on();
		p.rev.SendMsg(lb.getUid(), "第一条");
		Backend.post("/stub/PublishFF", "tit", "招聘会", "img", "5001", "text", "周六", "url", "http://127.0.0.1:18083/job");
		// The service is created and bound but not started, so the main page connects to it while
		// its list stays empty.
		ServiceController<IMService> sc = Robolectric.buildService(IMService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), IMService.class), sc.get().onBind(null));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("login", lb)).setup();
		MainActivity m = main.get();
		assertTrue(Idle.untilMain(() -> m.slv1.getAdapter() != null && m.link.fs != null, 5000));
		assertEquals(0, m.slv1.getAdapter().getCount());

		// Starting the service now must bring both conversations onto the main page and post one
		// notification for each.
		sc.startCommand(0, 1);
		running.add(sc.get().rev);
		assertTrue(Idle.untilMain(() -> talks(m).size() == 2, 8000));
		assertTrue(talks(m).containsAll(java.util.Arrays.asList("第一条", "招聘会")));
		NotificationManager nm = (NotificationManager) m.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(Idle.untilMain(() -> shadowOf(nm).size() == 2, 5000));
		for (long uid : new long[] { ouid, 10000 }) {
			// Each notification id is the sender uid modulo 10000, so 10000 gives 0; its content
			// intent must carry that sender as the target.
			Intent open = shadowOf(shadowOf(nm).getNotification((int) (uid % 10000)).contentIntent).getSavedIntent();
			assertEquals(uid, ((ListBean) open.getSerializableExtra("tar")).getUid());
		}

		m.slv1.getAdapter().getView(talks(m).indexOf("第一条"), null, m.slv1).findViewById(R.id.item_linear1).performClick();
		// These calls follow the order the platform uses when switching activities: main pauses
		// and the chat comes up; after back, the chat pauses, main resumes, and the chat then
		// stops and is destroyed.
		main.pause();
		ActivityController<ImActivity> chat = Robolectric.buildActivity(ImActivity.class, shadowOf(m).getNextStartedActivity()).setup();
		assertTrue(Idle.untilMain(() -> chat.get().link.fs != null, 5000));
		chat.get().findViewById(R.id.im_back).performClick();
		chat.pause();
		main.resume();
		chat.stop().destroy();
		// A message sent after the chat is gone must still reach the main page through the
		// service.
		p.rev.SendMsg(lb.getUid(), "第二条");
		assertTrue(Idle.untilMain(() -> talks(m).contains("第二条"), 5000));

		// Logging in as this user from another client must end the main page, set the saved
		// login's state to 0 and open LoginActivity.
		new Phone(me).on();
		assertTrue(Idle.untilMain(() -> m.isFinishing(), 5000));
		assertEquals("0", q("select state from login_info"));
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newsHistoryShowsTitleImageAndFourItems() throws Exception {
		LoginBean lb = Backend.savedLogin(Backend.newUser("小何"), "pass1234");
		service();
		StringBuilder rows = new StringBuilder("[");
		// Builds five rows, each with a title, an image id from 6001 to 6005 and its own url; the
		// history entry is checked for the first four.
		for (int i = 1; i <= 5; i++)
			rows.append(i > 1 ? "," : "").append("{\"tit\":\"岗位" + i + "\",\"img\":" + (6000 + i)
					+ ",\"text\":\"\",\"url\":\"http://127.0.0.1:18083/job?id=" + i + "\"}");
		// Published as the news of uid 10000, the account the chat below is opened with.
		Backend.post("/stub/PublishFF", "tit", "本周好岗位", "img", "6000", "text", "", "url", "", "rows", rows + "]");
		ImActivity a = chat(lb, tar(10000, "招聘助手"));
		assertTrue(Idle.untilMain(() -> Screen.texts(a).contains("本周好岗位"), 5000));
		// The news row, type 7, must be stored with msgState 3 once it is shown.
		assertEquals("3", q("select msgState from msg_list where msgType = 7"));
		a.et1.setText("收到");
		a.findViewById(R.id.im_send).performClick();
		// The reply goes to the news account; the wait is for this user's row to reach msgState 1.
		assertTrue(Idle.untilMain(() -> q("select mid from msg_list where fromType = 0 and msgState = 1") != null, 5000));

		a.findViewById(R.id.im_history).performClick();
		ShowHistoryActivity h = Robolectric.buildActivity(ShowHistoryActivity.class, shadowOf(a).getNextStartedActivity())
				.setup().get();
		ListView lv = (ListView) h.findViewById(R.id.listView1);
		// There are two entries, the news item and the reply.
		assertEquals(2, lv.getAdapter().getCount());
		View news = lv.getAdapter().getView(0, null, lv);
		assertEquals("本周好岗位", ((TextView) news.findViewById(R.id.text1)).getText().toString());
		int[] items = { R.id.list_text1, R.id.list_text2, R.id.list_text3, R.id.list_text4 };
		for (int i = 0; i < 4; i++)
			assertEquals("岗位" + (i + 1), ((TextView) news.findViewById(items[i])).getText().toString());
		assertTrue(Idle.untilMain(() -> ((ImageView) news.findViewById(R.id.image1)).getDrawable() != null, 5000));
		// The title image, id 6000, must be cached exactly once.
		assertEquals("1", q("select count(*) from news_img where uid = 6000"));
		// Clicking the second item must open the web screen with row 2's url.
		news.findViewById(R.id.list2).performClick();
		Intent web = shadowOf(h).getNextStartedActivity();
		assertEquals(ShowWebNewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18083/job?id=2", web.getStringExtra("url"));
		View text = lv.getAdapter().getView(1, null, lv);
		assertEquals("我：收到", ((TextView) text.findViewById(R.id.tv_content)).getText().toString());
	}

	@Test
	public void locationPickedOnMapIsSentFromChat() throws Exception {
		String other = Backend.newUser("小罗");
		long ouid = Backend.savedLogin(other, "pass1234").getUid();
		LoginBean lb = Backend.savedLogin(Backend.newUser("小高"), "pass1234");
		service();
		Phone p = new Phone(other).on();
		ImActivity a = chat(lb, tar(ouid, "小罗"));
		Idle.untilMain(() -> false, 0);
		a.findViewById(R.id.im_more).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		MapActivity m = Robolectric.buildActivity(MapActivity.class, pick.intent).setup().get();
		// The picker must start at these coordinates before the map is moved.
		assertEquals(25.049611, m.lat, 1e-9);
		assertEquals(102.722722, m.lon, 1e-9);
		// Moving the map centre chooses the location; button2 then confirms it and finishes the
		// picker.
		m.mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(
				new MapStatus.Builder().target(new LatLng(25.04, 102.71)).zoom(15).build()));
		m.findViewById(R.id.button2).performClick();
		assertTrue(m.isFinishing());
		// The picker's result is delivered back to the chat by hand, as the platform would do on
		// return.
		shadowOf(a).receiveResult(pick.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		assertTrue(Idle.untilMain(() -> p.got.size() == 1, 5000));
		// The Phone must get one type 5 message whose text is the chosen latitude and longitude,
		// and the chat must show it with its label.
		assertEquals(5, p.got.get(0).getType());
		assertEquals("25.04,102.71", p.got.get(0).getText());
		assertTrue(Idle.untilMain(() -> Screen.texts(a).contains("[位置] 25.04,102.71"), 5000));
	}

	@Test
	public void chatOpensProfileByAccountTypeAndCancelledMapSendsNothing() throws Exception {
		String other = Backend.newUser("小马");
		long ouid = Backend.savedLogin(other, "pass1234").getUid();
		LoginBean lb = Backend.savedLogin(Backend.newUser("小牛"), "pass1234");
		service();
		Phone p = new Phone(other).on();
		ImActivity pub = chat(lb, tar(10000, "招聘助手"));
		// uid 10000 has type 2 from tar, and its profile opens PublicActivity; an ordinary uid
		// opens UserActivity.
		pub.findViewById(R.id.im_user).performClick();
		assertEquals(PublicActivity.class.getName(), shadowOf(pub).getNextStartedActivity().getComponent().getClassName());
		ImActivity a = chat(lb, tar(ouid, "小马"));
		a.findViewById(R.id.im_user).performClick();
		assertEquals(UserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.im_more).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		MapActivity m = Robolectric.buildActivity(MapActivity.class, pick.intent).setup().get();
		// button1 leaves the picker without a choice.
		m.findViewById(R.id.button1).performClick();
		assertTrue(m.isFinishing());
		shadowOf(a).receiveResult(pick.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		// Waiting for this incoming message gives any send from the cancelled pick time to happen
		// before the checks below.
		p.rev.SendMsg(lb.getUid(), "在");
		assertTrue(Idle.untilMain(() -> Screen.texts(a).contains("在"), 5000));
		assertTrue(p.got.isEmpty());
		// No message from this user may be stored.
		assertEquals("0", q("select count(*) from msg_list where fromType = 0"));
	}
}

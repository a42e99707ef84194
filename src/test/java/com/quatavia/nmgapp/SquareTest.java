/*
 * Exercises the square screens against Backend, for a fresh user 小芳 whose age setUp sets to 24.
 * Posts are created through /stub/SquarePost and then listed by SelfGCActivity; mine waits for a
 * GCListAdapter with the expected count before any row is read. menu clicks a row's more view and
 * returns the popup it shows, pull sends a drag to the pull-to-refresh layout, and comments opens
 * GCItemInfoActivity from a row's menu. The tests cover row content and distance, voice playback,
 * deletion, navigation, paging, comments with nested replies, length limits and praise.
 */
package com.quatavia.nmgapp;

import static com.quatavia.nmgapp.FriendsTest.initImages;
import static com.quatavia.nmgapp.FriendsTest.loginIntent;
import static com.quatavia.nmgapp.FriendsTest.open;
import static com.quatavia.nmgapp.FriendsTest.picture;
import static com.quatavia.nmgapp.FriendsTest.shows;
import static com.quatavia.nmgapp.FriendsTest.started;
import static com.quatavia.nmgapp.FriendsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** My square posts (SelfGCActivity, GCListAdapter), a post's comments (GCItemInfoActivity, TucaoActivity), pictures. */
@RunWith(RobolectricTestRunner.class)
public class SquareTest {
	LoginBean me;

	@Before
	public void setUp() throws Exception {
		initImages();
		me = Backend.savedLogin(Backend.newUser("小芳"), "pass1234");
		Backend.post("/NMGClient/EditSelfInfo", "loginName", me.getLoginName(), "password", "pass1234", "key", "year",
				"value", "24");
	}

	long post(String des, String... more) throws Exception {
		List<String> kv = new ArrayList<>(List.of("loginName", me.getLoginName(), "password", "pass1234", "des", des));
		kv.addAll(List.of(more));
		// Extra key/value pairs follow the fixed ones. The returned sid identifies the post, and
		// the comments intent carries it as datas[0].
		return new JSONObject(Backend.post("/stub/SquarePost", kv.toArray(new String[0]))).getLong("sid");
	}

	SelfGCActivity mine(int rows) throws Exception {
		SelfGCActivity g = open(SelfGCActivity.class, loginIntent(SelfGCActivity.class, me));
		// The wait also needs a child row, because tests read getChildAt(0) and the list lays out
		// only after its adapter is set.
		assertTrue(Idle.untilMain(() -> g.gclv1.getAdapter() instanceof GCListAdapter
				&& g.gclv1.getAdapter().getCount() == rows && g.gclv1.getChildCount() > 0, 5000));
		return g;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A finger drags the list dy pixels (down > 0 refreshes, up < 0 loads more). */
	static void pull(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		// The start point keeps both ends on screen: a pull of -400 starts at y 410 and ends at
		// 10, and a pull of 400 starts at 10 and ends at 410.
		float y = dy > 0 ? 10 : 10 - dy;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y + dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, y + dy, 0));
	}

	/** Clicks "更多" and returns the menu it pops up. */
	static View menu(View more) {
		more.performClick();
		// The popup is fetched through the application's shadow, as the latest PopupWindow shown.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void myPostsShowTheirContentAndDistance() throws Exception {
		// Seven picture ids are posted, but the row is checked for six slots, img1 to img6; img6
		// maps to 8106.
		post("今天去面试", "pics", "8101,8102,8103,8104,8105,8106,8107", "state", "2", "remaining", "3",
				"radio", "http://127.0.0.1:18083/faceDump/v1", "lat", "25.14", "lon", "102.71");
		SelfGCActivity g = mine(1);
		View r = g.gclv1.getChildAt(0);
		assertEquals("小芳", text(r, R.id.uname));
		assertEquals("今天去面试", text(r, R.id.descTv));
		assertTrue(text(r, R.id.timeTv).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("24", text(r, R.id.age_mTv));
		assertEquals(View.VISIBLE, r.findViewById(R.id.age_mTv).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.age_fTv).getVisibility());
		assertEquals(View.VISIBLE, r.findViewById(R.id.voiceFa).getVisibility());
		assertEquals("剩余：3份 点击查看", text(r, R.id.remain));
		assertEquals("0", text(r, R.id.likeN));
		assertEquals("0", text(r, R.id.comN));
		int[] pics = {R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6};
		assertTrue(Idle.untilMain(() -> {
			for (int id : pics) if (!picture((ImageView) r.findViewById(id))) return false;
			return true;
		}, 5000));
		r.findViewById(R.id.img6).performClick();
		assertEquals("http://127.0.0.1:18083/faceDump/8106", started(g, ShowNetImageActivity.class).getStringExtra("url"));
		// The row is first drawn before any position is known, so the distance is empty.
		assertEquals("", text(r, R.id.distance));
		// the stand-in location (25.04, 102.71) has arrived: a pull down asks again with it
		pull(g.ptrl, 400);
		assertTrue(Idle.untilMain(() -> g.gclv1.getChildCount() > 0
				&& "11.1km".equals(text(g.gclv1.getChildAt(0), R.id.distance)), 5000));
	}

	@Test
	public void voiceIsPreparedInTheBackgroundThenPlaysInTheListAndOnTheCommentsPage() throws Exception {
		String voice = "http://127.0.0.1:18083/faceDump/v1";
		// Registers a 65,000 ms clip that takes 500 ms to prepare, so the players stay PREPARING
		// until the looper advances 500 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(65000, 500));
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer created: one for the list row and one for the comments page.
		ShadowMediaPlayer.setCreateListener((p, sp) -> players.add(p));
		post("听我说", "radio", voice);
		SelfGCActivity g = mine(1);
		View r = g.gclv1.getChildAt(0);
		r.findViewById(R.id.voice).performClick();
		comments(g).voice.performClick();
		assertEquals(2, players.size());
		for (MediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(p).getState());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		for (MediaPlayer p : players) assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(p).getState());
		// 65 seconds are shown as minutes:seconds without padding, 1:5.
		assertEquals("1:5", text(r, R.id.voice_time));
	}

	@Test
	public void womanAgeAndPostsWithoutExtrasShowPlainly() throws Exception {
		Backend.post("/NMGClient/EditSelfInfo", "loginName", me.getLoginName(), "password", "pass1234", "key", "sex",
				"value", "女");
		// An empty description, remaining 0 and no pictures or voice, so every optional block of
		// the row must be gone.
		post("", "state", "2", "remaining", "0");
		View r = mine(1).gclv1.getChildAt(0);
		assertEquals("24", text(r, R.id.age_fTv));
		assertEquals(View.GONE, r.findViewById(R.id.age_mTv).getVisibility());
		for (int id : new int[] {R.id.descTvFa, R.id.imgFa1, R.id.imgFa2, R.id.voiceFa, R.id.remain})
			assertEquals(View.GONE, r.findViewById(id).getVisibility());
	}

	@Test
	public void menuDeletesMyPostAndTheListReloadsWithoutIt() throws Exception {
		post("第一条");
		post("第二条");
		SelfGCActivity g = mine(2);
		View m = menu(g.gclv1.getChildAt(0).findViewById(R.id.more));
		// On the user's own post the menu shows d and hides z; d then deletes, as the toast below
		// confirms.
		assertEquals(View.VISIBLE, m.findViewById(R.id.d).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.z).getVisibility());
		m.findViewById(R.id.d).performClick();
		// The list is newest first, so row 0 is 第二条, and deleting it leaves 第一条.
		assertTrue(Idle.untilMain(() -> toast("删除成功") && g.gclv1.getAdapter() instanceof GCListAdapter
				&& g.gclv1.getAdapter().getCount() == 1 && shows(g, "第一条"), 5000));
		assertFalse(shows(g, "第二条"));
		menu(g.gclv1.getChildAt(0).findViewById(R.id.more)).findViewById(R.id.d).performClick();
		// Deleting the last post leaves the empty-list message.
		assertTrue(Idle.untilMain(() -> shows(g, "这里还没有人留言"), 5000));
	}

	@Test
	public void menuOpensCommentsAndChatAndTheAvatarOpensTheProfile() throws Exception {
		long sid = post("找工作");
		SelfGCActivity g = mine(1);
		View r = g.gclv1.getChildAt(0);
		menu(r.findViewById(R.id.more)).findViewById(R.id.p).performClick();
		Intent c = started(g, GCItemInfoActivity.class);
		// The comments page receives the post id as datas[0], along with the login.
		assertEquals("" + sid, c.getStringArrayExtra("datas")[0]);
		assertEquals(me.getUid(), ((LoginBean) c.getSerializableExtra("login")).getUid());
		menu(r.findViewById(R.id.more)).findViewById(R.id.l).performClick();
		ListBean tar = (ListBean) started(g, ImActivity.class).getSerializableExtra("tar");
		assertEquals(me.getUid(), tar.getUid());
		assertEquals("小芳", tar.getUserName());
		r.findViewById(R.id.image1).performClick();
		assertEquals(me.getUid(), ((ListBean) started(g, UserActivity.class).getSerializableExtra("tar")).getUid());
	}

	@Test
	public void pullingUpAtTheEndLoadsTheNextPage() throws Exception {
		for (int i = 1; i <= 9; i++) post("第" + i + "条");
		// Only eight of the nine posts load on the first page.
		SelfGCActivity g = mine(8);
		// Scrolls to the last row so that the pull up happens at the end of the list.
		g.gclv1.setSelection(7);
		Idle.untilMain(() -> g.gclv1.getLastVisiblePosition() == 7, 2000);
		pull(g.ptrl, -400);
		assertTrue(Idle.untilMain(() -> g.gclv1.getAdapter().getCount() == 9, 5000));
		// Index 8 of a row's string array holds the description, and the oldest post arrives on
		// the second page.
		assertEquals("第1条", ((String[]) g.gclv1.getAdapter().getItem(8))[8]);
	}

	@Test
	public void noPostsSaysNobodyHasPostedYet() throws Exception {
		SelfGCActivity g = open(SelfGCActivity.class, loginIntent(SelfGCActivity.class, me));
		assertTrue(Idle.untilMain(() -> shows(g, "这里还没有人留言"), 5000));
	}

	GCItemInfoActivity comments(SelfGCActivity g) throws Exception {
		menu(g.gclv1.getChildAt(0).findViewById(R.id.more)).findViewById(R.id.p).performClick();
		// Opens the exact intent that SelfGCActivity started.
		GCItemInfoActivity c = open(GCItemInfoActivity.class, started(g, GCItemInfoActivity.class));
		// Waits the full 300 ms so that the page's load can finish.
		Idle.untilMain(() -> false, 300);
		return c;
	}

	@Test
	public void commentsAndNestedRepliesArePostedAndShown() throws Exception {
		post("有人一起吗");
		SelfGCActivity g = mine(1);
		GCItemInfoActivity c = comments(g);
		assertTrue(shows(c, "有人一起吗"));
		c.et1.setText("我来了");
		c.send.performClick();
		assertTrue(Idle.untilMain(() -> shows(c, "我来了") && c.et1.getText().length() == 0, 5000));
		c.tlv1.getChildAt(0).findViewById(R.id.textView4).performClick();
		ShadowActivity.IntentForResult t = shadowOf(c).getNextStartedActivityForResult();
		// textView4 in a comment row must start TucaoActivity for result with request code 7400.
		assertEquals(7400, t.requestCode);
		TucaoActivity tu = open(TucaoActivity.class, t.intent);
		tu.bt1.performClick();
		// An empty reply is refused with a toast, and the editor stays open.
		assertTrue(toast("请输入完整"));
		tu.et1.setText("欢迎欢迎");
		tu.bt1.performClick();
		assertTrue(tu.isFinishing());
		shadowOf(c).receiveResult(t.intent, shadowOf(tu).getResultCode(), shadowOf(tu).getResultIntent());
		assertTrue(Idle.untilMain(() -> shows(c, "欢迎欢迎"), 5000));
		View row = c.tlv1.getChildAt(0);
		assertEquals("我来了", text(row, R.id.textView3));
		ListView replies = (ListView) row.findViewById(R.id.listView1);
		assertEquals(1, replies.getAdapter().getCount());
		// Item 0 of the reply adapter holds the replier's name at index 0.
		assertEquals("小芳", ((String[]) replies.getAdapter().getItem(0))[0]);
		// Back on the user's posts, a refresh counts both the comment and the reply: 2.
		pull(g.ptrl, 400);
		assertTrue(Idle.untilMain(() -> g.gclv1.getChildCount() > 0
				&& "2".equals(text(g.gclv1.getChildAt(0), R.id.comN)), 5000));
	}

	@Test
	public void commentsOver140CharactersAreRefused() throws Exception {
		post("长评论");
		GCItemInfoActivity c = comments(mine(1));
		// 141 characters, one over the limit.
		String s141 = "好".repeat(141);
		c.et1.setText(s141);
		c.send.performClick();
		assertTrue(toast("评论字数不可超过140个"));
		// The refused text stays in the field.
		assertEquals(s141, c.et1.getText().toString());
		Idle.untilMain(() -> false, 300);
		// The comment list still has no adapter, so nothing was posted.
		assertEquals(null, c.tlv1.getAdapter());
		c.et1.setText("好".repeat(140));
		c.send.performClick();
		assertTrue(Idle.untilMain(() -> c.tlv1.getAdapter() != null && c.tlv1.getAdapter().getCount() == 1, 5000));
		// Index 3 of the comment item holds its text, and exactly 140 characters are accepted.
		assertEquals("好".repeat(140), ((Object[]) c.tlv1.getAdapter().getItem(0))[3]);
		c.tlv1.getAdapter().getView(0, null, c.tlv1).findViewById(R.id.textView4).performClick();
		ShadowActivity.IntentForResult t = shadowOf(c).getNextStartedActivityForResult();
		TucaoActivity tu = open(TucaoActivity.class, t.intent);
		tu.et1.setText(s141);
		tu.bt1.performClick();
		// Reset before the result is handed over, so the toast checked next comes from
		// GCItemInfoActivity handling that result.
		ShadowToast.reset();
		shadowOf(c).receiveResult(t.intent, shadowOf(tu).getResultCode(), shadowOf(tu).getResultIntent());
		assertTrue(toast("评论字数不可超过140个"));
	}

	@Test
	public void praiseCountsOnceAndTheCountGrows() throws Exception {
		post("点个赞");
		SelfGCActivity g = mine(1);
		GCItemInfoActivity c = comments(g);
		menu(c.more).findViewById(R.id.z).performClick();
		assertTrue(Idle.untilMain(() -> toast("点赞成功"), 5000));
		menu(c.more).findViewById(R.id.z).performClick();
		// A second praise is answered as already given, and the count after the refresh stays at
		// 1.
		assertTrue(Idle.untilMain(() -> toast("已经赞过了"), 5000));
		pull(g.ptrl, 400);
		assertTrue(Idle.untilMain(() -> g.gclv1.getChildCount() > 0
				&& "1".equals(text(g.gclv1.getChildAt(0), R.id.likeN)), 5000));
	}

	@Test
	public void netImageShowsThePictureAtItsUrl() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowNetImageActivity.class)
				.putExtra("url", "http://127.0.0.1:18083/faceDump/8201");
		ShowNetImageActivity a = open(ShowNetImageActivity.class, i);
		ImageView iv = (ImageView) a.findViewById(R.id.image_view);
		// Waits for the picture fetched from the url; clicking it then finishes the activity.
		assertTrue(Idle.untilMain(() -> picture(iv), 5000));
		iv.performClick();
		assertTrue(a.isFinishing());
	}
}

/*
 * Opens PublicActivity and ShowVideoActivity with helpers from FriendsTest, checking what they
 * show, what PublicActivity writes to the user_list, face_img and back_img tables, and how
 * comments go through TucaoActivity. Every test shares one writable database handle and a saved
 * login made in setUp; openPublic seeds user_list with an older name and sign so a refreshed row
 * can be told from the seeded one. Comment tests post through TucaoActivity, pass its result back
 * by hand, then wait for the new text on the work's page.
 */
package com.quatavia.nmgapp;

import static com.quatavia.nmgapp.FriendsTest.initImages;
import static com.quatavia.nmgapp.FriendsTest.loginIntent;
import static com.quatavia.nmgapp.FriendsTest.open;
import static com.quatavia.nmgapp.FriendsTest.picture;
import static com.quatavia.nmgapp.FriendsTest.shows;
import static com.quatavia.nmgapp.FriendsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.limit.util.SakConfig;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The public account's page (PublicActivity, IMGLoader) and a work's page (ShowVideoActivity). */
@RunWith(RobolectricTestRunner.class)
public class PublicWorkTest {
	/**
	 * The saved login each screen here is opened with; aLapsedLoginKeyIsReported changes its key
	 * before use.
	 */
	LoginBean me;
	/**
	 * Handle used both to seed rows before a screen opens and to read what the screen wrote
	 * afterwards.
	 */
	SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		initImages();
		me = Backend.savedLogin(Backend.newUser("小刚"), "pass1234");
		db = new SakSQLiteHelper(RuntimeEnvironment.getApplication(), SakConfig.DATABASE_NAME, null,
				SakConfig.DATABASE_VERSION).getWritableDatabase();
	}

	/** The public account as the chat list keeps it: an older name and sign, the current picture codes. */
	PublicActivity openPublic() {
		// Picture codes 1000 and 2000 are later expected as the size column of the cached face and
		// background pictures.
		db.execSQL("insert into user_list(uid, userName, sign, menu, img, imgb, type, remark) values(10000, ?, ?, '', "
				+ "'1000', '2000', 2, '')", new Object[] {"旧名字", "旧简介"});
		ListBean tar = new ListBean();
		tar.setUid(10000);
		tar.setUserName("旧名字");
		tar.setSign("旧简介");
		tar.setImg("1000");
		tar.setImgb("2000");
		tar.setType(2);
		// The extra carries the same old values as the seeded row, as the chat list would pass
		// them.
		return open(PublicActivity.class, loginIntent(PublicActivity.class, me).putExtra("tar", tar));
	}

	String rows(String sql) {
		Cursor c = db.rawQuery(sql, null);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) for (int i = 0; i < c.getColumnCount(); i++) b.append(c.getString(i)).append('|');
		c.close();
		return b.toString();
	}

	@Test
	public void publicAccountShowsItsDetailsAndCachesItsPictures() throws Exception {
		PublicActivity p = openPublic();
		assertTrue(Idle.untilMain(() -> shows(p, "招聘助手") && shows(p, "每天推送好岗位"), 5000));
		// Both pictures are shown and cached under uid 10000 with their picture code as size: the
		// face picture in face_img, the background in back_img.
		assertTrue(Idle.untilMain(() -> picture(p.iv1) && picture(p.iv2)
				&& rows("select uid, size from face_img").equals("10000|1000|")
				&& rows("select uid, size from back_img").equals("10000|2000|"), 5000));
		// The fetched name, sign and menu replace the seeded values in user_list, while the
		// picture codes stay 1000 and 2000.
		assertEquals("招聘助手|每天推送好岗位|岗位推荐|1000|2000|",
				rows("select userName, sign, menu, img, imgb from user_list where uid = 10000"));
	}

	@Test
	public void cachedPicturesAreShownWithoutDownloading() throws Exception {
		// A 40 by 40 PNG stored under the current face code 1000 must be shown as is; its width of
		// 40 proves the cached image was used, while the background is still fetched.
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		db.execSQL("insert into face_img(uid, size, img) values(10000, '1000', ?)", new Object[] {out.toByteArray()});
		PublicActivity p = openPublic();
		assertTrue(Idle.untilMain(() -> shows(p, "招聘助手") && picture(p.iv2), 5000));
		assertEquals(40, p.iv1.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void aLapsedLoginKeyIsReported() throws Exception {
		// With key 0 the request is expected to fail: the page shows the expired-login toast and
		// user_list keeps the old name.
		me.setKey("0");
		PublicActivity p = openPublic();
		assertTrue(Idle.untilMain(() -> toast("登录已失效，请重新登录"), 5000));
		assertEquals("旧名字|", rows("select userName from user_list where uid = 10000"));
	}

	@Test
	public void workPageShowsTheWorkItsVideoAndCommentsAndPostsOne() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowVideoActivity.class).putExtra("wid", "1")
				.putExtra("login", me);
		ShowVideoActivity v = open(ShowVideoActivity.class, i);
		assertTrue(Idle.untilMain(() -> shows(v, "求职记") && shows(v, "很真实"), 5000));
		assertTrue(shows(v, "作者：小红"));
		assertTrue(shows(v, "一个年轻人在昆明找工作的故事"));
		// The video view is pointed at the work's video URL from the backend.
		assertEquals("http://127.0.0.1:18083/video/w1.mp4", shadowOf(v.video1).getVideoPath());
		v.tv5.performClick();
		ShadowActivity.IntentForResult t = shadowOf(v).getNextStartedActivityForResult();
		TucaoActivity tu = open(TucaoActivity.class, t.intent);
		// Commenting on the work itself opens TucaoActivity with fid 0.
		assertEquals("0", tu.fid);
		tu.et1.setText("小刚看过了");
		tu.bt1.performClick();
		// The comment screen's result is passed back by hand; the work's page then reloads and
		// shows the new comment under the poster's name.
		shadowOf(v).receiveResult(t.intent, shadowOf(tu).getResultCode(), shadowOf(tu).getResultIntent());
		assertTrue(Idle.untilMain(() -> shows(v, "小刚看过了") && shows(v, "小刚"), 5000));
	}

	@Test
	public void replyUnderAWorkCommentIsPostedUnderIt() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowVideoActivity.class).putExtra("wid", "1")
				.putExtra("login", me);
		ShowVideoActivity v = open(ShowVideoActivity.class, i);
		assertTrue(Idle.untilMain(() -> shows(v, "很真实"), 5000));
		View row = null;
		// Walks the adapter rows until the seeded comment is found; the wait above saw it shown,
		// so the loop ends.
		for (int n = 0; row == null; n++) {
			View r = v.tlv1.getAdapter().getView(n, null, v.tlv1);
			if ("很真实".equals(((TextView) r.findViewById(R.id.textView3)).getText().toString())) row = r;
		}
		// The reply control of that row opens TucaoActivity for a reply to it.
		row.findViewById(R.id.textView4).performClick();
		ShadowActivity.IntentForResult t = shadowOf(v).getNextStartedActivityForResult();
		TucaoActivity tu = open(TucaoActivity.class, t.intent);
		tu.et1.setText("同感");
		tu.bt1.performClick();
		shadowOf(v).receiveResult(t.intent, shadowOf(tu).getResultCode(), shadowOf(tu).getResultIntent());
		assertTrue(Idle.untilMain(() -> shows(v, "同感"), 5000));
		// Reads the comment list straight from the backend and URL-decodes each des and the rows
		// array, to confirm the reply sits in the rows of the comment it answers.
		org.json.JSONArray list = new org.json.JSONArray(Backend.post("/TucaoList", "wid", "1", "start", "0", "count", "50"));
		String replies = "";
		for (int n = 0; n < list.length(); n++)
			if (java.net.URLDecoder.decode(list.getJSONObject(n).getString("des"), "UTF-8").equals("很真实"))
				replies = java.net.URLDecoder.decode(list.getJSONObject(n).getJSONArray("rows").toString(), "UTF-8");
		assertTrue(replies, replies.contains("同感"));
	}
}

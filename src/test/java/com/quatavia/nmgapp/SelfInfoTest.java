/*
 * Checks SelfInfoActivity's profile screen against Backend. Each test starts with a fresh
 * logged-in user 阿花 and waits until the nickname is shown. Editing goes through edit, which clicks
 * a field and opens the exact intent the screen started for result, and back, which returns that
 * editor's result paired with the intent saved in asked; edit must therefore run before back. type
 * and pick combine the two for text and list editors. Saved values are checked both on screen and
 * through MyInfo, and the Pictures provider serves a temporary PNG as the album pick.
 */
package com.quatavia.nmgapp;

import static com.quatavia.nmgapp.FriendsTest.initImages;
import static com.quatavia.nmgapp.FriendsTest.loginIntent;
import static com.quatavia.nmgapp.FriendsTest.open;
import static com.quatavia.nmgapp.FriendsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile editing: SelfInfoActivity with its editors and the album. */
@RunWith(RobolectricTestRunner.class)
public class SelfInfoTest {
	LoginBean me;
	String mobile;
	SelfInfoActivity s;
	/**
	 * The intent of the editor most recently started; back needs it so that receiveResult matches
	 * the result to its request.
	 */
	Intent asked;

	@Before
	public void setUp() throws Exception {
		initImages();
		me = Backend.savedLogin(Backend.newUser("阿花"), "pass1234");
		mobile = myInfo().getString("phone");
		s = open(SelfInfoActivity.class, loginIntent(SelfInfoActivity.class, me));
		// The profile loads asynchronously, and the nickname line is the sign that it has arrived.
		assertTrue(Idle.untilMain(() -> shows(s.textview1, "昵称：阿花"), 5000));
	}

	JSONObject myInfo() throws Exception {
		return new JSONObject(Backend.post("/NMGClient/MyInfo", "loginName", me.getLoginName(), "password", "pass1234"));
	}

	static boolean shows(TextView tv, String text) {
		return text.equals(tv.getText().toString());
	}

	/** Clicks the field and opens the editor it asks for. */
	<T extends Activity> T edit(TextView field, Class<T> editor) {
		// Resetting here means a later toast check sees only what this edit caused.
		ShadowToast.reset();
		field.performClick();
		// Opens the very intent the screen started, so any extras the screen passed reach the
		// editor.
		ShadowActivity.IntentForResult t = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(editor.getName(), t.intent.getComponent().getClassName());
		asked = t.intent;
		return open(editor, t.intent);
	}

	/** Hands the finished editor's result back to SelfInfoActivity. */
	void back(Activity editor) {
		assertTrue(editor.isFinishing());
		shadowOf(s).receiveResult(asked, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	void type(TextView field, String text) {
		ChangeTextActivity e = edit(field, ChangeTextActivity.class);
		e.et1.setText(text);
		e.findViewById(R.id.button2).performClick();
		back(e);
	}

	void pick(TextView field, Class<? extends Activity> editor, int list, int position) {
		Activity e = edit(field, editor);
		ListView lv = (ListView) e.findViewById(list);
		// performItemClick needs a row view, so one is built from the adapter; the position also
		// serves as the id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		back(e);
	}

	String info(String... keys) throws Exception {
		JSONObject i = myInfo();
		StringBuilder b = new StringBuilder();
		// Each value is followed by a bar, so an empty value leaves two bars in a row: nickName 阿花
		// with an empty year gives 阿花||.
		for (String k : keys) b.append(i.getString(k)).append('|');
		return b.toString();
	}

	void await(TextView field, String text) throws Exception {
		assertTrue(text, Idle.untilMain(() -> shows(field, text), 5000));
	}

	@Test
	public void showsMyInfoAndEachEditorSavesItsValue() throws Exception {
		String shown = "";
		for (TextView tv : new TextView[] {s.textview2, s.textview3, s.textview4, s.textview5, s.textview6, s.textview7,
				s.textview8}) shown += tv.getText() + "|";
		// A new user starts as male, with real name 测试 and the registration mobile; every other
		// field is empty after its label.
		assertEquals("性别：男|年龄：|家乡：|真实姓名：测试|电话：" + mobile + "|职位类型：|薪水：|", shown);
		ChangeTextActivity e = edit(s.textview1, ChangeTextActivity.class);
		// The text editor opens prefilled with the current value.
		assertEquals("阿花", e.et1.getText().toString());
		e.et1.setText("花花");
		e.findViewById(R.id.button2).performClick();
		back(e);
		// The save is answered asynchronously, so the wait covers both the success toast and the
		// changed label.
		assertTrue(Idle.untilMain(() -> toast("修改成功") && shows(s.textview1, "昵称：花花"), 5000));
		// Position 1 in the sex list, 1 in the city list and 2 in the job list read back as 女, 包头
		// and 服务员.
		pick(s.textview2, ChangeSelectActivity.class, R.id.listView1, 1);
		await(s.textview2, "性别：女");
		pick(s.textview4, ChooseCity2Activity.class, R.id.city_list, 1);
		await(s.textview4, "家乡：包头");
		pick(s.textview7, ChangeSelectActivity.class, R.id.listView1, 2);
		await(s.textview7, "职位类型：服务员");
		type(s.textview3, "10");
		await(s.textview3, "年龄：10");
		type(s.textview5, "王花花");
		await(s.textview5, "真实姓名：王花花");
		type(s.textview6, "18912345678");
		await(s.textview6, "电话：18912345678");
		type(s.textview8, "12345678");
		await(s.textview8, "薪水：12345678");
		assertEquals("花花|女|10|包头|王花花|18912345678|服务员|12345678|",
				info("nickName", "sex", "year", "area", "realName", "phone", "typeDes", "salary"));
	}

	@Test
	public void editorValuesOutsideTheirRulesAreRefused() throws Exception {
		// Each case is a field index into fields, the typed text and the expected toast. For
		// example, 3 and 9 types an age below 10 into textview3.
		String[][] cases = {{"1", "", "昵称只能是1-10位数字、字母、中文"}, {"1", "阿花阿花阿花阿花阿花阿", "昵称只能是1-10位数字、字母、中文"},
				{"1", "a-b", "昵称只能是1-10位数字、字母、中文"}, {"3", "9", "年龄只能是10-99之间的整数"},
				{"3", "100", "年龄只能是10-99之间的整数"}, {"5", "花", "真实姓名只能2-16位中文"}, {"5", "Anna", "真实姓名只能2-16位中文"},
				{"6", "12912345678", "电话只能是手机号码"}, {"6", "1391234567", "电话只能是手机号码"},
				{"8", "123456789", "薪水只能是1-8位数字"}, {"8", "3k", "薪水只能是1-8位数字"}};
		// Indices match the textview numbers, so the slots no case uses hold null.
		TextView[] fields = {null, s.textview1, null, s.textview3, null, s.textview5, s.textview6, null, s.textview8};
		for (String[] c : cases) {
			type(fields[Integer.parseInt(c[0])], c[1]);
			// The toast is read right after back with no wait, so each refusal has to appear
			// synchronously.
			assertEquals(c[1], c[2], ShadowToast.getTextOfLatestToast());
		}
		// The condition is never true, so this waits the full 300 ms before the profile is read.
		Idle.untilMain(() -> false, 300);
		// None of the refused values reached the server profile.
		assertEquals("阿花||测试|" + mobile + "||", info("nickName", "year", "realName", "phone", "salary"));
		// The boundaries themselves pass: age 99, and a six-character nickname mixing letters, a
		// digit and Chinese.
		type(s.textview3, "99");
		await(s.textview3, "年龄：99");
		type(s.textview1, "Ab3阿花");
		await(s.textview1, "昵称：Ab3阿花");
	}

	/** The gallery as a content provider: one picture file, its type and its path. */
	public static class Pictures extends ContentProvider {
		static File file;

		public boolean onCreate() { return true; }

		public String getType(Uri uri) { return "image/png"; }

		/**
		 * Every query returns one row whose DATA column is the temp file's path, whatever the uri
		 * or arguments, so any picked uri resolves to that file.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			c.addRow(new Object[] {file.getAbsolutePath()});
			return c;
		}

		public Uri insert(Uri uri, ContentValues v) { return null; }

		public int delete(Uri uri, String s, String[] a) { return 0; }

		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void albumUploadsAPickedPictureSetsItAsAvatarAndDeletesIt() throws Exception {
		// A 120 by 120 PNG; the avatar's width of 120 is checked later to show that this picture
		// was decoded.
		Pictures.file = File.createTempFile("pick", ".png");
		ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", Pictures.file);
		// Registers the provider under the authority that the result uri below names.
		Robolectric.buildContentProvider(Pictures.class).create("test.pictures");
		s.sendImg1.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Idle.untilMain(() -> false, 0);
		ShadowActivity.IntentForResult t = shadowOf(s).getNextStartedActivityForResult();
		// The picker must be started with request code 2100, which the result below is paired
		// with.
		assertEquals(2100, t.requestCode);
		shadowOf(s).receiveResult(t.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://test.pictures/1")));
		assertTrue(Idle.untilMain(() -> toast("上传成功") && s.imgList.size() == 1
				&& s.sendImg2.getVisibility() == View.VISIBLE, 5000));
		String photo = s.imgList.get(0);
		assertTrue(Idle.untilMain(() -> s.sendImg1.getDrawable() instanceof BitmapDrawable
				&& s.sendImg1.getDrawable().getIntrinsicWidth() == 120, 5000));
		// With the slot now filled, the dialog's positive button sets the picture as the avatar;
		// the neutral button, used later, deletes it.
		s.sendImg1.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Idle.untilMain(() -> toast("设置成功"), 5000));
		JSONObject des = new JSONObject(Backend.post("/NMGClient/FriendDes", "loginName", me.getLoginName(), "password",
				"pass1234", "target", "" + me.getUid()));
		// The avatar URL ends with the uploaded album entry's name under faceDump, which ties the
		// avatar to that upload.
		assertTrue(des.getString("imgUrl").endsWith("/faceDump/" + photo));
		s.sendImg1.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(Idle.untilMain(() -> toast("删除成功") && s.imgList.isEmpty()
				&& s.sendImg2.getVisibility() == View.GONE, 5000));
		assertEquals(0, myInfo().getJSONArray("album").length());
	}
}

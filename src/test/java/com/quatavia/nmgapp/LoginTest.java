/*
 * Drives LoginActivity through Robolectric the way the launcher starts it, with Backend started
 * before each test, and checks the saved-login screen, manual and automatic login, what lands in
 * the local database, the update offer and the welcome screen. Tests seed the app's SQLite
 * database through sql and read it back through one, type credentials through login, and wait for
 * follow-on screens through started, which drains the activity's queue of started intents while
 * idling the main looper. The update tests set the stub.version system property and clear it in
 * finally so it does not carry into other tests run in the same JVM.
 */
package com.quatavia.nmgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;

import com.limit.util.SakConfig;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, login, update offer and welcome: LoginActivity as the launcher starts it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Password the tests log in with; logins with it are expected to succeed for users made by
	 * Backend.newUser.
	 */
	static final String PW = "pass1234";

	@Before
	public void servers() {
		// Runs before every test so the backend already answers when LoginActivity checks versions
		// or logs in.
		Backend.start();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static LoginActivity launch() {
		// Uses the package's launch intent instead of an explicit one, so the activity receives
		// what a launcher start would give it.
		Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// the window gains focus once shown, as on a device: LoginActivity's automatic login waits for it
		return Robolectric.buildActivity(LoginActivity.class, i).setup().windowFocusChanged(true).get();
	}

	/** The next screen of class c that a started (idling until it comes, or null after ms). */
	static Intent started(Activity a, Class<?> c, long ms) throws InterruptedException {
		// One-element array so the lambda can store the match, since lambdas may only capture
		// effectively final locals.
		Intent[] got = new Intent[1];
		Idle.untilMain(() -> {
			// Drains the queued starts one by one and stops at the first of class c; other screens
			// before it, such as the welcome screen ahead of MainActivity, are consumed and cannot
			// be seen by a later call.
			for (Intent n; got[0] == null && (n = shadowOf(a).getNextStartedActivity()) != null;)
				if (n.getComponent() != null && n.getComponent().getClassName().equals(c.getName())) got[0] = n;
			// True ends the wait early; if nothing of class c is started within ms, got[0] stays
			// null and null is returned.
			return got[0] != null;
		}, ms);
		return got[0];
	}

	static Intent started(Activity a, Class<?> c) throws InterruptedException {
		// Default eight-second wait, enough for screens that open only after a network round trip.
		return started(a, c, 8000);
	}

	static void sql(String s, Object... args) {
		// Each call opens its own helper on the app database and closes it afterwards, so no
		// connection is kept between seeding and the activity's own reads.
		SQLiteDatabase db = new SakSQLiteHelper(app(), SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION).getWritableDatabase();
		db.execSQL(s, args);
		db.close();
	}

	static String one(String query) {
		SQLiteDatabase db = new SakSQLiteHelper(app(), SakConfig.DATABASE_NAME, null, SakConfig.DATABASE_VERSION).getWritableDatabase();
		Cursor c = db.rawQuery(query, null);
		// Only the first column of the first row is read; no rows gives null, which tests use to
		// assert that nothing was saved.
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return r;
	}

	static void login(LoginActivity a, String name, String pw) {
		// Types into the name and password fields and presses login as a user would; it does not
		// wait for any result.
		a.et1.setText(name);
		a.et2.setText(pw);
		a.bt1.performClick();
	}

	/**
	 * Exact text of the update offer, used to tell the offer apart from the later failure dialog.
	 */
	static final String OFFER = "发现新版本, 是否更新?(必须有SD卡)";

	static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog counts as none, so waits on dialogMessage end only while a dialog is
		// on screen.
		CharSequence m = d == null || !d.isShowing() ? null : shadowOf(d).getMessage();
		return m == null ? null : m.toString();
	}

	@Test
	public void startWithSavedLoginShowsLastNameAndSwitchAccount() throws Exception {
		String name = Backend.newUser("小周");
		Backend.savedLogin(name, PW);
		// State 0 keeps the saved account but turns automatic login off, so the screen shows the
		// remembered name instead of opening MainActivity.
		sql("update login_info set state = 0");
		LoginActivity a = launch();
		assertEquals(name, a.tv1.getText().toString());
		assertEquals(View.VISIBLE, a.tv1.getVisibility());
		assertEquals(View.GONE, a.et1.getVisibility());
		// bt4 is the switch-account control: pressing it swaps the fixed name label for an empty
		// name field and hides itself.
		assertEquals(View.VISIBLE, a.bt4.getVisibility());
		a.bt4.performClick();
		assertEquals(View.VISIBLE, a.et1.getVisibility());
		assertEquals("", a.et1.getText().toString());
		assertEquals(View.GONE, a.bt4.getVisibility());
	}

	@Test
	public void loginOpensMainAndNextStartLogsInStraightAway() throws Exception {
		String name = Backend.newUser("小李");
		LoginActivity a = launch();
		// The first start shows FirstActivity; answering it with RESULT_CANCELED and no data keeps
		// LoginActivity on screen for the manual login.
		shadowOf(a).receiveResult(started(a, FirstActivity.class), Activity.RESULT_CANCELED, null);
		login(a, name, PW);
		Intent main = started(a, MainActivity.class);
		LoginBean lb = (LoginBean) main.getSerializableExtra("login");
		// The stored login name carries the SakConfig.FRONT prefix ahead of the typed name, and
		// state 1 marks the login as remembered.
		assertEquals(SakConfig.FRONT + name, lb.getLoginName());
		assertEquals("小李", lb.getUserName());
		assertEquals(1, lb.getState());
		assertTrue(a.isFinishing());
		// One concatenated column checks both fields at once, e.g. FRONT + name + "|1".
		assertEquals(SakConfig.FRONT + name + "|1", one("select loginName || '|' || state from login_info"));

		LoginActivity again = launch();
		// State 1 from the first login makes this launch open MainActivity without input, within
		// one second, for the same uid.
		Intent main2 = started(again, MainActivity.class, 1000);
		assertEquals(lb.getUid(), ((LoginBean) main2.getSerializableExtra("login")).getUid());
		assertTrue(again.isFinishing());
	}

	@Test
	public void wrongPasswordIsToldAndEmptyFieldSendsNothing() throws Exception {
		LoginActivity a = launch();
		login(a, "demo", "");
		login(a, "", "123456");
		Idle.untilMain(() -> false, 300);
		// Neither half-empty attempt may show any dialog, even after 300 ms of idling, so an empty
		// field stops the login before a request goes out.
		assertNull(ShadowDialog.getLatestDialog());
		login(a, "demo", "wrong1");
		Idle.untilMain(() -> ShadowToast.getTextOfLatestToast() != null, 8000);
		assertEquals("用户名或密码不正确！", ShadowToast.getTextOfLatestToast());
		// A failed login opens no main screen and leaves login_info empty.
		assertNull(started(a, MainActivity.class, 100));
		assertNull(one("select loginName from login_info"));
	}

	@Test
	public void loginOfAnotherUserClearsConversations() throws Exception {
		String first = Backend.newUser("甲"), other = Backend.newUser("乙");
		Backend.savedLogin(first, PW);
		sql("update login_info set state = 0");
		// isfirst 0 marks the welcome screen as already seen, so it does not come between launch
		// and login.
		sql("update init_info set isfirst = 0");
		// One conversation with uid 10001 and one message, seeded so the test can see whether a
		// later login keeps or clears them.
		sql("insert into session_list(uid) values(10001)");
		sql("insert into msg_list(uid, msg, time) values(10001, 'hi', '2016-05-06 10:00')");
		LoginActivity a = launch();
		// Only the password is typed: the name comes from the saved account shown in tv1.
		a.et2.setText(PW);
		a.bt1.performClick();
		assertNotNull(started(a, MainActivity.class));
		// Logging in again as the saved user keeps the conversation.
		assertEquals("1", one("select count(*) from session_list"));

		sql("update login_info set state = 0");
		LoginActivity b = launch();
		// Switching account opens the empty name field, so login can type the other user's name.
		b.bt4.performClick();
		login(b, other, PW);
		assertNotNull(started(b, MainActivity.class));
		// Logging in as a different account empties both session_list and msg_list, and
		// login_info's first row now names the new user.
		assertEquals("0", one("select count(*) from session_list"));
		assertEquals("0", one("select count(*) from msg_list"));
		assertEquals(SakConfig.FRONT + other, one("select loginName from login_info"));
	}

	@Test
	public void newerVersionOffersUpdateThatFailsWhenNotSignedAsThisApp() throws Exception {
		// With stub.version at 2 the test expects the update offer on launch.
		System.setProperty("stub.version", "2");
		try {
			LoginActivity a = launch();
			Idle.untilMain(() -> dialogMessage() != null, 8000);
			assertEquals(OFFER, dialogMessage());
			// Accepting the offer starts the update; without the matching signatures set up in the
			// next test, it must end in the failure message with no file left on external storage.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Idle.untilMain(() -> "检查更新失败".equals(dialogMessage()), 8000);
			assertEquals("检查更新失败", dialogMessage());
			assertFalse(new File(Environment.getExternalStorageDirectory(), SakConfig.UPDATE_SAVENAME).exists());
			// After the failure the app stays put and does not go on to the main screen.
			assertNull(started(a, MainActivity.class, 100));
		} finally {
			System.clearProperty("stub.version");
		}
	}

	@Test
	public void updateSignedAsThisAppStartsInstallAndLaterCloses() throws Exception {
		System.setProperty("stub.version", "3");
		try {
			PackageManager pm = app().getPackageManager();
			// The installed package and the archive read from the download path get the same
			// signature, which is what lets this update through.
			Signature[] sig = {new Signature("3082a1b2")};
			shadowOf(pm).getInternalMutablePackageInfo(app().getPackageName()).signatures = sig;
			File apk = new File(Environment.getExternalStorageDirectory(), SakConfig.UPDATE_SAVENAME);
			PackageInfo archive = new PackageInfo();
			archive.packageName = app().getPackageName();
			archive.signatures = sig;
			// Robolectric answers getPackageArchiveInfo for this path with archive, so the
			// downloaded file is read as this package.
			shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
			LoginActivity a = launch();
			Idle.untilMain(() -> OFFER.equals(dialogMessage()), 8000);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The login screen finishes only after handing off to the installer, so this wait also
			// covers the download.
			Idle.untilMain(() -> a.isFinishing(), 8000);
			Intent install = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(apk.getAbsolutePath(), install.getData().getPath());
			// The file on disk holds exactly what the backend served for version 3.
			assertEquals("nmgapp update package, version 3", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));

			LoginActivity later = launch();
			Idle.untilMain(() -> OFFER.equals(dialogMessage()), 8000);
			// On a later start the offer is declined with the negative button, and declining also
			// closes the login screen.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			Idle.untilMain(() -> later.isFinishing(), 1000);
			assertTrue(later.isFinishing());
		} finally {
			System.clearProperty("stub.version");
		}
	}

	@Test
	public void welcomeOkOpensRegistration() throws Exception {
		LoginActivity a = launch();
		Intent first = started(a, FirstActivity.class);
		// FirstActivity is built from the exact intent LoginActivity started; its result is then
		// passed back by hand with receiveResult.
		FirstActivity f = Robolectric.buildActivity(FirstActivity.class, first).setup().get();
		f.findViewById(R.id.button1).performClick();
		assertTrue(f.isFinishing());
		shadowOf(a).receiveResult(first, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		// Confirming the welcome screen finishes it and makes LoginActivity open RegActivity.
		assertNotNull(started(a, RegActivity.class, 100));
	}

	@Test
	public void welcomeBackStaysOnLoginAndShowsOnce() throws Exception {
		LoginActivity a = launch();
		Intent first = started(a, FirstActivity.class);
		FirstActivity f = Robolectric.buildActivity(FirstActivity.class, first).setup().get();
		// Backing out of the welcome screen opens no registration and keeps the login screen open.
		f.onBackPressed();
		shadowOf(a).receiveResult(first, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		assertNull(started(a, RegActivity.class, 100));
		assertFalse(a.isFinishing());
		// A fresh launch no longer shows the welcome screen, so it appears only on the first
		// start.
		assertNull(started(launch(), FirstActivity.class, 100));
	}
}

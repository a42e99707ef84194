/*
 * Drives RegActivity through its two registration steps under Robolectric, against the Backend
 * servers started before each test. Step one checks login name, password, nickname and mobile,
 * then asks for an SMS code, which the test reads back from Backend. Step two takes a real name
 * and a sex and registers. fill, toast and toSecondStep are the shared helpers; toast resets
 * ShadowToast before its click, so the text it returns comes from that click. One test follows the
 * whole path from LoginActivity to MainActivity, and the others check each field message and the
 * server's refusals.
 */
package com.quatavia.nmgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.limit.util.SakConfig;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Registration: RegActivity's field rules, the code sent to the mobile, RegUser, and the login that follows. */
@RunWith(RobolectricTestRunner.class)
public class RegTest {
	/**
	 * Seeded from the clock so that names and mobiles differ between runs against the same
	 * Backend. The modulus keeps the start below 50,000,000, so mobile() fits the counter in eight
	 * digits: 12345 gives 13700012345.
	 */
	static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 50000000));

	@Before
	public void servers() {
		// Runs before each test so that the code requests, registrations and MyInfo posts below
		// have servers to reach.
		Backend.start();
	}

	static RegActivity open() {
		return Robolectric.buildActivity(RegActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegActivity.class))
				.setup().get();
	}

	static void fill(RegActivity r, String name, String pw, String nick, String mobile) {
		r.et1.setText(name);
		r.et2.setText(pw);
		r.et3.setText(nick);
		r.et6.setText(mobile);
	}

	static String toast(View button) throws InterruptedException {
		ShadowToast.reset();
		button.performClick();
		// The click's request may answer off the main thread, so this waits up to 8 seconds for
		// any toast. If none comes, null is returned and the caller's assertEquals fails.
		Idle.untilMain(() -> ShadowToast.getTextOfLatestToast() != null, 8000);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Fills the first step, asks for the code and types it (or a wrong one): the second step shows. */
	static void toSecondStep(RegActivity r, String name, String mobile, boolean rightCode) throws Exception {
		fill(r, name, "pass1234", "新人", mobile);
		r.bt2.performClick();
		// The code request is asynchronous, and et7 turning visible marks the end of the first bt2
		// click.
		Idle.untilMain(() -> r.et7.getVisibility() == View.VISIBLE, 8000);
		assertEquals(View.VISIBLE, r.tv1.getVisibility());
		assertEquals("", r.et7.getText().toString());
		// The code is looked up by the prefixed login name and the mobile; the same
		// SakConfig.FRONT prefix appears in MyInfo and in the LoginBean.
		String code = Backend.smsCode(SakConfig.FRONT + name, mobile);
		// A wrong code is the right one plus one, wrapped to four digits: 0042 becomes 0043 and
		// 9999 becomes 0000.
		r.et7.setText(rightCode ? code : String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
		r.bt2.performClick();
		// No wait is needed: the second bt2 click switches views synchronously. The code itself is
		// judged only when bt3 registers, as the wrong-code test shows.
		assertEquals(View.VISIBLE, r.et4.getVisibility());
		assertEquals(View.VISIBLE, r.et5.getVisibility());
		assertEquals(View.GONE, r.et1.getVisibility());
	}

	static String mobile() {
		return String.format("137%08d", SEQ.incrementAndGet());
	}

	@Test
	public void registeredUserLogsInByItself() throws Exception {
		LoginActivity login = LoginTest.launch();
		login.bt2.performClick();
		Intent reg = LoginTest.started(login, RegActivity.class);
		RegActivity r = Robolectric.buildActivity(RegActivity.class, reg).setup().get();
		String name = "reg" + SEQ.incrementAndGet(), mobile = mobile();
		toSecondStep(r, name, mobile, true);
		r.et4.setText("张小丽");
		// Index 1 of et5 is the entry that MyInfo later reports as sex 女.
		r.et5.setSelection(1);
		assertEquals("注册成功", toast(r.bt3));
		assertTrue(r.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		// Reads the stored profile straight from the server with the new credentials, to check
		// what registration saved.
		JSONObject me = new JSONObject(Backend.post("/NMGClient/MyInfo", "loginName", SakConfig.FRONT + name, "password", "pass1234"));
		assertEquals("女", me.getString("sex"));
		assertEquals("张小丽", me.getString("realName"));
		assertEquals(mobile, me.getString("phone"));

		// Hands RegActivity's result to LoginActivity as the framework would, which must then
		// start MainActivity with the new login name.
		shadowOf(login).receiveResult(reg, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		Intent main = LoginTest.started(login, MainActivity.class);
		assertEquals(SakConfig.FRONT + name, ((LoginBean) main.getSerializableExtra("login")).getLoginName());
	}

	@Test
	public void eachFieldRuleAnswersWithItsMessage() throws Exception {
		RegActivity r = open();
		String ok = mobile();
		// Each fill breaks exactly one rule and keeps the other three fields valid, so each toast
		// can be tied to that single rule.
		fill(r, "abcdef", "123456", "nick", "");
		assertEquals("必填字段没有填写完整", toast(r.bt2));
		fill(r, "abc", "123456", "nick", ok);
		assertEquals("登录名只能是6-20位的数字、字母", toast(r.bt2));
		fill(r, "abcdef", "12 456", "nick", ok);
		assertEquals("密码只能是6-20位的数字、字母", toast(r.bt2));
		// Eleven Chinese characters, one more than the nickname limit of 10.
		fill(r, "abcdef", "123456", "一二三四五六七八九十一", ok);
		assertEquals("昵称只能是1-10位数字、字母、中文", toast(r.bt2));
		// Eleven digits that the mobile rule still rejects, so length alone does not pass it.
		fill(r, "abcdef", "123456", "nick", "12345678901");
		assertEquals("电话只能是手机号码", toast(r.bt2));
		// A failed field check never gets as far as the code request, so the code field stays
		// hidden.
		assertEquals(View.GONE, r.et7.getVisibility());

		fill(r, "abcdef", "123456", "nick", ok);
		r.bt2.performClick();
		Idle.untilMain(() -> r.et7.getVisibility() == View.VISIBLE, 8000);
		// Once the code field is shown but still empty, the required-fields message comes back.
		assertEquals("必填字段没有填写完整", toast(r.bt2));
		r.et7.setText("12a4");
		assertEquals("验证码只能是四位数字", toast(r.bt2));
		r.et7.setText("1234");
		// A well-formed code moves to step two even if it is wrong; there, a Latin real name fails
		// the Chinese-only rule and the activity stays open.
		r.bt2.performClick();
		r.et4.setText("Lily");
		assertEquals("真实姓名只能2-16位中文", toast(r.bt3));
		assertFalse(r.isFinishing());

		// bt4 goes back to step one, and the code field then reads 0000 rather than the 1234 typed
		// before.
		r.bt4.performClick();
		assertEquals(View.VISIBLE, r.et1.getVisibility());
		assertEquals(View.GONE, r.et4.getVisibility());
		assertEquals("0000", r.et7.getText().toString());
	}

	@Test
	public void wrongCodeOrTakenNameGetsTheServersMessage() throws Exception {
		RegActivity r = open();
		toSecondStep(r, "reg" + SEQ.incrementAndGet(), mobile(), false);
		r.et4.setText("张三");
		assertEquals("验证码错误", toast(r.bt3));
		assertFalse(r.isFinishing());

		RegActivity t = open();
		toSecondStep(t, Backend.newUser("旧人"), mobile(), true);
		t.et4.setText("张三");
		assertEquals("登录名已被使用", toast(t.bt3));
		assertFalse(t.isFinishing());
	}
}

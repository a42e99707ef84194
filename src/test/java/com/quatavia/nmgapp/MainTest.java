/*
 * Builds MainActivity and SelfActivity directly with a LoginBean extra from Backend.savedLogin,
 * then checks what the pages show and which screens they open. The main-page test seeds two
 * conversations in SQLite and checks the slide show timing, the job and conversation lists filled
 * once the backend answers, and the request codes of the screens opened. The my-page test hands a
 * created IMService to bindService so logout can be seen on that instance, then follows the logout
 * intent back into LoginActivity and checks it does not log in again by itself.
 */
package com.quatavia.nmgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.limit.util.SakConfig;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main page (MainActivity on MainNewActivity) and my page (SelfActivity), opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void servers() {
		// Runs before every test so the lists that load from the backend can fill.
		Backend.start();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int shownRes(ImageView v) {
		// Reads which drawable resource the view was given, so slide frames are compared by
		// resource id.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** The screen a opened last: its class and LoginBean checked; returns its request code. */
	static int opens(ShadowActivity a, Class<?> c, LoginBean lb) {
		// Takes the oldest start made for a result and fails the test if its class or the uid in
		// its login extra differ; the request code is returned so callers can assert it, e.g. 3000
		// for a conversation.
		ShadowActivity.IntentForResult i = a.getNextStartedActivityForResult();
		assertEquals(c.getName(), i.intent.getComponent().getClassName());
		assertEquals(lb.getUid(), ((LoginBean) i.intent.getSerializableExtra("login")).getUid());
		return i.requestCode;
	}

	@Test
	public void mainPageShowsSlidesJobsConversationsAndLinks() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		LoginBean lb = Backend.savedLogin(Backend.newUser("小赵"), "pass1234");
		// Uid 10001 gets two messages, the last at 10:00, and uid 10011 one at 09:00; row 0 is
		// expected to be 10001 with its 10:00 message.
		LoginTest.sql("insert into session_list(uid) values(10001)");
		LoginTest.sql("insert into session_list(uid) values(10011)");
		LoginTest.sql("insert into msg_list(uid, msg, time) values(10001, '早上好', '2016-05-06 08:00')");
		LoginTest.sql("insert into msg_list(uid, msg, time) values(10011, '明天上午九点来公司面试可以吗？请回复', '2016-05-06 09:00')");
		LoginTest.sql("insert into msg_list(uid, msg, time) values(10001, '好的，谢谢', '2016-05-06 10:00')");
		MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("login", lb))
				.setup().get();
		// Opening the main page starts IMService.
		assertEquals(IMService.class.getName(), shadowOf(m).getNextStartedService().getComponent().getClassName());

		ImageView slide = (ImageView) m.mSlideShowView.getChildAt(0);
		assertEquals(R.drawable.zph1_1, shownRes(slide));
		// Four seconds of main-looper time must move the slide show from its first picture to its
		// second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(R.drawable.zph1_2, shownRes(slide));

		// Both lists get adapters only after the backend answers, so the test waits for them
		// first.
		Idle.untilMain(() -> m.qlv1.getAdapter() != null && m.slv1.getAdapter() != null, 8000);
		assertEquals(8, m.qlv1.getAdapter().getCount());
		View job = m.qlv1.getAdapter().getView(0, null, m.qlv1);
		assertEquals("服务员", text(job, R.id.textView1));
		assertEquals("春城美食餐饮有限公司", text(job, R.id.textViewCom));
		assertEquals("包住", text(job, R.id.textViewLabel2));
		assertEquals(View.VISIBLE, job.findViewById(R.id.mps).getVisibility());
		// Row 2 has no logo: its image view is hidden and a single character is shown in its
		// place.
		View noLogo = m.qlv1.getAdapter().getView(2, null, m.qlv1);
		assertEquals("滇", text(noLogo, R.id.imageViewFaceText));
		assertEquals(View.GONE, noLogo.findViewById(R.id.imageViewFace).getVisibility());
		job.findViewById(R.id.qz_Item_top).performClick();
		opens(shadowOf(m), ShowWebActivity.class, lb);
		// The job row opens ShowWebActivity on SakConfig.QZ_URL with the job id 101 and isA=1 in
		// the query.
		assertEquals(SakConfig.QZ_URL + "?jid=101&isA=1", shadowOf(m).getNextStartedActivity().getStringExtra("url"));

		assertEquals(2, m.slv1.getAdapter().getCount());
		View talk = m.slv1.getAdapter().getView(0, null, m.slv1);
		assertEquals("小明", text(talk, R.id.item_name));
		assertEquals("好的，谢谢", text(talk, R.id.item_msg));
		View other = m.slv1.getAdapter().getView(1, null, m.slv1);
		assertEquals("小红", text(other, R.id.item_name));
		// Long messages are cut: this 18-character message shows its first 15 characters followed
		// by "...".
		assertEquals("明天上午九点来公司面试可以吗？...", text(other, R.id.item_msg));
		talk.findViewById(R.id.item_linear1).performClick();
		assertEquals(3000, opens(shadowOf(m), ImActivity.class, lb));
		assertEquals(10001, ((ListBean) shadowOf(m).getNextStartedActivity().getSerializableExtra("tar")).getUid());
		// Confirming the long-press dialog is answered only with a toast refusing the request.
		talk.findViewById(R.id.item_linear1).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Idle.untilMain(() -> ShadowToast.getTextOfLatestToast() != null, 1000);
		assertEquals("暂时不允许取消订阅", ShadowToast.getTextOfLatestToast());

		// Links and screens pair by index; each link must open its screen with the same LoginBean.
		int[] links = {R.id.qz_button1, R.id.qz_button2, R.id.qz_button3, R.id.qz_button4};
		Class<?>[] screens = {HomeGoodActivity.class, SearchJobActivity.class, UserListActivity.class, SelfActivity.class};
		for (int i = 0; i < links.length; i++) {
			m.findViewById(links[i]).performClick();
			opens(shadowOf(m), screens[i], lb);
		}
	}

	@Test
	public void myPageOpensItsScreensAndLogsOut() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String name = Backend.newUser("小钱");
		LoginBean lb = Backend.savedLogin(name, "pass1234");
		// Marks the welcome screen as seen, so the LoginActivity opened after logout does not
		// start it.
		LoginTest.sql("update init_info set isfirst = 0");
		// A real IMService instance is returned for bindService, so logout acts on this object and
		// isLogout can be checked on it.
		IMService service = Robolectric.buildService(IMService.class).create().get();
		shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
				new ComponentName(app, IMService.class), service.onBind(null));
		SelfActivity s = Robolectric.buildActivity(SelfActivity.class, new Intent(app, SelfActivity.class).putExtra("login", lb))
				.setup().get();
		assertEquals("小钱", s.tv1.getText().toString());
		int[] buttons = {R.id.button2, R.id.button3, R.id.button4};
		Class<?>[] screens = {SelfInfoActivity.class, SelfGCActivity.class, SelfMSActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			s.findViewById(buttons[i]).performClick();
			// Only the info screen is opened for a result, with request code 5000; the others give
			// -1, which is what a plain startActivity records.
			assertEquals(i == 0 ? 5000 : -1, opens(shadowOf(s), screens[i], lb));
		}

		s.findViewById(R.id.button5).performClick();
		// Logout finishes the page after setting login_info's state to 0, marking the service,
		// stopping it and starting LoginActivity.
		Idle.untilMain(() -> s.isFinishing(), 8000);
		assertEquals("0", LoginTest.one("select state from login_info"));
		assertTrue(service.isLogout);
		assertEquals(IMService.class.getName(), shadowOf(s).getNextStoppedService().getComponent().getClassName());
		Intent back = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());

		// LoginActivity built from the logout's own intent must not log in on its own, since state
		// is 0, and shows the saved name with the switch-account control.
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, back).setup().windowFocusChanged(true).get();
		assertNull(LoginTest.started(l, MainActivity.class, 300));
		assertEquals(name, l.tv1.getText().toString());
		assertEquals(View.VISIBLE, l.bt4.getVisibility());
	}
}

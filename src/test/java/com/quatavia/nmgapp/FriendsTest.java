/*
 * Exercises the friend list, user search and profile screens against the StubServers, with two
 * fresh accounts per test. setUp registers both, saving the other account's login first and this
 * user's login last, so login_info holds this user. Helpers open an activity through resume, wait
 * until it has started another activity, and read texts, toasts and images from the screen.
 */
package com.quatavia.nmgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Friends, user search and a user's profile, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	LoginBean me;
	String otherName;
	LoginBean other;

	@Before
	public void setUp() throws Exception {
		initImages();
		otherName = Backend.newUser("阿亮");
		other = Backend.savedLogin(otherName, "pass1234");
		// Order matters: each savedLogin replaces the stored login, so the last one is the user
		// the screens run as.
		me = Backend.savedLogin(Backend.newUser("阿明"), "pass1234");
	}

	/** The stand-ins, and the image loader as LoginActivity.imgInit sets it up before any of these screens opens. */
	static void initImages() {
		Backend.start();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		// setup runs create, start, resume and visible, so the screen is ready for clicks.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static Intent loginIntent(Class<?> c, LoginBean lb) {
		return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("login", lb);
	}

	static Intent started(Activity a, Class<?> c) throws Exception {
		ShadowActivity s = shadowOf(a);
		// Fails if no activity start is recorded within 5000; the next started intent must name
		// the expected class.
		assertTrue(Idle.untilMain(() -> s.peekNextStartedActivity() != null, 5000));
		Intent i = s.getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static boolean shows(Activity a, String text) {
		return Screen.texts(a).contains(text);
	}

	/** The stand-in serves its pictures as 96 px squares; the app's placeholders are smaller. */
	static boolean picture(ImageView iv) {
		// A loaded picture is told apart from a placeholder by its 96 px width.
		return iv.getDrawable() instanceof BitmapDrawable && iv.getDrawable().getIntrinsicWidth() == 96;
	}

	static boolean toast(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void friendsListOpensChatAndSearch() throws Exception {
		// Adding the friend directly on the server gives the list exactly one row, the other user.
		Backend.post("/NMGClient/AddFriend", "loginName", me.getLoginName(), "password", "pass1234", "imID",
				"" + other.getUid());
		UserListActivity a = open(UserListActivity.class, loginIntent(UserListActivity.class, me));
		assertTrue(Idle.untilMain(() -> shows(a, "阿亮"), 5000));
		assertEquals(1, a.ulv1.getAdapter().getCount());
		// The row click must start a chat with the other user as target and this user's login; the
		// search button must pass the same login.
		a.ulv1.getChildAt(0).performClick();
		Intent im = started(a, ImActivity.class);
		assertEquals(other.getUid(), ((ListBean) im.getSerializableExtra("tar")).getUid());
		assertEquals(me.getUid(), ((LoginBean) im.getSerializableExtra("login")).getUid());
		a.findViewById(R.id.button2).performClick();
		Intent search = started(a, SearchUserActivity.class);
		assertEquals(me.getUid(), ((LoginBean) search.getSerializableExtra("login")).getUid());
	}

	SearchUserActivity search(String keyword) throws Exception {
		SearchUserActivity s = open(SearchUserActivity.class, loginIntent(SearchUserActivity.class, me));
		s.kw.setText(keyword);
		// Reset after opening and before the click, so only a toast from this search is read.
		ShadowToast.reset();
		s.search.performClick();
		return s;
	}

	@Test
	public void searchListsMatchingUsersAndOpensChat() throws Exception {
		SearchUserActivity s = search(otherName);
		assertTrue(Idle.untilMain(() -> shows(s, "阿亮"), 5000));
		assertEquals(1, s.ulv1.getAdapter().getCount());
		s.ulv1.getChildAt(0).performClick();
		assertEquals(other.getUid(), ((ListBean) started(s, ImActivity.class).getSerializableExtra("tar")).getUid());
	}

	@Test
	public void searchWithoutKeywordOrWithoutMatchSaysSo() throws Exception {
		// The empty-keyword toast is checked without waiting, so it must be shown during the click
		// itself.
		search("");
		assertTrue(toast("必须输入搜索条件"));
		// No account can match this keyword, so the list must stay empty.
		SearchUserActivity s = search("没有这个人" + otherName);
		assertTrue(Idle.untilMain(() -> toast("此条件下搜索不到用户"), 5000));
		assertEquals(0, s.ulv1.getAdapter().getCount());
	}

	@Test
	public void profileShowsDetailsAndAddsFriend() throws Exception {
		// Year and area are set on the other account through the server, so the profile has values
		// to show.
		Backend.post("/NMGClient/EditSelfInfo", "loginName", other.getLoginName(), "password", "pass1234", "key",
				"year", "value", "27");
		Backend.post("/NMGClient/EditSelfInfo", "loginName", other.getLoginName(), "password", "pass1234", "key",
				"area", "value", "大理");
		ListBean tar = new ListBean();
		tar.setUid(other.getUid());
		UserActivity u = open(UserActivity.class, loginIntent(UserActivity.class, me).putExtra("tar", tar));
		assertTrue(Idle.untilMain(() -> shows(u, "家乡：大理"), 5000));
		assertTrue(shows(u, "性别：男"));
		assertTrue(shows(u, "年龄：27"));
		assertEquals("阿亮", u.tv1.getText().toString());
		// Both images must be real 96 px pictures, not placeholders.
		assertTrue(Idle.untilMain(() -> picture(u.iv1) && picture(u.iv2), 5000));
		u.bt2.performClick();
		assertTrue(Idle.untilMain(() -> toast("添加成功"), 5000));
		// Opening the friend list confirms that the add reached the server.
		UserListActivity f = open(UserListActivity.class, loginIntent(UserListActivity.class, me));
		assertTrue(Idle.untilMain(() -> shows(f, "阿亮"), 5000));
		// Reset so the second toast is not confused with the first; a second add must report the
		// existing friendship.
		ShadowToast.reset();
		u.bt2.performClick();
		assertTrue(Idle.untilMain(() -> toast("已经是好友了"), 5000));
	}
}

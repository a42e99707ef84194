/*
 * Tests HomeGoodActivity, SelfMSActivity, SearchJobActivity, GZListActivity and
 * ShowNetImageActivity against the Backend server started before each test. Rows are read through
 * row and text, where text gives null for a hidden view. Pull-to-refresh and load-more are driven
 * by touch events sent through pull. Effects of likes and sign-ups are checked on the server by
 * reading the job page that jobPage fetches for the user. Tests that withdraw recommendations or
 * invitations on the server put them back in finally blocks, so the seeded lists are complete
 * again for later tests.
 */
package com.quatavia.nmgapp;

import static com.quatavia.nmgapp.FriendsTest.loginIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.limit.util.HttpTool;
import com.limit.util.SakConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Recommended jobs, invitations, job search and a company's jobs with sign-up, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Base address of the server's images; an image id such as 4001 is appended to it.
     */
    static final String IMG = "http://127.0.0.1:18083/faceDump/";

    @Before
    public void start() {
        Backend.start();
    }

    /**
     * A new user for each test, so its likes and sign-ups start empty.
     */
    static LoginBean fresh() throws Exception {
        return Backend.savedLogin(Backend.newUser("求职者"), "pass1234");
    }

    /** Row i as the list shows it (its laid-out child), or as its adapter makes it when scrolled away. */
    static View row(ListView lv, int i) {
        // Gives pending layout 20 ms on the main looper before children are read. Children are
        // indexed from the first visible position: with position 5 at the top, row 8 is child 3.
        // When the row is not laid out, the adapter builds a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View c = lv.getChildAt(i - lv.getFirstVisiblePosition());
        return c != null ? c : lv.getAdapter().getView(i, null, lv);
    }

    /** The text of a view of the row, or null when it (or a parent inside the row) is hidden. */
    static String text(View row, int id) {
        View t = row.findViewById(id);
        // Walks from the view up to, but not including, the row, so a hidden view or any hidden
        // container between them gives null. The row's own visibility is not checked.
        for (View v = t; v != row; v = (View) v.getParent())
            if (v.getVisibility() != View.VISIBLE) return null;
        return ((TextView) t).getText().toString();
    }

    static int count(ListView lv) {
        // A list without an adapter, before the first load ends, counts as empty.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /** A finger drags the list's frame by dy pixels (down > 0 refreshes at the top, up < 0 loads more at the end). */
    static void pull(View frame, ListView lv, float dy) throws Exception {
        // For an upward pull the list is moved to its last row first, so the drag happens at the
        // end and loads more.
        if (dy < 0) lv.setSelection(count(lv) - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // Down, move and up at x 50, 50 ms apart, from y 300 to 300 + dy: with dy = -400 the
        // finger ends at y -100.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 300 + dy, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300 + dy, 0));
    }

    /** The job page as the stand-in serves it to this user (what ShowWebActivity posts). */
    static String jobPage(String jid, LoginBean lb) {
        ArrayList<String[]> q = new ArrayList<>();
        // The same two fields ShowWebActivity posts, so the page reflects this user's likes and
        // sign-up state.
        q.add(new String[] {"sakWebPostIMID", lb.getUid() + ""});
        q.add(new String[] {"sakWebPostLoginName", lb.getLoginName()});
        return new HttpTool().executePost(SakConfig.QZ_URL + "?jid=" + jid + "&isA=1", q);
    }

    static int likes(String jid, LoginBean lb) {
        // Fails the test unless the page shows a like count; the count is the first digits right
        // before the likes text.
        Matcher m = Pattern.compile("(\\d+) 人喜欢").matcher(jobPage(jid, lb));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void recommendedJobs_pageLikeAndOpen() throws Exception {
        LoginBean lb = fresh();
        HomeGoodActivity a = Robolectric.buildActivity(HomeGoodActivity.class, loginIntent(HomeGoodActivity.class, lb)).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.content_view);
        // The first page holds 8 recommendations. On row 0, the third label is hidden, and so is
        // the letter in place of a logo, because this company has a logo.
        assertTrue(Idle.untilMain(() -> count(lv) == 8, 5000));
        View r0 = row(lv, 0);
        assertEquals("服务员", text(r0, R.id.textView1));
        assertEquals("春城美食餐饮有限公司", text(r0, R.id.textViewCom));
        assertEquals("3000", text(r0, R.id.textViewMoney));
        assertEquals("餐饮", text(r0, R.id.textViewType));
        assertEquals("昆明", text(r0, R.id.textViewArea));
        assertEquals("2016-05-03 10:00", text(r0, R.id.textViewTime));
        assertEquals("包住", text(r0, R.id.textViewLabel2));
        assertNull(text(r0, R.id.textViewLabel3));
        assertNull(text(r0, R.id.imageViewFaceText));
        // the company's logo is downloaded once, kept in cache_img, and shown from there afterwards
        assertTrue(Idle.untilMain(() -> cached(a, IMG + "4001"), 5000));
        // Once cached, the logo is 96 px wide both in the laid-out row and in a row built afresh,
        // without waiting.
        assertEquals(96, logoWidth(row(lv, 0)));
        assertEquals(96, logoWidth(lv.getAdapter().getView(0, null, lv))); // at once, from the cache
        // a company without a logo shows its first letter; six labels show as five
        assertEquals("滇", text(row(lv, 2), R.id.imageViewFaceText));
        assertEquals("节日福利", text(row(lv, 3), R.id.textViewLabel5));

        View frame = a.findViewById(R.id.refresh_view);
        // Pulling up at the end loads one more job, making 9 rows; pulling down at the top reloads
        // the first page of 8.
        pull(frame, lv, -400);
        assertTrue(Idle.untilMain(() -> count(lv) == 9, 5000));
        assertEquals("货车司机", text(row(lv, 8), R.id.textView1));
        // The test lets a second of main-looper time pass between the two pulls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        lv.setSelection(0);
        pull(frame, lv, 400);
        assertTrue(Idle.untilMain(() -> count(lv) == 8, 5000));
        assertEquals("服务员", text(row(lv, 0), R.id.textView1));

        int liked = likes("101", lb);
        row(lv, 0).findViewById(R.id.imageViewZan).performClick();
        assertTrue(Idle.untilMain(() -> "系统已经记录您的喜好".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Tapping the like icon must raise the server's like count for job 101 by exactly one.
        assertEquals(liked + 1, likes("101", lb));

        row(lv, 0).findViewById(R.id.qz_Item_top).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowWebActivity.class.getName(), web.getComponent().getClassName());
        // The row opens job 101 with isA=1, plus the user's uid and login name.
        assertEquals(SakConfig.QZ_URL + "?jid=101&isA=1", web.getStringExtra("url"));
        assertEquals(lb.getUid(), web.getLongExtra("uid", 0));
        assertEquals(lb.getLoginName(), web.getStringExtra("username"));

        // the companies take back every recommendation: a refresh empties the list
        JSONArray rec = new JSONObject(Backend.post("/jmxClient/GetRE", "k", lb.getLoginName(), "v", "pass1234",
                "start", "0", "count", "99")).getJSONArray("rows");
        try {
            for (int i = 0; i < rec.length(); i++) Backend.post("/stub/Recommend", "jid", "" + rec.getJSONObject(i).get("id"), "rec", "false");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            pull(frame, lv, 400);
            // Both conditions are checked: an adapter count of 0 and no children left on screen.
            assertTrue(Idle.untilMain(() -> count(lv) == 0 && lv.getChildCount() == 0, 5000));
        } finally {
            for (int i = 0; i < rec.length(); i++) Backend.post("/stub/Recommend", "jid", "" + rec.getJSONObject(i).get("id"));
        }
    }

    static int logoWidth(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageViewFace)).getDrawable()).getBitmap().getWidth();
    }

    static boolean cached(HomeGoodActivity a, String url) {
        // A row counts as cached only when its stored image is non-empty; the cursor is closed
        // before returning.
        Cursor c = a.db.rawQuery("select length(img) from cache_img where url = ?", new String[] {url});
        boolean has = c.moveToFirst() && c.getInt(0) > 0;
        c.close();
        return has;
    }

    @Test
    public void invitations_showRemarkAndOpenTheJob() throws Exception {
        // The seeded demo account already has two invitations, each with a remark.
        LoginBean lb = Backend.savedLogin("demo", "123456");
        Activity a = Robolectric.buildActivity(SelfMSActivity.class, loginIntent(SelfMSActivity.class, lb)).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.content_view);
        assertTrue(Idle.untilMain(() -> count(lv) == 2, 5000));
        View r0 = row(lv, 0);
        assertEquals("分拣员", text(r0, R.id.textView1));
        assertEquals("夜班有补贴", text(r0, R.id.textViewRemark));
        // Row 0 shows no state text.
        assertNull(text(r0, R.id.textViewState));
        assertEquals("欢迎明天来面试", text(row(lv, 1), R.id.textViewRemark));
        r0.findViewById(R.id.qz_Item_top).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowWebActivity.class.getName(), web.getComponent().getClassName());
        // An invitation opens its job with f41=1 added to the address.
        assertEquals(SakConfig.QZ_URL + "?jid=201&isA=1&f41=1", web.getStringExtra("url"));

        // the invitations are withdrawn: a refresh empties the list
        try {
            // Posting Invite for a job without a remark withdraws it. The finally block posts both
            // again with their remarks, job 101 first, so the order matches the original seed.
            for (String jid : new String[] {"101", "201"}) Backend.post("/stub/Invite", "uid", "" + lb.getUid(), "jid", jid);
            pull(a.findViewById(R.id.refresh_view), lv, 400);
            assertTrue(Idle.untilMain(() -> count(lv) == 0 && lv.getChildCount() == 0, 5000));
        } finally {
            Backend.post("/stub/Invite", "uid", "" + lb.getUid(), "jid", "101", "remark", "欢迎明天来面试");
            Backend.post("/stub/Invite", "uid", "" + lb.getUid(), "jid", "201", "remark", "夜班有补贴");
        }
    }

    @Test
    public void jobSearch_listsCompaniesPagesAndOpensOne() throws Exception {
        LoginBean lb = fresh();
        Activity a = Robolectric.buildActivity(SearchJobActivity.class, loginIntent(SearchJobActivity.class, lb)).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.gz_list1);
        EditText kw = (EditText) a.findViewById(R.id.keyword);
        Button search = (Button) a.findViewById(R.id.search);
        // An empty keyword gives a toast and sets no adapter, so the count stays 0.
        search.performClick();
        assertEquals("必须输入搜索条件", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(lv));

        kw.setText("有限公司");
        search.performClick();
        // The wait needs both 8 results and a GZListAdapter, so an earlier adapter type does not
        // satisfy it.
        assertTrue(Idle.untilMain(() -> count(lv) == 8 && lv.getAdapter() instanceof GZListAdapter, 5000));
        assertEquals("春城美食餐饮有限公司", text(row(lv, 0), R.id.gz_name));
        assertEquals("包吃", text(row(lv, 0), R.id.label1));
        assertNull(text(row(lv, 0), R.id.job3));
        // Row 2's company has enough jobs to fill the fifth slot and show the more link in the
        // sixth, and enough labels to show the fifth label.
        View big = row(lv, 2);
        assertEquals("金马建材有限公司", text(big, R.id.gz_name));
        assertEquals("文员", text(big, R.id.job5));
        assertEquals("更多", text(big, R.id.job6));
        assertEquals("节日福利", text(big, R.id.label5));

        View frame = a.findViewById(R.id.gz_refresh_view);
        pull(frame, lv, -400);
        assertTrue(Idle.untilMain(() -> count(lv) == 9, 5000));
        assertEquals("安宁钢材有限公司", text(row(lv, 8), R.id.gz_name));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        lv.setSelection(0);
        pull(frame, lv, 400);
        assertTrue(Idle.untilMain(() -> count(lv) == 8, 5000));

        // Opens GZListActivity for company 50, passing its name and the login.
        row(lv, 2).findViewById(R.id.item).performClick();
        Intent gz = shadowOf(a).getNextStartedActivity();
        assertEquals(GZListActivity.class.getName(), gz.getComponent().getClassName());
        assertEquals("50", gz.getStringExtra("cid"));
        assertEquals("金马建材有限公司", gz.getStringExtra("cname"));
        assertEquals(lb.getUid(), ((LoginBean) gz.getSerializableExtra("login")).getUid());

        kw.setText("没有这样的企业");
        search.performClick();
        // A search without results swaps in QZListNullAdapter, whose row shows the empty message.
        assertTrue(Idle.untilMain(() -> lv.getAdapter() instanceof QZListNullAdapter, 5000));
        assertTrue(Screen.texts(a).contains("当前条件下还没有招聘企业"));
    }

    static GZListActivity company(LoginBean lb) throws Exception {
        // the app's start (LoginActivity) sets up the image loader before any screen uses it
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        // Company 50 with type 9; the list is ready once GZInfoListAdapter is set.
        Intent i = loginIntent(GZListActivity.class, lb).putExtra("cid", "50").putExtra("type", "9").putExtra("cname", "金马建材有限公司");
        GZListActivity a = Robolectric.buildActivity(GZListActivity.class, i).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.content_view);
        assertTrue(Idle.untilMain(() -> lv.getAdapter() instanceof GZInfoListAdapter, 5000));
        return a;
    }

    static void tick(GZListActivity a, int i, boolean on) {
        ListView lv = (ListView) a.findViewById(R.id.content_view);
        ((CheckBox) row(lv, i).findViewById(R.id.checkBox1)).setChecked(on);
    }

    @Test
    public void companyJobs_showImagesAndSignUpTheTickedOnes() throws Exception {
        LoginBean lb = fresh();
        GZListActivity a = company(lb);
        assertEquals("金马建材有限公司", ((TextView) a.findViewById(R.id.title)).getText().toString());
        ListView lv = (ListView) a.findViewById(R.id.content_view);
        // Six jobs. Row 0 uses the full layout, so b_money is hidden; row 1 uses the compact one,
        // which hides gday and shows b_money and b_time.
        assertEquals(6, count(lv));
        View full = row(lv, 0);
        assertEquals("搬运工", text(full, R.id.gname));
        assertEquals("4000", text(full, R.id.gmoney2));
        assertEquals("力气大", text(full, R.id.gdes));
        assertEquals("节日福利", text(full, R.id.label5));
        assertNull(text(full, R.id.b_money));
        View compact = row(lv, 1);
        assertNull(text(compact, R.id.gday));
        assertEquals("3800", text(compact, R.id.b_money));
        assertEquals("8:00-17:00", text(compact, R.id.b_time));

        // imageView2 opens image 4512 full size, and the loaded bitmap is 96 px wide. imageView4
        // opens nothing.
        a.findViewById(R.id.imageView2).performClick();
        Intent img = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowNetImageActivity.class.getName(), img.getComponent().getClassName());
        assertEquals(IMG + "4512", img.getStringExtra("url"));
        Activity big = Robolectric.buildActivity(ShowNetImageActivity.class, img).setup().get();
        ImageView iv = (ImageView) big.findViewById(R.id.image_view);
        assertTrue(Idle.untilMain(() -> iv.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == 96, 5000));
        a.findViewById(R.id.imageView4).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        // Rows map to job ids from 501 upward, so ticking rows 0 and 2 signs up jobs 501 and 503
        // and leaves 502 out.
        tick(a, 0, true);
        tick(a, 2, true);
        // a ticked job's row made again (scrolled off and back) still shows the tick
        assertTrue(((CheckBox) lv.getAdapter().getView(2, null, lv).findViewById(R.id.checkBox1)).isChecked());
        a.findViewById(R.id.button3).performClick();
        assertTrue(Idle.untilMain(() -> "报名成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(jobPage("501", lb).contains("你已报名"));
        assertTrue(jobPage("503", lb).contains("你已报名"));
        assertTrue(jobPage("502", lb).contains("你还没有报名"));
    }

    @Test
    public void signUp_needsATickAndLeavesUntickedJobsOut() throws Exception {
        LoginBean lb = fresh();
        GZListActivity a = company(lb);
        // With nothing ticked, only a toast is shown.
        a.findViewById(R.id.button3).performClick();
        assertEquals("还没有选择岗位", ShadowToast.getTextOfLatestToast());
        tick(a, 3, true);
        tick(a, 4, true);
        // A tick removed before sending leaves that job out: only row 4, job 505, is signed up,
        // and job 504 stays open.
        tick(a, 3, false);
        a.findViewById(R.id.button3).performClick();
        assertTrue(Idle.untilMain(() -> "报名成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(jobPage("505", lb).contains("你已报名"));
        assertTrue(jobPage("504", lb).contains("你还没有报名"));
    }

    @Test
    public void companyJobs_serverErrorSaysSoAndStopsWaiting() throws Exception {
        // Makes the server fail the job-list call, so the screen must show its failure toast and
        // leave the list empty.
        Backend.post("/stub/Down", "name", "JobList");
        Intent i = loginIntent(GZListActivity.class, fresh()).putExtra("cid", "50").putExtra("type", "9").putExtra("cname", "金马建材有限公司");
        GZListActivity a = Robolectric.buildActivity(GZListActivity.class, i).setup().get();
        assertTrue(Idle.untilMain(() -> "职位加载失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(0, count((ListView) a.findViewById(R.id.content_view)));
    }

    @Test
    public void callButton_offersTheServiceNumberAndDialsIt() throws Exception {
        GZListActivity a = company(fresh());
        a.findViewById(R.id.button2).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertEquals("客服电话：400-000-0000", shadowOf(d).getMessage().toString());
        // Confirming the dialog places the call with the dashes removed from the shown number.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work so the call intent has started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getDataString());
    }
}

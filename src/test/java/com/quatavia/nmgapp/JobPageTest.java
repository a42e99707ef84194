/*
 * Tests the job page (ShowWebActivity) and the news page (ShowWebNewActivity) by driving their
 * WebView clients directly. The PostingWebView shadow records what postUrl sends. postedPage
 * replays that post through HttpTool to get the HTML the server returns, so links found in it can
 * be fed back in. Links are followed through link, which calls the activity's
 * shouldOverrideUrlLoading. Title and file-chooser events go straight to the WebChromeClient. News
 * pages are reached through a msg_list row inserted by history.
 */
package com.quatavia.nmgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.limit.util.HttpTool;
import com.limit.util.SakConfig;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The job page (ShowWebActivity) and the news page (ShowWebNewActivity) on the shadow WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobPageTest.PostingWebView.class)
public class JobPageTest {
    /**
     * The job page opened with isA=1; every test that opens this address expects it to be posted
     * rather than loaded.
     */
    static final String JOB = SakConfig.QZ_URL + "?jid=101&isA=1";

    /** Robolectric's WebView ignores postUrl: this one keeps what was posted and then shows that address. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so the values outlive the shadow instance; start resets them before each test,
         * so a null means nothing was posted in the current test.
         */
        static String url, body;

        @Implementation
        protected void postUrl(String u, byte[] data) {
            url = u;
            body = new String(data);
            // Loads the posted address, so the shadow's last loaded URL is the page the post
            // opened; the activity's later link checks then see that page as current.
            loadUrl(u);
        }
    }

    /**
     * A fresh user logged in before each test, whose uid and name the pages post.
     */
    LoginBean lb;

    @Before
    public void start() throws Exception {
        PostingWebView.url = PostingWebView.body = null;
        lb = Backend.savedLogin(Backend.newUser("看岗位"), "pass1234");
    }

    /** The extras QZListAdapter puts when a job row is tapped. */
    Intent jobIntent(Class<?> c, String url) {
        // The activity reads the page address from "url", and the user from "login", "uid" and
        // "username".
        return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("login", lb).putExtra("url", url)
                .putExtra("uid", lb.getUid()).putExtra("username", lb.getLoginName());
    }

    static WebView web(Activity a) {
        return (WebView) a.findViewById(R.id.web1);
    }

    /**
     * Returns true when the activity handles the link itself instead of letting the WebView load
     * it.
     */
    static boolean link(Activity a, String url) {
        return shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
    }

    /** The page the stand-in answers to what the WebView posted. */
    static String postedPage() {
        // The body is split on "&" and then on the first "=" only, so a value containing "=" stays
        // whole: "sakWebPostIMID=7&sakWebPostLoginName=a" gives the pairs (sakWebPostIMID, 7) and
        // (sakWebPostLoginName, a). No URL decoding is done.
        ArrayList<String[]> q = new ArrayList<>();
        for (String kv : PostingWebView.body.split("&")) q.add(kv.split("=", 2));
        return new HttpTool().executePost(PostingWebView.url, q);
    }

    static Intent started(Activity a, Class<?> c) throws Exception {
        // A one-element array lets the lambda keep the intent. getNextStartedActivity removes the
        // intent from the queue, so the short-circuit stops polling once one has been taken.
        Intent[] i = new Intent[1];
        Idle.untilMain(() -> i[0] != null || (i[0] = shadowOf(a).getNextStartedActivity()) != null, 5000);
        assertEquals(c.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    @Test
    public void jobPage_postsTheUserAndItsChatLinkOpensTheChat() throws Exception {
        ShowWebActivity a = Robolectric.buildActivity(ShowWebActivity.class, jobIntent(ShowWebActivity.class, JOB)).setup().get();
        assertEquals(JOB, PostingWebView.url);
        // The post body is exactly the user's uid followed by the login name, in that order.
        assertEquals("sakWebPostIMID=" + lb.getUid() + "&sakWebPostLoginName=" + lb.getLoginName(), PostingWebView.body);
        String page = postedPage();
        assertTrue(page.contains("看岗位，你还没有报名"));
        // Takes the first sakWeb link in the page; the page served to this user links to a chat
        // with uid 10011.
        Matcher m = Pattern.compile("href=\"(sakWeb://[^\"]+)\"").matcher(page);
        assertTrue(m.find());
        // true means the activity used the link to open ImActivity, with the target user and the
        // same login as extras.
        assertTrue(link(a, m.group(1)));
        Intent im = started(a, ImActivity.class);
        ListBean tar = (ListBean) im.getSerializableExtra("tar");
        assertEquals(10011, tar.getUid());
        assertEquals("小红", tar.getUserName());
        assertEquals(lb.getUid(), ((LoginBean) im.getSerializableExtra("login")).getUid());
    }

    /**
     * With isGet the address is loaded rather than posted. Later QZ links load in place. With no
     * active network, a link loads the bundled 404 page instead.
     */
    @Test
    public void jobPage_getLoadsTheAddressAndOtherLinksNeedTheNetwork() throws Exception {
        String url = SakConfig.QZ_URL + "?jid=201";
        ShowWebActivity a = Robolectric.buildActivity(ShowWebActivity.class,
                jobIntent(ShowWebActivity.class, url).putExtra("isGet", true)).setup().get();
        assertNull(PostingWebView.url);
        assertEquals(url, shadowOf(web(a)).getLastLoadedUrl());
        String next = SakConfig.QZ_URL + "?jid=102";
        assertTrue(link(a, next));
        assertEquals(next, shadowOf(web(a)).getLastLoadedUrl());
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the activity swap in the local asset for the next
        // link.
        shadowOf(cm).setActiveNetworkInfo(null);
        link(a, SakConfig.QZ_URL + "?jid=301");
        assertEquals("file:///android_asset/local/404.html", shadowOf(web(a)).getLastLoadedUrl());
        java.io.InputStream page = a.getAssets().open("local/404.html");
        assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<h1>网络不可用</h1>"));
    }

    @Test
    public void jobPage_loginLinkReturnsNameAndPassword() throws Exception {
        // Commands only count on the job site: once a link has led to another host, a tologin link
        // or title is ignored until a link back to JOB.
        ShowWebActivity a = Robolectric.buildActivity(ShowWebActivity.class, jobIntent(ShowWebActivity.class, JOB)).setup().get();
        // a page of another site, reached by a link, gives no commands
        link(a, "http://localhost:9/other");
        link(a, "sakWeb://option=tologin,lname=nmg_test,password=x");
        shadowOf(web(a)).getWebChromeClient().onReceivedTitle(web(a), "sakWeb://option=tologin,lname=nmg_test,password=x");
        assertFalse(a.isFinishing());
        link(a, JOB);
        // A tologin command finishes the activity with RESULT_OK and an intent for LoginActivity
        // carrying the name in "ln" and the password in "pa".
        link(a, "sakWeb://option=tologin,lname=nmg_demo,password=123456");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent back = shadowOf(a).getResultIntent();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("nmg_demo", back.getStringExtra("ln"));
        assertEquals("123456", back.getStringExtra("pa"));
    }

    @Test
    public void fileInputOfAPage_getsThePickedFile() throws Exception {
        // Both web activities must answer a page's file input the same way: open a chooser for a
        // result and pass the picked Uri to the page's callback.
        for (Class<? extends Activity> c : java.util.List.of(ShowWebActivity.class, ShowWebNewActivity.class)) {
            Activity a = Robolectric.buildActivity(c, jobIntent(c, JOB)).setup().get();
            Uri[][] got = new Uri[1][];
            // Returning true tells the WebView the activity will call back with the files itself.
            assertTrue(shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), v -> got[0] = v, null));
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Uri file = Uri.parse("content://files/cv.pdf");
            // The chooser's result is delivered as if the user had picked one file; the callback
            // gets an array whose first entry is that Uri.
            shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
            assertEquals(file, got[0][0]);
        }
    }

    @Test
    public void sharePage_sendsToFriendTimelineAndSms() throws Exception {
        // A page title starting with "Share " opens the share menu. Options 0 and 1 send a WeChat
        // webpage request to a friend or to the timeline; option 2 opens an SMS with the link. In
        // every case the shared link is the page address plus "&customerindexid=1".
        ShowWebActivity a = Robolectric.buildActivity(ShowWebActivity.class, jobIntent(ShowWebActivity.class, JOB)).setup().get();
        String shared = JOB + "&customerindexid=1";
        for (int option = 0; option < 3; option++) {
            shadowOf(web(a)).getWebChromeClient().onReceivedTitle(web(a), "Share 服务员");
            Dialog menu = ShadowDialog.getLatestDialog();
            assertTrue(menu.isShowing());
            GridView grid = (GridView) menu.findViewById(R.id.gridview);
            assertEquals("朋友圈", ((java.util.Map<?, ?>) grid.getAdapter().getItem(1)).get("itemText"));
            // Cleared each round, so the check below sees only the request made by this option.
            WXAPIFactory.lastReq = null;
            // Clicking an item must also dismiss the menu before anything else is checked.
            grid.performItemClick(null, option, option);
            assertFalse(menu.isShowing());
            if (option < 2) {
                SendMessageToWX.Req req = WXAPIFactory.lastReq;
                assertEquals(option == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
                assertEquals(shared, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
                assertTrue(req.message.thumbData.length > 0);
            } else {
                Intent sms = shadowOf(a).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, sms.getAction());
                assertEquals("vnd.android-dir/mms-sms", sms.getType());
                assertTrue(sms.getStringExtra("sms_body").endsWith(shared));
            }
        }
        // The WeChat API must have been created with the app's configured app id.
        assertEquals(SakConfig.WEIXIN_APPID, WXAPIFactory.lastAppId);
    }

    /** A news item as the IM service stores it (type 7) from the public account. */
    ShowHistoryActivity history(String json) {
        // The row's msg is the sakFF key followed by the JSON, matching how the test expects news
        // to be stored; the helper is closed right after the insert, before the activity opens the
        // database.
        SakSQLiteHelper h = new SakSQLiteHelper(RuntimeEnvironment.getApplication(), SakConfig.DATABASE_NAME, null,
                SakConfig.DATABASE_VERSION);
        ContentValues cv = new ContentValues();
        cv.put("mid", 1);
        cv.put("uid", 10000);
        cv.put("gid", 0);
        cv.put("msg", "\"sakFF\":" + json);
        cv.put("time", "2016-05-06 08:00");
        cv.put("fromType", 1);
        cv.put("msgType", 7);
        cv.put("msgState", 2);
        h.getWritableDatabase().insert("msg_list", null, cv);
        h.close();
        ListBean tar = new ListBean();
        tar.setUid(10000);
        tar.setUserName("招聘助手");
        tar.setRemark("");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowHistoryActivity.class).putExtra("login", lb).putExtra("tar", tar);
        // The activity shows the history with the target uid 10000, so the inserted row is its
        // only entry.
        return Robolectric.buildActivity(ShowHistoryActivity.class, i).setup().get();
    }

    static View newsRow(ShowHistoryActivity h) {
        ListView lv = (ListView) h.findViewById(R.id.listView1);
        // A null convertView makes the adapter build row 0 afresh, with its own click listeners,
        // whatever the list has laid out.
        return lv.getAdapter().getView(0, null, lv);
    }

    /**
     * A news item with one extra row: tapping the row's list1 entry opens that row's url, and
     * tapping image1 opens the item's top url. For this item the page is loaded directly, so
     * nothing is posted.
     */
    @Test
    public void newsItemOfTheHistory_opensItsPage() throws Exception {
        String top = SakConfig.QZ_URL + "?jid=201", more = SakConfig.QZ_URL + "?jid=102";
        ShowHistoryActivity h = history("{\"tit\":\"本周好岗位\",\"img\":9001,\"text\":\"夜班补贴\",\"url\":\"" + top
                + "\",\"size\":1,\"rows\":[{\"tit\":\"厨师助理\",\"img\":9002,\"text\":\"包吃\",\"url\":\"" + more + "\"}]}");
        View row = newsRow(h);
        assertTrue(Screen.texts(h).contains("本周好岗位"));
        row.findViewById(R.id.list1).performClick();
        Intent news = started(h, ShowWebNewActivity.class);
        assertEquals(more, news.getStringExtra("url"));
        Activity a = Robolectric.buildActivity(ShowWebNewActivity.class, news).setup().get();
        assertEquals(more, shadowOf(web(a)).getLastLoadedUrl());
        assertNull(PostingWebView.url);
        row.findViewById(R.id.image1).performClick();
        assertEquals(top, started(h, ShowWebNewActivity.class).getStringExtra("url"));
    }

    /**
     * A news item with "get":false opens its page by posting the user, like the job page, and that
     * page handles toim and tologin links as ShowWebActivity does.
     */
    @Test
    public void newsPage_postsTheUserAndHandlesChatAndLoginLinks() throws Exception {
        ShowHistoryActivity h = history("{\"tit\":\"报名须知\",\"img\":9003,\"text\":\"\",\"url\":\"" + JOB
                + "\",\"get\":false,\"size\":0,\"rows\":[]}");
        newsRow(h).findViewById(R.id.image1).performClick();
        ShowWebNewActivity a = Robolectric.buildActivity(ShowWebNewActivity.class, started(h, ShowWebNewActivity.class)).setup().get();
        assertEquals(JOB, PostingWebView.url);
        assertTrue(postedPage().contains("看岗位，你还没有报名"));
        // A toim link opens ImActivity for the uid given in the link.
        link(a, "sakWeb://option=toim,uid=10011,jid=101");
        assertEquals(10011, ((ListBean) started(a, ImActivity.class).getSerializableExtra("tar")).getUid());
        link(a, "sakWeb://option=tologin,lname=nmg_test,password=123456");
        assertTrue(a.isFinishing());
        assertEquals("nmg_test", shadowOf(a).getResultIntent().getStringExtra("ln"));
        // Runs whatever the finishing activity has left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Test helpers that reach the StubServers over HTTP the way the app does. newUser registers an
 * account by fetching the SMS code the server prints and posting it with the registration.
 * savedLogin logs that account in and writes the single login_info row LoginActivity would leave,
 * so a screen opened afterwards finds a logged-in user.
 */
package com.quatavia.nmgapp;

import android.database.sqlite.SQLiteDatabase;

import com.limit.util.HttpTool;
import com.limit.util.SakConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/** The stand-in servers as a user meets them: fresh accounts, and a saved login as LoginActivity leaves it. */
final class Backend {
    /**
     * Seeded from the clock so that accounts made in different runs against the same servers get
     * different names and numbers.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    static void start() {
        StubServers.startAll();
    }

    static String post(String path, String... kv) {
        ArrayList<String[]> q = new ArrayList<>();
        // Pairs the arguments as name and value; an unpaired last argument is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) q.add(new String[] {kv[i], kv[i + 1]});
        return new HttpTool().executePost("http://" + SakConfig.DHADDRESS + path, q);
    }

    /** The code the stand-in "texts" to a mobile: it prints it where an SMS would go. */
    static String smsCode(String loginName, String mobile) {
        // System.out is swapped for a buffer only around the post and is restored in finally, even
        // if the post throws; the code is then read from the buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            post("/NMGClient/SendRegCode", "loginName", loginName, "mobile", mobile);
        } finally {
            System.setOut(old);
        }
        // Only the first line matching this mobile counts, and the code must be four digits.
        Matcher m = Pattern.compile("\\[sms\\] " + mobile + " code (\\d{4})").matcher(buf.toString());
        if (!m.find()) throw new AssertionError("no code sent to " + mobile + ": " + buf);
        return m.group(1);
    }

    /** Registers a new user (name without SakConfig.FRONT, password "pass1234"); returns the typed name. */
    static String newUser(String nick) {
        start();
        int n = SEQ.incrementAndGet();
        String name = "user" + n;
        // The number is zero-padded to eight digits: n = 42 gives user42 and 13900000042.
        String mobile = String.format("139%08d", n);
        // The server sees the prefixed name; callers type the unprefixed one.
        String code = smsCode(SakConfig.FRONT + name, mobile);
        post("/NMGClient/RegUser", "loginName", SakConfig.FRONT + name, "password", "pass1234", "userName", nick,
                "realName", "测试", "sex", "0", "mobile", mobile, "code", code);
        return name;
    }

    /** Logs in through ClientLogin and saves login_info (state 1) as LoginActivity does; returns the bean. */
    static LoginBean savedLogin(String name, String password) throws Exception {
        start();
        String ln = SakConfig.FRONT + name;
        ArrayList<String[]> q = new ArrayList<>();
        q.add(new String[] {"loginName", ln});
        q.add(new String[] {"password", password});
        JSONObject r = new JSONObject(new HttpTool().executePost(
                "http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/ClientLogin", q));
        LoginBean lb = new LoginBean();
        lb.setSuccess(true);
        lb.setUid(r.getLong("uid"));
        lb.setLoginName(ln);
        lb.setPassword(password);
        // The server sends the user name URL-encoded.
        lb.setUserName(java.net.URLDecoder.decode(r.getString("userName"), "utf-8"));
        lb.setSign("");
        lb.setMenu("");
        lb.setAvatarCode(r.getString("avatarCode"));
        lb.setBgImgCode(r.getString("bgImgCode"));
        lb.setAreaId(r.getLong("areaId"));
        lb.setAreaName("");
        lb.setAreaImgCode(r.getString("areaImgCode"));
        lb.setKey(r.getString("key"));
        lb.setCity("昆明");
        lb.setCityValue("2");
        lb.setState(1);
        SQLiteDatabase db = new SakSQLiteHelper(RuntimeEnvironment.getApplication(), SakConfig.DATABASE_NAME, null,
                SakConfig.DATABASE_VERSION).getWritableDatabase();
        // Emptying the table first leaves exactly one saved login, the latest.
        db.execSQL("delete from login_info");
        db.execSQL("insert into login_info(uid, loginName, password, userName, sign, menu, img, imgb, areaId, areaName,"
                + " areaImg, state, key, city, cityValue) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?, ?)",
                new Object[] {lb.getUid(), ln, password, lb.getUserName(), "", "", lb.getAvatarCode(),
                        lb.getBgImgCode(), lb.getAreaId(), "", lb.getAreaImgCode(), lb.getKey(), "昆明", "2"});
        db.close();
        return lb;
    }
}

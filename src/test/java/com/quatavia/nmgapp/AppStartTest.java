/*
 * Checks that the app starts on its login screen. With the StubServers running, it resolves the
 * launcher activity from the manifest and builds it through create, start and resume. It then
 * prints the screen and expects a LoginActivity with its first input and button visible.
 */
package com.quatavia.nmgapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServers;

/** The start: SakApp and the manifest's launcher activity, against the stand-in servers; prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherShowsLoginScreen() throws Exception {
        StubServers.startAll();
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SakApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        // The condition never holds, so the call is used only for its limit of 500 before the
        // screen is printed.
        Idle.untilMain(() -> false, 500);
        Screen.print(a);
        assertTrue(a instanceof LoginActivity);
        LoginActivity login = (LoginActivity) a;
        assertEquals(View.VISIBLE, login.et1.getVisibility());
        assertEquals(View.VISIBLE, login.bt1.getVisibility());
    }
}

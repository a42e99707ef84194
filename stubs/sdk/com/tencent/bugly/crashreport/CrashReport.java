// Stand-in for Tencent Bugly's crash reporting SDK (com.tencent.bugly:crashreport). The real SDK uploads
// to its own servers, which can't be reached here: this one keeps the crash reports on the device instead.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
	private static String appId = null;

	public static synchronized void initCrashReport(Context context, String appId, boolean isDebug) {
		if (CrashReport.appId != null) {
			return;
		}
		CrashReport.appId = appId;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Log.e("CrashReport", "crash in " + t.getName() + " (app " + CrashReport.appId + ")", e);
				if (previous != null) {
					previous.uncaughtException(t, e);
				}
			}
		});
	}
}

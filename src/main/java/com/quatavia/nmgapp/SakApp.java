/*
 * Application subclass that stores its first instance in a static field and hands that instance to
 * Bugly crash reporting before super.onCreate runs.
 */
package com.quatavia.nmgapp;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

// 在腾讯bugly中全局初始化
public class SakApp extends Application {
	private static Application instance = null;
	
	@Override
	public void onCreate() {
		synchronized (this) {
			if (instance == null) {
				instance = this;
			}
			CrashReport.initCrashReport(instance, "YOUR_BUGLY_APP_ID", false);
		}
		super.onCreate();
	}
}

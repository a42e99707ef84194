// Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi): records the application context.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context appContext = null;

	public static void initialize(Context context) {
		appContext = context;
	}
}

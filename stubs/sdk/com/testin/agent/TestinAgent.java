// Stand-in for the Testin crash/analytics agent (com.testin.agent.TestinAgent): records the calls only.
package com.testin.agent;

import android.content.Context;

public class TestinAgent {

	public static volatile String appKey = null;
	public static volatile boolean localDebug = false;

	public static void init(Context context, String key) {
		appKey = key;
	}

	public static void setLocalDebug(boolean debug) {
		localDebug = debug;
	}
}

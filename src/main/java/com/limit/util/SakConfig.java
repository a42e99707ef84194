/*
 * Holds fixed settings: server hosts and ports, the local database name and version, a table
 * prefix, the update file name, an app id, the notification icon and feature switches. Every host
 * shown points at 127.0.0.1.
 */
package com.limit.util;

import com.quatavia.nmgapp.R;

public class SakConfig {

	public static final String IP = "127.0.0.1";
	public static final int IMU_PORT = 18081;
	public static final int API_PORT = 18082;
	public static final String DHADDRESS = "127.0.0.1:18083";
	public static final String IMAGE_IP = "127.0.0.1";
	public static final int IMAGE_VIEW_PORT = 18083;
	public static final String FF_URL = "127.0.0.1:18083/ff/";
	public static final String QZ_URL = "http://127.0.0.1:18083/job";
	public static final String SERVER_IP = "127.0.0.1";
	public static final int SERVER_PORT = 18090;

	public static final String DATABASE_NAME = "nmgapp.db";
	public static final int DATABASE_VERSION = 1;
	public static final String FRONT = "nmg_";
	public static final String UPDATE_SAVENAME = "nmgapp.apk";
	public static final String WEIXIN_APPID = "wxnmgapp";
	/**
	 * A resource id from R, so this constant follows the app's generated resources.
	 */
	public static final int NOTICE_ICON = R.drawable.ic_launcher;

	public static final boolean BUTTON_REG_ENABLE = true;
	public static final boolean WELCOME_ENABLE = true;
	public static final boolean TEST_ENABLE = false;
	public static final boolean LOCATION_START = false;
	public static final boolean LOCATION_SEND_START = false;
}

// Stand-in for the WeChat open SDK's WXAPIFactory (com.tencent.mm.sdk.openapi): no WeChat, no network.
// The api it makes records the registered app id and the last request sent (lastAppId, lastReq) for tests.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	public static volatile String lastAppId = null;
	public static volatile SendMessageToWX.Req lastReq = null;

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				lastAppId = id;
				return appId.equals(id);
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				lastReq = req;
				return true;
			}
		};
	}
}

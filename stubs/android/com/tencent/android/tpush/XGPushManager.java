/*
 * Stand-in for the QQ (XG) push SDK's registration: the device keeps one token, made on its first
 * registration, and each registration hands it to the callback.
 */
package com.tencent.android.tpush;

import android.content.Context;

import java.util.UUID;

public class XGPushManager {
	public static void registerPush(Context context, XGIOperateCallback callback) {
		String token = XGPushConfig.getToken(context);
		if (token.equals("")) {
			token = "xg-" + UUID.randomUUID();
			XGPushConfig.store(context).edit().putString("token", token).commit();
		}
		callback.onSuccess(token, 0);
	}
}

/*
 * Stand-in for the QQ (XG) push SDK's registration: the device keeps one token, made on its first
 * registration, and each registration hands it to the callback later, from the main thread, as the
 * SDK answers once its service has registered.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
	public static void registerPush(final Context context, final XGIOperateCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				String token = XGPushConfig.getToken(context);
				if (token.equals("")) {
					token = "xg-" + UUID.randomUUID();
					XGPushConfig.store(context).edit().putString("token", token).commit();
				}
				callback.onSuccess(token, 0);
			}
		});
	}
}

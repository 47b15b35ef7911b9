/*
 * Stand-in for the QQ (XG) push SDK's settings: the device token is "" until registerPush gives
 * one.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {
	static SharedPreferences store(Context context) {
		return context.getSharedPreferences("xg.push", Context.MODE_PRIVATE);
	}

	/** The stand-in logs nothing more in debug mode. */
	public static void enableDebug(Context context, boolean debug) {
	}

	public static String getToken(Context context) {
		return store(context).getString("token", "");
	}
}

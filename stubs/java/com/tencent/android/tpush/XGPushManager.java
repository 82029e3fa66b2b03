/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which can't be had.
 * Registration: the device gets a token, made once per install and kept in the app's
 * preferences, and the answer reaches the app's receiver as a FEEDBACK broadcast of type 1
 * (TYPE_REGISTER, errorCode 0, the token), as the push service would send it.
 */
package com.tencent.android.tpush;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class XGPushManager {

	public static void registerPush(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
		String token = prefs.getString(XGPushBaseReceiver.EXTRA_TOKEN, null);
		if (token == null) {
			// The token is a random hex string made on the device, unlike the real SDK, where the
			// push service issues it during registration.
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(XGPushBaseReceiver.EXTRA_TOKEN, token).apply();
		}
		context.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_FEEDBACK).setPackage(context.getPackageName())
				.putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_REGISTER)
				.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0)
				.putExtra(XGPushBaseReceiver.EXTRA_TOKEN, token));
	}
}

/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which can't be had.
 * Result of a device registration, built by XGPushBaseReceiver from a FEEDBACK broadcast of
 * type 1 (the token comes from the "token" extra).
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
	private String token;

	public XGPushRegisterResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "XGPushRegisterResult [token=" + token + "]";
	}
}

// Stand-in for the native social UI bridge: the native screens are not rebuilt, so a social API
// request is only logged.
package com.ralnevan.android;

import android.util.Log;

public final class JNIProxy {
	public enum SocialAPIs {
		COMMON_SERVICE_OPEN_USER_PROFILE,
		COMMON_SERVICE_OPEN_FRIEND_PICKER,
		COMMON_SERVICE_SHOW_BANK_UI,
		COMMON_SERVICE_LAUNCH_PORTAL_APP
	}

	public static void sendSocialAPIRequest(String json) {
		Log.i("JNIProxy", "social API request: " + json);
	}
}

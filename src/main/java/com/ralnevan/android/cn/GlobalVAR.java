package com.ralnevan.android.cn;

import android.app.Activity;

public class GlobalVAR {
	/** The game's activity, set by Ralnevan.initialize. */
	public static Activity gameActivity = null;

	/** The platform domain whose cookies go with the update check. */
	public static final String COOKIE_DOMAIN = ".ralnevan.cn";
}

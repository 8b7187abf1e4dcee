/*
 * Passes the framework's log lines straight to android.util.Log, keeping the same tag and message,
 * at the verbose, debug, info and error levels.
 */
package com.ralnevan.android.sphybrid.utils;

/**
 * Writes the framework's log lines to Android's log.
 */
public class Log {

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}

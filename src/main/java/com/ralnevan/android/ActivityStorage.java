package com.ralnevan.android;

import android.app.Activity;

/**
 * Holds the activity the SDK currently works on; null while the app is closed.
 */
public class ActivityStorage {
	private static ActivityStorage sInstance = null;

	private Activity mCurrent = null;

	public static synchronized ActivityStorage getInstance() {
		if (sInstance == null) {
			sInstance = new ActivityStorage();
		}
		return sInstance;
	}

	private ActivityStorage() {
	}

	public Activity getCurrent() {
		return mCurrent;
	}

	void setCurrent(Activity activity) {
		mCurrent = activity;
	}
}

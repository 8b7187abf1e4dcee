package com.ralnevan.android.social.common;

import android.content.Context;
import android.content.Intent;

public final class RemoteNotification {
	/**
	 * Hears the push messages that arrive while the app is open.
	 */
	public interface RemoteNotificationListener {
		void handleReceive(Context context, Intent intent);
	}

	private RemoteNotification() {
	}
}

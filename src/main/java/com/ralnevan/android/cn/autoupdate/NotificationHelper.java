/*
 * Keeps one status-bar notification for a download, always under ID 1. createNotification must be
 * called before progressUpdate, because progressUpdate uses the notification and manager it
 * stores. completed cancels the notification, and does nothing if none was ever created.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationHelper {
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private PendingIntent mContentIntent;
	private Context mContext;
	private int NOTIFICATION_ID = 1;

	private static NotificationHelper instance;

	private NotificationHelper(Context context) {
		this.mContext = context;
	}

	/**
	 * Only the first Context passed is kept; later arguments are ignored.
	 */
	public static NotificationHelper getInstance(Context c) {
		if (instance == null) {
			instance = new NotificationHelper(c);
		}
		return instance;
	}

	public void createNotification(Class<?> cls) {
		String ns = Context.NOTIFICATION_SERVICE;

		CharSequence tickerText = "下载中，请稍候";

		mNotificationManager = (NotificationManager) mContext
				.getSystemService(ns);

		int icon = android.R.drawable.stat_sys_download;

		long when = System.currentTimeMillis();

		mNotification = new Notification(icon, tickerText, when);

		Intent notificationIntent = new Intent(mContext, cls);

		// Open the activity as if launched from the home screen
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Bring an existing activity instance to the front
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and
		// refreshes its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mContentIntent = pendingIntent;

		String contentTitle = "Download state";
		String contentText = "Starting download";

		mNotification.setLatestEventInfo(mContext, contentTitle, contentText,
				pendingIntent);

		mNotificationManager.notify(NOTIFICATION_ID, mNotification);

	}

	public void progressUpdate(int downloaded, int totaldownloaded) {

		// For example, 512 of 2048 gives 25.0, shown as 25%. A total of 0 gives Infinity or NaN,
		// which the int cast turns into Integer.MAX_VALUE or 0.
		float per = downloaded * 100f / totaldownloaded;
		int percentage = (int) per;

		// The size shows the downloaded value exactly as passed in, with no unit conversion.
		String extraText = String.format("已下载：%1$s ,大小：%2$s kb", percentage
				+ "%", downloaded);

		// On API level 10 and below a fresh PendingIntent is built for each update; otherwise the
		// one saved by createNotification is reused.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
					0, null, 0);
			mNotification.setLatestEventInfo(mContext, "下载状态", extraText,
					pendingIntent);
		} else {
			mNotification.setLatestEventInfo(mContext, "下载状态", extraText, mContentIntent);
		}
		// Posting under the same ID replaces the existing notification instead of adding another
		// one.
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);

	}

	public void completed() {
		if (mNotificationManager != null) {
			//Clear the notification
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}

}

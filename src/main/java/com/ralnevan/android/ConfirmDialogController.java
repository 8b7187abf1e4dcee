/*
 * Shows a modal yes/no dialog on the activity that ActivityStorage currently holds, and relays the
 * pressed button to the caller's listener. It keeps one lazily built shared instance. When the SDK
 * has no current activity, for example after Ralnevan.onStop, the call throws SDKException and
 * nothing is shown.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.lang.SDKException;

/**
 * Shows yes/no confirmations on the current activity.
 */
public class ConfirmDialogController {
	private static ConfirmDialogController sInstance = null;

	public interface YesNoOnClickListener {
		void onClickYes();

		void onClickNo();
	}

	public static synchronized ConfirmDialogController getInstance() {
		if (sInstance == null) {
			sInstance = new ConfirmDialogController();
		}
		return sInstance;
	}

	private ConfirmDialogController() {
	}

	/**
	 * The listener must not be null, since either button calls it, and it is only called after the
	 * user taps.
	 */
	public void showConfirmYesNoDialog(String title, String message, String yes, String no, final YesNoOnClickListener listener) throws SDKException {
		Activity activity = ActivityStorage.getInstance().getCurrent();
		if (activity == null) {
			throw new SDKException("no current activity to show the dialog on");
		}
		new AlertDialog.Builder(activity)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onClickYes();
			}
		})
		.setNegativeButton(no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onClickNo();
			}
		})
		.setCancelable(false)
		.show();
	}
}

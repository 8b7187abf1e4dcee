/*
 * Turns the intents that DownloadService broadcasts into calls on one IDownload callback.
 * setIDownload stores the callback and registers this receiver for the six download actions in a
 * single step, so onReceive never runs before a callback exists. Each action maps to one method,
 * and the extras it carries become the method's arguments. Missing int extras arrive as 0 and
 * missing string extras as null.
 */
package com.ralnevan.android.cn.autoupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Relays DownloadService's broadcasts to the callbacks, each with its broadcast's extras.
 */
public class DownloadServiceReceiver extends BroadcastReceiver {

	public interface IDownload {
		public void onConnectingStarted(String strPath, String strFileName);

		/**
		 * The path and file name passed here are taken from the broadcast's KEY_TITLE and KEY_MSG
		 * extras.
		 */
		public void onDownloadStarted(String strPath, String strFileName,
				int downloadedSize, int totalSize);

		public void onUpdateProgressBar(int size, int totalsize);

		public void onDownloadComplete(String filepath);

		public void onDownloadCanceled();

		public void onEncounteredError(String errMsg);
	}

	private IDownload mIDownload;

	public void setIDownload(Context context, IDownload iDownload) {
		// The callback is stored before registerReceiver, so no broadcast can reach onReceive
		// while it is still null.
		mIDownload = iDownload;
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.DS_ACTION_CONNECTING_STARTED);
		filter.addAction(DownloadService.DS_ACTION_DOWNLOAD_STARTED);
		filter.addAction(DownloadService.DS_ACTION_UPDATE_PROGRESS_BAR);
		filter.addAction(DownloadService.DS_ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadService.DS_ACTION_DOWNLOAD_CANCELED);
		filter.addAction(DownloadService.DS_ACTION_ENCOUNTERED_ERROR);
		// Registered without a handler, so onReceive runs on the main thread and callbacks may
		// touch views.
		context.registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any other action is ignored, but the filter lets through only the six checked here.
		if (DownloadService.DS_ACTION_CONNECTING_STARTED.equals(action)) {
			mIDownload.onConnectingStarted(intent.getStringExtra(DownloadService.KEY_TITLE),
					intent.getStringExtra(DownloadService.KEY_MSG));
		} else if (DownloadService.DS_ACTION_DOWNLOAD_STARTED.equals(action)) {
			mIDownload.onDownloadStarted(intent.getStringExtra(DownloadService.KEY_TITLE),
					intent.getStringExtra(DownloadService.KEY_MSG),
					intent.getIntExtra(DownloadService.KEY_DOWNLOADSIZE, 0),
					intent.getIntExtra(DownloadService.KEY_TOTALSIZE, 0));
		} else if (DownloadService.DS_ACTION_UPDATE_PROGRESS_BAR.equals(action)) {
			mIDownload.onUpdateProgressBar(intent.getIntExtra(DownloadService.KEY_DOWNLOADSIZE, 0),
					intent.getIntExtra(DownloadService.KEY_TOTALSIZE, 0));
		} else if (DownloadService.DS_ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// The path of the finished file travels in KEY_MSG.
			mIDownload.onDownloadComplete(intent.getStringExtra(DownloadService.KEY_MSG));
		} else if (DownloadService.DS_ACTION_DOWNLOAD_CANCELED.equals(action)) {
			mIDownload.onDownloadCanceled();
		} else if (DownloadService.DS_ACTION_ENCOUNTERED_ERROR.equals(action)) {
			mIDownload.onEncounteredError(intent.getStringExtra(DownloadService.KEY_MSG));
		}
	}
}

/*
 * Downloads one url on its own thread and reports each step to a Handler as a Message. what is a
 * DownloadService code, arg1 is the bytes so far, arg2 is the total and obj is text. The order of
 * messages is connecting, then started, then progress updates, and then complete. An error or a
 * cancel ends the run instead. A cancel happens when the thread is interrupted between reads. The
 * stream, the file and the connection are closed on every path.
 */
package com.ralnevan.android.cn.autoupdate;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.ralnevan.android.utils.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one url into <external storage>/<path>/<file name of the url>, reporting each step to
 * the handler with DownloadService's message codes.
 */
public class DownloaderThread extends Thread {
	private static final String TAG = "DownloaderThread";

	/**
	 * Public, so the owner can tell which download a thread belongs to.
	 */
	public int threadID;
	private Handler mHandler;
	private String mUrl;
	private String mPath;

	public DownloaderThread(int threadID, Handler handler, String url, String path) {
		this.threadID = threadID;
		this.mHandler = handler;
		this.mUrl = url;
		this.mPath = path;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			sendMessage(DownloadService.MESSAGE_CONNECTING_STARTED, 0, 0, mUrl);
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			// Status 400 and above is reported as an error with the code, and the run returns
			// before any file is created.
			if (conn.getResponseCode() >= 400) {
				sendMessage(DownloadService.MESSAGE_ENCOUNTERED_ERROR, 0, 0,
						"HTTP " + conn.getResponseCode());
				return;
			}
			int totalSize = conn.getContentLength();
			// The text after the last slash becomes the file name, so a url ending in /game.apk
			// gives game.apk, and a url with no slash is used whole.
			String fileName = mUrl.substring(mUrl.lastIndexOf("/") + 1);
			File dir = new File(Environment.getExternalStorageDirectory() + "/" + mPath);
			dir.mkdirs();
			File file = new File(dir, fileName);
			in = conn.getInputStream();
			out = new FileOutputStream(file);

			int downloadedSize = 0;
			// The last percent reported; 0 means the first chunk that reaches 1% sends the first
			// update.
			int lastPercent = 0;
			sendMessage(DownloadService.MESSAGE_DOWNLOAD_STARTED, downloadedSize, totalSize, fileName);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				// Interruption is only noticed after a read returns, so a stalled read delays the
				// cancel.
				if (isInterrupted()) {
					MLog.d(TAG, "download interrupted");
					sendMessage(DownloadService.MESSAGE_DOWNLOAD_CANCELED, downloadedSize, totalSize, null);
					return;
				}
				out.write(buffer, 0, len);
				downloadedSize += len;
				// report once per percent, so the notification is not flooded
				int percent = totalSize > 0 ? (int) (downloadedSize * 100L / totalSize) : downloadedSize;
				// With totalSize 200000, the first 8192 bytes give 819200/200000 = 4, so an update
				// goes out; 100L keeps the product from overflowing int beyond about 21 MB. When
				// the length is unknown (-1), the percent is the byte count itself, so every chunk
				// reports.
				if (percent != lastPercent) {
					lastPercent = percent;
					sendMessage(DownloadService.MESSAGE_UPDATE_PROGRESS_BAR, downloadedSize, totalSize, null);
				}
			}
			// Closed before the complete message, so the file is fully written when its path is
			// handed on.
			out.close();
			sendMessage(DownloadService.MESSAGE_DOWNLOAD_COMPLETE, downloadedSize, totalSize,
					file.getAbsolutePath());
		} catch (IOException e) {
			MLog.e(TAG, "download failed:" + e);
			sendMessage(DownloadService.MESSAGE_ENCOUNTERED_ERROR, 0, 0, e.toString());
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void sendMessage(int what, int arg1, int arg2, Object obj) {
		// Message.obtain takes a message from the pool and targets this handler, so delivery
		// happens on the handler's thread.
		mHandler.sendMessage(Message.obtain(mHandler, what, arg1, arg2, obj));
	}
}

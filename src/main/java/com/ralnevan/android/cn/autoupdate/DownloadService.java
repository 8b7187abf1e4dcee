package com.ralnevan.android.cn.autoupdate;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

import java.util.LinkedList;

/**
 * Queues download tasks and runs one at a time. It relays each task's progress as broadcasts and,
 * unless hidden, as a status-bar notification.
 */
public class DownloadService extends Service {

	// Message constants
	public static final int MESSAGE_DOWNLOAD_STARTED = 1000;
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
	public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
	public static final int MESSAGE_DOWNLOAD_CANCELED = 1003;
	public static final int MESSAGE_CONNECTING_STARTED = 1004;
	public static final int MESSAGE_ENCOUNTERED_ERROR = 1005;

	// Notice constants
	public static final String DS_ACTION_DOWNLOAD_STARTED = "com.denachina.downloadservice.action.download.started";
	public static final String DS_ACTION_UPDATE_PROGRESS_BAR = "com.denachina.downloadservice.action.update.progressbar";
	public static final String DS_ACTION_DOWNLOAD_COMPLETE = "com.denachina.downloadservice.action.download.complete";
	public static final String DS_ACTION_DOWNLOAD_CANCELED = "com.denachina.downloadservice.action.download.canceled";
	public static final String DS_ACTION_CONNECTING_STARTED = "com.denachina.downloadservice.action.connecting.started";
	public static final String DS_ACTION_INSTALL_SDK = "com.denachina.nativesdk.install.sdk";
	public static final String DS_ACTION_ENCOUNTERED_ERROR = "com.denachina.downloadservice.action.encountered.error";

	// Message body constants
	public static final String KEY_MSG = "Message";
	public static final String KEY_MSG_HIDE = "Message_hide";
	public static final String KEY_DOWNLOADSIZE = "DownloadSize";
	public static final String KEY_TOTALSIZE = "TotalSize";
	public static final String KEY_DOWNLOAD_URL = "KeyDownloadURL";
	public static final String KEY_DOWNLOAD_PATH = "KeyDownloadPATH";
	public static final String KEY_ACTIVITY_NAME = "ActivityName";
	public static final String KEY_HIDE_NOTICE = "key_hide_notice";
	public static final String KEY_TASK_ID = "key_id";
	public static final String KEY_TITLE = "Tittle";

	private static final String TAG = "DownloadService";
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	public DownloaderThread downloaderThread;
	private LinkedList<DownloaderThread> taskThreads;
	private boolean isHideNotice = true;
	private String mActivityName;
	private NotificationHelper notificationHelper;

	/**
	 * This field is initialised when the service is constructed, so the no-argument Handler binds
	 * to the main thread's looper. That lets the downloader threads' messages show toasts and
	 * touch notifications.
	 */
	public Handler activityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String pdTitle;
			String pdMsg;
			switch (msg.what) {
			case MESSAGE_DOWNLOAD_STARTED:
				// If obj is not the file name string, nothing is broadcast and no notification is
				// created for this task.
				if (msg.obj != null && msg.obj instanceof String) {
					String fileName = (String) msg.obj;

					pdTitle = "Downloading...";
					pdMsg = "Downloading file";

					pdMsg += " " + fileName;
					Intent intent = new Intent(DS_ACTION_DOWNLOAD_STARTED);
					intent.putExtra(KEY_TITLE, pdTitle);
					intent.putExtra(KEY_MSG, pdMsg);
					// arg1 is the downloaded amount and arg2 the total; both are passed through
					// unchanged.
					intent.putExtra(KEY_DOWNLOADSIZE, msg.arg1);
					intent.putExtra(KEY_TOTALSIZE, msg.arg2);
					sendBroadcast(intent);

					if (!isHideNotice) {
						try {
							MLog.d(TAG,
									"Start Download get ActivityName:"
											+ mActivityName);
							// The notification reopens the game activity whose class name was
							// recorded in onStartCommand.
							Class<?> cls = Class.forName(mActivityName);
							notificationHelper.createNotification(cls);

						} catch (ClassNotFoundException e) {
							MLog.e(TAG, "class not find");
							e.printStackTrace();
						}
					}
				}
				break;
			case MESSAGE_UPDATE_PROGRESS_BAR:

				Intent intent = new Intent(DS_ACTION_UPDATE_PROGRESS_BAR);
				intent.putExtra(KEY_DOWNLOADSIZE, msg.arg1);
				intent.putExtra(KEY_TOTALSIZE, msg.arg2);
				sendBroadcast(intent);

				if (!isHideNotice) {
					// This updates the notification created in the started case, under the same
					// isHideNotice flag.
					notificationHelper.progressUpdate(msg.arg1, msg.arg2);
				}
				break;
			case MESSAGE_DOWNLOAD_COMPLETE:
				MLog.d(TAG, "DownLoad complete");

				if (!isHideNotice) {
					notificationHelper.completed();
				}

				if (msg.obj != null && msg.obj instanceof String) {
					String filePath = (String) msg.obj;
					if (filePath != null && !filePath.equals("")) {
						MLog.d(TAG, "on Download completed :file path saved:"
								+ filePath);
					}

					intent = new Intent(DS_ACTION_DOWNLOAD_COMPLETE);
					intent.putExtra(KEY_MSG, filePath);
					// Tells receivers whether a notification was shown for this download.
					intent.putExtra(KEY_MSG_HIDE, isHideNotice);
					sendBroadcast(intent);
				}
				// stopSelf(int) stops the service only if this is the latest start ID, so pending
				// requests keep it alive. The next queued task is then signalled.
				stopSelf(downloaderThread.threadID);
				doNextTask();
				break;
			case MESSAGE_CONNECTING_STARTED:
				if (msg.obj != null && msg.obj instanceof String) {
					String url = (String) msg.obj;
					// shorten displayed URL
					if (url.length() > 16) {
						url = url.substring(0, 15) + "...";
					}
					pdTitle = "Downloading...";
					pdMsg = "Connecting to";

					pdMsg += " " + url;
					intent = new Intent(DS_ACTION_CONNECTING_STARTED);
					intent.putExtra(KEY_TITLE, pdTitle);
					intent.putExtra(KEY_MSG, pdMsg);
					sendBroadcast(intent);
				}
				break;
			case MESSAGE_DOWNLOAD_CANCELED:
				MLog.e(TAG, "download canceled");
				Toast.makeText(DownloadService.this, "下载取消，请稍候重试",
						Toast.LENGTH_LONG).show();

				if (!isHideNotice) {
					notificationHelper.completed();
				}

				if (downloaderThread != null) {
					// Interrupting asks the running download thread to stop before the next task
					// is started.
					downloaderThread.interrupt();
				}
				intent = new Intent(DS_ACTION_DOWNLOAD_CANCELED);
				sendBroadcast(intent);

				stopSelf(downloaderThread.threadID);
				doNextTask();
				break;
			case MESSAGE_ENCOUNTERED_ERROR:
				MLog.e(TAG, "download eroor");
				Toast.makeText(DownloadService.this, "网络中断，下载取消，请稍候重试",
						Toast.LENGTH_LONG).show();

				if (!isHideNotice) {
					notificationHelper.completed();
				}

				if (msg.obj != null && msg.obj instanceof String) {
					String errorMessage = (String) msg.obj;
					intent = new Intent(DS_ACTION_ENCOUNTERED_ERROR);
					intent.putExtra(KEY_MSG, errorMessage);
					sendBroadcast(intent);
				}
				stopSelf(downloaderThread.threadID);
				doNextTask();
				break;
			}
		}

	};

	// Handler running on the service's worker thread; starts the next queued download
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			MLog.d(TAG, "handleMessage");
			// Only one download runs at a time. A queued task starts only when no task is current:
			// doNextTask clears the current one once its last message has been handled.
			if (downloaderThread == null) {
				// poll returns null on an empty queue, which leaves nothing started.
				downloaderThread = taskThreads.poll();

				if (downloaderThread != null) {
					downloaderThread.start();

				}
			}
		}
	}

	@Override
	public void onCreate() {
		MLog.d(TAG, "onCreate");
		// Start up the thread running the service. Note that we
		// create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);

		downloaderThread = null;
		taskThreads = new LinkedList<DownloaderThread>();
		notificationHelper = NotificationHelper.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		MLog.d(TAG, "onStartCommand");
		// For each start request, send a message to start a job and deliver the
		// start ID so we know which request we're stopping when we finish the
		// job
		Message msg = mServiceHandler.obtainMessage();
		// The start ID becomes the task's thread ID, which is later handed to stopSelf.
		msg.arg1 = startId;

		// Get bundle
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// With no extras, getData yields an empty bundle. Then URL and path are null and the
			// hide flag reads false, so notifications are shown.
			msg.setData(intent.getExtras());
		}
		// Get other parameter
		String downloadUrl = msg.getData().getString(KEY_DOWNLOAD_URL);
		String download_path = msg.getData().getString(KEY_DOWNLOAD_PATH);
		// This flag is service-wide: each new start request also changes it for the download
		// already running.
		isHideNotice = msg.getData().getBoolean(KEY_HIDE_NOTICE);
		mActivityName = GlobalVAR.gameActivity.getComponentName()
				.getClassName();
		MLog.d(TAG, "Get Activity Name:" + mActivityName);

		DownloaderThread task = new DownloaderThread(msg.arg1, activityHandler,
				downloadUrl, download_path);
		// The task must be queued before the message is sent, or the handler could poll an empty
		// queue.
		taskThreads.add(task);
		mServiceHandler.sendMessage(msg);

		// If we get killed, after returning from here, restart with the same intent
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		MLog.d(TAG, "onDestroy");
		mServiceLooper.quit();
	}

	/**
	 * Clears the finished task, and signals the handler only when tasks are waiting.
	 */
	private void doNextTask() {
		downloaderThread = null;
		if (this.taskThreads.size() > 0) {
			mServiceHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public DownloadService getService() {
			// Return this instance so clients can call public methods
			return DownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		MLog.d(TAG, "onBind");
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();
}

/*
 * Runs an in-app update check and download for the hosting activity. doUpdate binds
 * DownloadService, and once it connects the handler's message 1 runs doRealUpdate, which starts
 * checkVersionTask only when no downloader thread is alive and then unbinds. The task fetches and
 * parses the version JSON, then sets up the shared ForceUpgradeDialog. Its positive button either
 * broadcasts an install for a local file whose checksum matches or starts a download through the
 * service. Receiver callbacks keep ForceUpgradeModel's status in step and hand finished APKs to
 * the install broadcast, and destroy must be called to undo the receiver registration done in the
 * constructor.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKHelper {

	private static final String TAG = "SDKHelper";

	private static final String SDK_VERSION_CHECK = "http://app-common.ralnevan.cn/_chk_app_update";
	
	/**
	 * Relative to external storage. The constructor appends the package name and callers append
	 * the version, so package "com.example.game" and version "2.1" give
	 * ".ralnevan-cn/com.example.game/2.1".
	 */
	private static final String SDK_SDCARD_PATH = ".ralnevan-cn";
	
    AlertDialog alertdialog;

	private DownloadService mService;
	boolean mBound = false;
	/**
	 * Pending-request flag set by doUpdate and consumed by the handler once the service is bound.
	 */
	boolean doUpdate = false;
	private Activity mActivity;
	private String SAVEPATH = SDK_SDCARD_PATH + "/";

	boolean cancelClick = false;
	
	private String mAffcode;

	/**
	 * Guards destroy so the receivers are unregistered only once, because unregistering an
	 * unregistered receiver throws IllegalArgumentException.
	 */
	private boolean mStartedFlag;

	private ServiceConnection mConnection = new ServiceConnection() {

		// Caches the service and posts message 1, so the pending check runs through the handler
		// rather than inside this callback.
		public void onServiceConnected(ComponentName className, IBinder service) {
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			mHandler.sendEmptyMessage(1);
		}

		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
		}
	};
	
	UpdateInfo updateInfo;
	
	DownloadServiceReceiver mDownloadServiceReceiver = new DownloadServiceReceiver();
	
	ConnectionChangeReceiver mConnectionChangeReceiver = new ConnectionChangeReceiver();
	
	Handler mHandler;
	
	ConnectionChangeReceiver.IWifiConnected iWifiConnected = new ConnectionChangeReceiver.IWifiConnected() {
		
		@Override
		public void wifiConnected() {
			// Acts only when a stored update with update == 1 is pending.
			if(cancelClick&&updateInfo!=null&&updateInfo.update==1) {
				
				if(checkFileExist(updateInfo)) {
					MLog.d(TAG, "wifi conntected file exist do nothing");
				}else{
					MLog.d(TAG, "wifi connected :do hide download");
					// The true argument hides the download notice, so this download runs in the
					// background.
					doDownload(updateInfo.dl_url, SAVEPATH+updateInfo.version, true);
					ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
				}
				// Clearing updateInfo means the next Wi-Fi event finds nothing to do until new
				// info is stored.
				updateInfo=null;
				cancelClick = true;
			}
		}
	};

	DownloadServiceReceiver.IDownload iDownload = new DownloadServiceReceiver.IDownload() {

		@Override
		public void onUpdateProgressBar(int size, int totalsize) {

		}

		@Override
		public void onEncounteredError(String errMsg) {
			// Going back to NOT_STARTED matters because the positive-button listener returns early
			// while the status is DOWNLOADING.
			ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.NOT_STARTED);
			// the download hid the positive button: show it again so the user can retry
			ForceUpgradeDialog dialog = ForceUpgradeDialog.getInstance();
			if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
				dialog.setMessage(dialog.getModel().getMessage());
			}
		}

		@Override
		public void onDownloadStarted(String strPath, String strFileName,
				int downloadedSize, int totalSize) {
			ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
		}

		@Override
		public void onDownloadComplete(String filepath) {
			MLog.i(TAG,"receive file path:"+filepath);
			ForceUpgradeDialog.getInstance().OnCompleteDownloading();
			// Only a path ending in ".apk" triggers the install broadcast, and the dialog is told
			// the download finished either way.
			if(filepath.endsWith(".apk")) {
				//send broadcast
				Intent installIntent = new Intent(DownloadService.DS_ACTION_INSTALL_SDK);
				installIntent.putExtra("filePath", filepath);
				mActivity.sendBroadcast(installIntent);
			}
		}

		@Override
		public void onDownloadCanceled() {
			ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.NOT_STARTED);
		}

		@Override
		public void onConnectingStarted(String strPath, String strFileName) {

		}
	};

	public SDKHelper(Activity activity, String affcode) {
		mActivity = activity;
		this.mAffcode = affcode;
		SAVEPATH=SAVEPATH+mActivity.getPackageName()+"/";
		MLog.i(TAG, "save path without version :"+SAVEPATH);
		// Registers the receivers that destroy later unregisters, so every instance needs a
		// matching destroy call.
		mDownloadServiceReceiver.setIDownload(activity, iDownload);
		ConnectionChangeReceiver.registerNetWorkChangeReceiver(activity, mConnectionChangeReceiver);
		mConnectionChangeReceiver.setIWifiConnected(iWifiConnected);
		// Built without a Looper argument, this Handler binds to the constructing thread's looper,
		// so the constructor must run on a thread that has one.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// message 1: service is bound, run a pending update check
				if(msg.what==1 && doUpdate) {
					doRealUpdate();
					doUpdate = false;
				}
				super.handleMessage(msg);
			};
		};
		
		mStartedFlag = true;
	}
	public void destroy() {
		unbindUpdateService();
		
		if(alertdialog != null && alertdialog.isShowing()) {
			alertdialog.dismiss();
		}
		if(mStartedFlag)
		{
			mActivity.unregisterReceiver(mDownloadServiceReceiver);
			mActivity.unregisterReceiver(mConnectionChangeReceiver);
		}
		mStartedFlag = false;
	}
	/**
	 * Dereferences mService, so it may only run after onServiceConnected has set it.
	 */
	private void doRealUpdate() {
		if ((mService.downloaderThread == null)
				|| (!mService.downloaderThread.isAlive())) {
			checkVersionTask task = new checkVersionTask();
			task.execute();
		}else{
			MLog.i(TAG, "alreadly download do nothing");
		}
		
		unbindUpdateService();
	}

	public void unbindUpdateService() {
		if (mActivity != null && mConnection != null && mBound == true) {
			mActivity.unbindService(mConnection);
			mBound = false;
		}
	}

	
	private boolean checkFileExist(UpdateInfo updateinfo){
		boolean bolFlag = false;
		String strFileName = updateinfo.dl_url.substring(updateinfo.dl_url.lastIndexOf("/"), updateinfo.dl_url.length());
    	MLog.d(TAG,"apk name:"+strFileName);
    	String tmpPath = (Environment.getExternalStorageDirectory() +"/" + SAVEPATH +updateinfo.version + strFileName);
    	MLog.i(TAG, "check path with version :"+tmpPath);
		File file = new File(tmpPath);
		if (file != null) {
			if (file.exists() && file.isFile()) {
				if (updateinfo.md5.equals(MD5.fileCheckSum(tmpPath))) {
					bolFlag = true;
				}else {
					// A file that fails the MD5 check is deleted, so the next download starts
					// clean rather than reusing a corrupt APK.
					file.delete();
				}
			}
		}
		return bolFlag;
	}
	
	public void doUpdate() {
		doUpdate = true;
		// If already bound, no new connection event will come, so message 1 is posted directly.
		if (mBound) {
			mHandler.sendEmptyMessage(1);
		} else {
			Intent intent = new Intent(mActivity, DownloadService.class);
			boolean connected = mActivity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			MLog.d(TAG, "connected:"+connected);
		}
	}

	/**
	 * Returns null when any caught exception occurs. A response code of 400 or above also leaves
	 * info null.
	 */
	private UpdateInfo checkVersion() {
		UpdateInfo info = null;
		HttpURLConnection conn = null;
		try {
			String version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
			String checkUrl = SDK_VERSION_CHECK + "?affcode=" + mAffcode
					+ "&version=" + version;
			MLog.i(TAG, "check url:"+checkUrl);
			URL url = new URL(checkUrl);
			conn = (HttpURLConnection) url.openConnection();
			
			// Sends the WebView cookie for GlobalVAR.COOKIE_DOMAIN with the request.
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie=cookieManager.getCookie(
				GlobalVAR.COOKIE_DOMAIN);
			conn.setRequestProperty("Cookie", cookie);
			
			InputStream is = conn.getInputStream();	
			conn.connect();
			if (conn.getResponseCode() >= 400) {
				MLog.e(TAG, "获取sdk url：连接失败");
			} else {
				String response = new String(readStream(is), "UTF-8");
				MLog.i(TAG,"return data:"+response);
				info = parseUpdateInfo(response);
			}

			is.close();

		} catch (PackageManager.NameNotFoundException e) {
			info = null;
			MLog.e(TAG, "can't get version name");
			e.printStackTrace();
		} catch (MalformedURLException e) {
			info = null;
			e.printStackTrace();
		} catch (IOException e) {
			info = null;
			e.printStackTrace();
		} catch (JSONException e) {
			info = null;
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return info;
	}
	

	/**
	 * Does nothing when offline or when strPath is empty. Otherwise it starts DownloadService with
	 * the URL, a target path relative to storage and the hide flag.
	 */
	private void doDownload(String strPath, String strFilename,boolean isHide) {
		MLog.i(TAG, "save path with version before download:"+strFilename);

		if (NetworkUtils.isOnline(mActivity)) {
			if(strPath.equals("")){
				MLog.e(TAG, "sdkurl is null");
			}else{
				//download start
				Intent intent = new Intent(mActivity, DownloadService.class);
				intent.putExtra(DownloadService.KEY_HIDE_NOTICE, isHide);
				intent.putExtra(DownloadService.KEY_DOWNLOAD_URL, strPath);
				intent.putExtra(DownloadService.KEY_DOWNLOAD_PATH, strFilename);
				// getLocalClassName drops the package prefix, so joining it back gives the
				// activity's qualified name when the activity sits under the package.
				String ActivityName = mActivity.getPackageName()+"."+mActivity.getLocalClassName();
				MLog.d(TAG,"ActivityName:"+ActivityName);
				MLog.d(TAG,"PackageName:"+mActivity.getPackageName());				
				intent.putExtra(DownloadService.KEY_ACTIVITY_NAME,ActivityName);
				mActivity.startService(intent); // start downloading
			}			
		}
	}

	/**
	 * "update" and "force_flag" are required. The nested fields are read only when update is 1,
	 * and any missing key throws a JSONException that checkVersion turns into null.
	 */
	private UpdateInfo parseUpdateInfo(String source) throws JSONException {

		UpdateInfo info = new UpdateInfo();
		JSONObject jsonObject = new JSONObject(source);
		info.update = jsonObject.getInt("update");
		info.force_flag = jsonObject.getInt("force_flag");
		if(info.update==1){
			JSONObject updateJson = jsonObject.getJSONObject("update_infor");
			info.release_note = updateJson.getString("release_note");
			info.version = updateJson.getString("version");
			info.dl_url = updateJson.getString("dl_url");
			info.md5 = updateJson.getString("md5");
			MLog.d(TAG,"download apk url :"+info.dl_url);			
		}
		return info;

	}

	/**
	 * Reads 1024 bytes at a time until end of stream and closes both streams before returning the
	 * collected bytes.
	 */
	private byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}

		out.close();
		in.close();
		return out.toByteArray();
	}

	/**
	 * The empty-string defaults let the task's checks treat an update == 0 reply as having no URL
	 * or version.
	 */
	class UpdateInfo {
		String release_note = "";
		String version = "";
		String dl_url = "";
		int update = 0;
		int force_flag = 0;
		String md5="";
	}

	class checkVersionTask extends AsyncTask<String, Void, UpdateInfo> {
		
		@Override
		protected UpdateInfo doInBackground(String... params) {
			// A failed or incomplete first check is retried once.
			UpdateInfo info = checkVersion();
		if(info == null || info.dl_url == null || info.version == null
			|| info.dl_url.equals("") || info.version.equals(""))
			{
				info = checkVersion();
			}
			// After the retry, a missing URL or version gives null, and so does an update == 0
			// reply, so onPostExecute shows nothing.
			if(info == null || info.dl_url == null || info.version == null
				|| info.dl_url.equals("") || info.version.equals(""))
			{
				info = null;
			}
			else if(info.release_note == null || info.release_note.equals(""))
			{
				// When the server sends no release note, a fixed default message is used instead.
				info.release_note = "检测到新版，为了保障您的正常游戏，请下载更新到最新版本。";
			}
			return info;
		}

		protected void onPostExecute(final UpdateInfo result) {
			if (result != null && result.update == 1) {
				
			// Skips the dialog if the activity that started the check is already finishing.
			if(!mActivity.isFinishing()) {
				ForceUpgradeDialog updateDialog = ForceUpgradeDialog.getInstance();
				// Any nonzero force_flag marks the upgrade as forced.
				ForceUpgradeModel.isForced = (result.force_flag == 0) ? false : true;
			    updateDialog.setMessage(result.release_note);
			    
			    updateDialog.getModel().setPositiveListener(new ForceUpgradeModel.OnClickListener() {
					
					@Override
					public void onClick() {
					// If a file with a matching MD5 is already on disk, the dialog is marked
					// complete and the install is broadcast instead of downloading again.
					if(checkFileExist(result)) {
						ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.COMPLETED);
						String filePath = Environment.getExternalStorageDirectory() +"/" + SAVEPATH +result.version 
								+ result.dl_url.substring(result.dl_url.lastIndexOf("/"), result.dl_url.length());
						//send broadcast
						Intent installIntent = new Intent(DownloadService.DS_ACTION_INSTALL_SDK);
						installIntent.putExtra("filePath", filePath);
						mActivity.sendBroadcast(installIntent);
			        	MLog.i(TAG, "file exist do install");
					}else{	
						// Repeated clicks during a download are ignored.
						if(ForceUpgradeModel.getStatus() == ForceUpgradeModel.DownloadStatus.DOWNLOADING)
						{
							return;
						}
						doDownload(result.dl_url, SAVEPATH + result.version, false);
						// offline, doDownload starts nothing
						if (NetworkUtils.isOnline(mActivity)) {
							ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.DOWNLOADING);
						}
					  }
					}
				});
			    
			    // Shown only while the activity tracked by ActivityStorage exists and is not
			    // finishing.
			    if(ActivityStorage.getInstance().getCurrent()!=null&&!ActivityStorage.getInstance().getCurrent().isFinishing()) {
			    	updateDialog.show();
			    }
			 }
			}
		}

	}



}

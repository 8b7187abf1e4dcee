package com.ralnevan.android.cn.autoupdate;

/**
 * State behind the upgrade dialog. Forced flag and download status are shared by every dialog; the
 * positive listener belongs to one model.
 */
public class ForceUpgradeModel {
	public static boolean isForced = false;

	public enum DownloadStatus {
		NOT_STARTED, DOWNLOADING, COMPLETED
	}

	public interface OnClickListener {
		public void onClick();
	}

	private static DownloadStatus status = DownloadStatus.NOT_STARTED;

	private OnClickListener positiveListener;

	public static DownloadStatus getStatus() {
		return status;
	}

	public static void setStatus(DownloadStatus downloadStatus) {
		status = downloadStatus;
	}

	public OnClickListener getPositiveListener() {
		return positiveListener;
	}

	public void setPositiveListener(OnClickListener listener) {
		positiveListener = listener;
	}

	public String getMessage() {
		switch (status) {
		case DOWNLOADING:
			return "正在下载新版本，请稍候……";
		case COMPLETED:
			return "新版本已下载完成，请点击确定安装。";
		default:
			return "检测到新版，为了保障您的正常游戏，请下载更新到最新版本。";
		}
	}
}

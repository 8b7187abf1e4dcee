/*
 * Tests the CN update flow. Launching the game makes an update check at /_chk_app_update, and when
 * GameServer offers 1.1 a ForceUpgradeDialog appears. Its OK button either installs a file already
 * on disk whose MD5 matches, or deletes a mismatched file and starts DownloadService. The test
 * runs that service itself and joins its download thread, and an install shows up as a broadcast
 * carrying the file path. The ForceUpgradeModel status is static and is reset to NOT_STARTED
 * before and after each test, and the server is set back to offering 1.0 and running.
 */
package com.ralnevan.android.cn.autoupdate;

import static com.ralnevan.android.GameTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.ralnevan.android.GameTestSupport;
import com.ralnevan.android.cn.autoupdate.ForceUpgradeModel.DownloadStatus;
import com.ralnevan.stubs.GameServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {
	/**
	 * Also the URL that a started download must carry in KEY_DOWNLOAD_URL.
	 */
	private static final String APK = GameServer.BASE + "game-1.1.apk";
	private final GameServer server = GameServer.start();
	private final Application app = RuntimeEnvironment.getApplication();
	private File apkFile;

	@Before
	public void offerUpdate() {
		server.setOfferedVersion("1.1");
		server.clearRequests();
		ForceUpgradeModel.setStatus(DownloadStatus.NOT_STARTED);
		// Where version 1.1's file is expected under external storage; tests create it, corrupt it
		// or check it.
		apkFile = new File(Environment.getExternalStorageDirectory(), ".ralnevan-cn/cn.ralnevan.g13000251/1.1/game-1.1.apk");
	}

	@After
	public void serverBack() {
		server.setOfferedVersion("1.0");
		server.setForceFlag(0);
		server.setDown(false);
		ForceUpgradeModel.setStatus(DownloadStatus.NOT_STARTED);
	}

	@Test
	public void offeredUpdateDownloadsWithProgressAndHandsApkToInstall() throws Exception {
		ForceUpgradeDialog dialog = launchUntilDialog();
		// The check sends the affcode and the running version 1.0.
		assertEquals("affcode=ralnevan_cn&version=1.0", server.last("/_chk_app_update").query);
		assertEquals("升级提示", shadowOf(dialog).getTitle().toString());
		assertEquals("version 1.1", shadowOf(dialog).getMessage().toString());
		// An update that is not forced keeps its cancel button.
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		clickOk(dialog);
		assertEquals(DownloadStatus.DOWNLOADING, ForceUpgradeModel.getStatus());
		// Both buttons are hidden while the download runs.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		Intent started = startedDownload();
		assertEquals(APK, started.getStringExtra(DownloadService.KEY_DOWNLOAD_URL));

		// the system runs the service; its messages reach the main looper, run one at a time
		runDownload(started);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean notified = false;
		// Tasks run one at a time so the progress notification can be seen between them; a full
		// idle would only show the end, where it is already cleared.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			notified |= !shadowOf(nm).getAllNotifications().isEmpty();
		}
		assertTrue("progress notification shown", notified);
		assertTrue("notification cleared", shadowOf(nm).getAllNotifications().isEmpty());

		Intent progress = lastBroadcast(DownloadService.DS_ACTION_UPDATE_PROGRESS_BAR);
		// A 32 KiB file: the last progress broadcast has 32768 for both the downloaded and the
		// total size.
		assertEquals(32 * 1024, progress.getIntExtra(DownloadService.KEY_DOWNLOADSIZE, 0));
		assertEquals(32 * 1024, progress.getIntExtra(DownloadService.KEY_TOTALSIZE, 0));
		// The written file's MD5 must match the one the server gives for its APK.
		assertEquals(server.apkMd5(), MD5.fileCheckSum(apkFile.getPath()));
		assertEquals(apkFile.getPath(), lastBroadcast("com.denachina.nativesdk.install.sdk").getStringExtra("filePath"));
		assertEquals("新版本已下载完成，请点击确定安装。", shadowOf(dialog).getMessage().toString());
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void forcedUpdateHasNoCancelAndIgnoresBackKey() throws Exception {
		server.setForceFlag(1);
		ForceUpgradeDialog dialog = launchUntilDialog();
		assertEquals("强制更新", shadowOf(dialog).getTitle().toString());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// Both down and up are sent, as a real key press would be.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());

		// a tap while offline starts nothing and leaves the dialog as it was
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		clickOk(dialog);
		assertNull(startedDownload());
		assertEquals(DownloadStatus.NOT_STARTED, ForceUpgradeModel.getStatus());
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void verifiedFileInstallsAtOnce() throws Exception {
		apkFile.getParentFile().mkdirs();
		// Writes the server's own APK bytes, so the MD5 check passes and no download is needed.
		try (InputStream in = new URL(APK).openStream()) {
			Files.write(apkFile.toPath(), in.readAllBytes());
		}
		ForceUpgradeDialog dialog = launchUntilDialog();
		clickOk(dialog);
		assertNull("no download", startedDownload());
		assertEquals(DownloadStatus.COMPLETED, ForceUpgradeModel.getStatus());
		assertEquals(apkFile.getPath(), lastBroadcast("com.denachina.nativesdk.install.sdk").getStringExtra("filePath"));
		assertEquals("新版本已下载完成，请点击确定安装。", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void fileWithOtherMd5IsDeletedAndDownloadedAgain() throws Exception {
		apkFile.getParentFile().mkdirs();
		// Three bytes give another MD5, so the file must be deleted and fetched again.
		Files.write(apkFile.toPath(), new byte[] { 1, 2, 3 });
		clickOk(launchUntilDialog());
		assertFalse(apkFile.exists());
		assertEquals(APK, startedDownload().getStringExtra(DownloadService.KEY_DOWNLOAD_URL));
		assertEquals(DownloadStatus.DOWNLOADING, ForceUpgradeModel.getStatus());
	}

	@Test
	public void noOfferOrNoAnswerShowsNoDialog() throws Exception {
		// First launch: no newer version is offered. Second launch: the server is down and gives
		// no answer. Neither shows a dialog.
		server.setOfferedVersion("1.0");
		GameTestSupport.launch();
		awaitUpdateCheck();
		server.setDown(true);
		GameTestSupport.launch();
		awaitUpdateCheck();
		assertNull(shownDialog());
	}

	@Test
	public void failedDownloadShowsErrorToastAndResetsStatus() throws Exception {
		ForceUpgradeDialog dialog = launchUntilDialog();
		clickOk(dialog);
		// The server goes down before the download runs, so it fails: a toast, the status back to
		// NOT_STARTED, no file, and OK shown again.
		server.setDown(true);
		runDownload(startedDownload());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("网络中断，下载取消，请稍候重试", ShadowToast.getTextOfLatestToast());
		assertEquals(DownloadStatus.NOT_STARTED, ForceUpgradeModel.getStatus());
		assertFalse(apkFile.exists());
		assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

		// the retry finishes after the game was started again (its update check got no answer)
		clickOk(dialog);
		// The retry intent is taken before relaunching, because that launch's own check fails
		// while the server is down; the retry then finishes once the server is up.
		Intent retry = startedDownload();
		GameTestSupport.launch();
		awaitUpdateCheck();
		server.setDown(false);
		runDownload(retry);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(apkFile.getPath(), lastBroadcast("com.denachina.nativesdk.install.sdk").getStringExtra("filePath"));
	}

	/**
	 * Launches and idles until a ForceUpgradeDialog is among the shown dialogs; idleUntil fails
	 * after its timeout if none appears.
	 */
	private ForceUpgradeDialog launchUntilDialog() throws Exception {
		GameTestSupport.launch();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shownDialog() != null;
			}
		});
		assertTrue(shownDialog().isShowing());
		return shownDialog();
	}

	/**
	 * First ForceUpgradeDialog among the shown dialogs, or null when there is none.
	 */
	private static ForceUpgradeDialog shownDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ForceUpgradeDialog) {
				return (ForceUpgradeDialog) d;
			}
		}
		return null;
	}

	private void clickOk(ForceUpgradeDialog dialog) {
		// Cleared so startedDownload sees only the services this click started.
		shadowOf(app).clearStartedServices();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent startedDownload() {
		Intent intent;
		// Consumes the started-service queue, skipping other services; null when none of them is a
		// DownloadService.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** Plays the system: runs the started service and waits until its download thread ends. */
	private static void runDownload(Intent intent) throws Exception {
		// After onStartCommand, waits up to 15 s for downloaderThread to be set, then up to 15 s
		// more for it to end.
		DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
		long end = System.currentTimeMillis() + 15000;
		while (service.downloaderThread == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertNotNull("download started", service.downloaderThread);
		service.downloaderThread.join(15000);
	}

	/** Waits until the update check that the launch queued has answered on the main looper. */
	private void awaitUpdateCheck() throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return server.last("/_chk_app_update") != null;
			}
		});
		// A no-op queued on the serial executor runs only after the tasks queued before it, so the
		// update check's background work is done when the latch opens.
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(15, TimeUnit.SECONDS));
		// Delivers the check's result to the main looper; requests are then cleared so a later
		// check is seen afresh by server.last.
		shadowOf(Looper.getMainLooper()).idle();
		server.clearRequests();
	}

	/**
	 * Keeps the last matching broadcast, so a repeated action yields the newest one; the assertion
	 * fails when none was sent.
	 */
	private Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		assertNotNull(action, found);
		return found;
	}
}

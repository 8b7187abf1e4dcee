package com.ralnevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ralnevan.android.cn.autoupdate.DownloadService;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;
import com.ralnevan.stubs.GameServer;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Android system and the browser engine for the tests: launches the game from its
 * launcher intent against the game-server stand-in, and reports pages as loaded.
 */
public final class GameTestSupport {
	private GameTestSupport() {
	}

	/** Binds DownloadService as the system would, and builds the launcher activity up to resumed. */
	public static ActivityController<WebGameFrameworkActivity> launch() {
		GameServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				Robolectric.setupService(DownloadService.class).onBind(null));
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(WebGameFrameworkActivity.class, intent).setup();
	}

	/** Launches the game and waits until sign-in has loaded the game top into the game view. */
	public static WebGameFrameworkActivity launchSignedIn() throws Exception {
		final WebGameFrameworkActivity activity = launch().get();
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return lastUrl(activity) != null;
			}
		});
		return activity;
	}

	public static String lastUrl(WebGameFrameworkActivity activity) {
		return shadowOf(activity.getGameViewController().getWebView()).getLastLoadedUrl();
	}

	/** Plays the browser engine: the page at url starts and finishes loading. */
	public static void loadPage(WebGameFrameworkActivity activity, String url) {
		WGFWebView webView = activity.getGameViewController().getWebView();
		webView.getWebViewClient().onPageStarted(webView, url, null);
		webView.getWebViewClient().onPageFinished(webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (HTTP answers arrive on other threads). */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}

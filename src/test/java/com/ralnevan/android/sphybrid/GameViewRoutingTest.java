/*
 * Checks how the game web view's client routes URLs: game pages load with the viewer id added
 * once, and mailto and browser links leave as intents. It also covers _reauthorize returning with
 * a new session, errors and a lost connection showing a bundled error page, share links opening a
 * BahamutSnsDialog, device_regist sending a POST, and a finished page receiving the sphybrid
 * bridge. The Engine shadow stands in for Robolectric's WebView shadow throughout the class and
 * records loads and posts in the static list given, which signIn clears after launch so each test
 * sees only its own.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.GameTestSupport.idleUntil;
import static com.ralnevan.android.GameTestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.GameTestSupport;
import com.ralnevan.android.bahamut.BahamutSnsDialog;
import com.ralnevan.android.bahamut.MD5;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;
import com.ralnevan.stubs.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameViewRoutingTest.Engine.class)
public class GameViewRoutingTest {
	static final String GAME = GameServer.BASE;

	/** The browser engine: keeps every URL the app hands the web view, posts included. */
	@Implements(WebView.class)
	public static class Engine extends ShadowWebView {
		/**
		 * Static, so it collects across every web view in the test, in call order.
		 */
		static final List<String> given = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			given.add(url);
			super.loadUrl(url);
		}

		@Implementation
		protected void postUrl(String url, byte[] data) {
			// Posts are recorded as "POST url body" and super is not called, so a post appears
			// only in this list.
			given.add("POST " + url + " " + new String(data));
		}
	}

	private WebGameFrameworkActivity activity;
	private WGFWebView web;

	@Before
	public void signIn() throws Exception {
		activity = GameTestSupport.launchSignedIn();
		web = activity.getGameViewController().getWebView();
		Engine.given.clear();
	}

	private void click(String url) {
		// Each URL here must be claimed by the client, never left to the engine.
		assertTrue(url, web.getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	@Test
	public void linksLoadWithViewerIdOnceOrLeaveForMailAndBrowser() {
		click(GAME + "card/list");
		assertEquals(GAME + "card/list?viewer_id=10001", lastUrl(activity));
		// A link that already has viewer_id=10001 is loaded as is, without a second copy.
		click(GAME + "card?id=3&viewer_id=10001");
		assertEquals(GAME + "card?id=3&viewer_id=10001", lastUrl(activity));

		click("mailto:help@example.com");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:help@example.com", mail.getDataString());
		// The browser: prefix is stripped and the rest becomes the data of a VIEW intent.
		click("browser:http://example.com/news");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/news", view.getDataString());
	}

	@Test
	public void reauthorizeLinkOpensNewSessionOnThePageItCameFrom() throws Exception {
		String top = lastUrl(activity);
		click(GAME + "card/list");
		// The mail and outside links clicked in between must not count as the page to come back
		// to, which stays card/list.
		click("mailto:a@b.cn");
		click("http://t.cn/x");
		click(GAME + "_reauthorize");
		idleUntil(() -> lastUrl(activity).contains("session_id="));
		String url = lastUrl(activity);
		assertTrue(url, url.matches(GAME.replace(".", "\\.") + "card/list\\?session_id=session\\d+&viewer_id=10001"));
		// The regex keeps only the session_id value of each URL, so the new session must differ
		// from the one given at launch.
		assertNotEquals(top.replaceAll(".*session_id=(\\w+).*", "$1"), url.replaceAll(".*session_id=(\\w+).*", "$1"));
	}

	@Test
	public void timeoutReceivedErrorAndNoConnectionLoadTheErrorPage() {
		String error = "file:///android_asset/html/error.html";
		WebViewClient client = web.getWebViewClient();
		// A page start whose URL carries timeout=1 alone is enough to load the error page.
		client.onPageStarted(web, GAME + "quest?timeout=1", null);
		assertEquals(error, lastUrl(activity));
		// A game page is loaded between cases so each one starts from a page other than the error
		// page.
		click(GAME + "quest");
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "lookup", GAME + "quest");
		assertEquals(error, lastUrl(activity));
		click(GAME + "quest");
		// With no active network, the next page start loads the error page.
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		client.onPageStarted(web, GAME + "quest", null);
		assertEquals(error, lastUrl(activity));
	}

	@Test
	public void snsLinksOpenDialogThatClosesOnWeiboSuccessOrTap() {
		String[] links = { GAME + "twitter_link?msg=hi", "http://service.weibo.com/share/mobile?u=1",
				"https://service.weibo.com/share/mobile?u=2" };
		for (int i = 0; i < links.length; i++) {
			click(links[i]);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(links[i], dialog instanceof BahamutSnsDialog && dialog.isShowing());
			WebView page = dialog.findViewById(R.id.web_view_center);
			assertEquals(links[i], shadowOf(page).getLastLoadedUrl());
			// the page may start and finish before the dialog's window first gains focus
			shadowOf(page).getWebViewClient().onPageStarted(page, links[i], null);
			shadowOf(page).getWebViewClient().onPageFinished(page, links[i]);
			// The in-game share page is closed by tapping the dialog header; the two outside share
			// links are closed when their page moves to the msuccess URL.
			if (i == 0) {
				dialog.findViewById(R.id.header).performClick();
			} else {
				shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, links[i].replace("mobile", "msuccess"));
			}
			assertFalse(links[i], dialog.isShowing());
		}
	}

	@Test
	public void deviceRegistPostsDeviceFieldsOnlyToTheGameServer() throws Exception {
		click(GAME + "device_regist/result");
		String post = Engine.given.get(Engine.given.size() - 1);
		// The body must begin with device_id, the MD5.crypt of Build.DEVICE, then device_name and
		// an ampersand; startsWith leaves any later fields unchecked.
		String fields = "device_id=" + MD5.crypt(Build.DEVICE) + "&device_name=" + Build.DEVICE + "&";
		assertTrue(post, post.startsWith("POST " + GAME + "device_regist/result " + fields));

		// The same path on another host is an ordinary link with the viewer id added, and the
		// count below shows no second POST was made.
		click("http://example.com/device_regist/result");
		assertEquals("http://example.com/device_regist/result?viewer_id=10001", lastUrl(activity));
		assertEquals(1, Engine.given.stream().filter(u -> u.startsWith("POST")).count());
	}

	@Test
	public void finishedPageIsGivenTheSphybridBridge() {
		GameTestSupport.loadPage(activity, GAME + "quest");
		// Joins every recorded load so each bridge fragment can be found; a javascript: load must
		// be among them and each fragment must appear somewhere in the text.
		String scripts = String.join("\n", Engine.given);
		for (String part : new String[] { "window.sphybrid = {};", "window.sphybrid.showBankUI = ", "window.sphybrid.reauthorize = ",
				"window.sphybrid.purchaseItem = ", "window.sphybrid.showBalanceButton = ", "getAppVersion = function(){ return \"1.0\"; }" }) {
			assertTrue(part, scripts.contains("javascript:") && scripts.contains(part));
		}
		// The last load must be the script that fires onSPHybridReady.
		assertTrue(lastUrl(activity), lastUrl(activity).contains("initEvent(\"onSPHybridReady\""));
	}
}

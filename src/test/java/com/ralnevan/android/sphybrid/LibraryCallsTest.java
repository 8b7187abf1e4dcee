/*
 * Exercises library pieces on their own: the one-shot referrer in BahamutSharedPreferences,
 * RegexUtil's rewriting of listed game-server resource URLs to bundled assets, and GameHeaderView
 * and GameFooterView built directly against a live GameViewController.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.GameTestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.ralnevan.android.GameTestSupport;
import com.ralnevan.android.bahamut.BahamutSharedPreferences;
import com.ralnevan.android.sphybrid.utils.RegexUtil;
import com.ralnevan.stubs.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
	static final String GAME = GameServer.BASE;

	@Test
	public void referrerIsReturnedOnceThenNull() {
		Context app = RuntimeEnvironment.getApplication();
		BahamutSharedPreferences.setReferrer(app, "utm_source=shop");
		assertEquals("utm_source=shop", BahamutSharedPreferences.getReferrer(app));
		// The referrer is handed out once; a second read gives null.
		assertNull(BahamutSharedPreferences.getReferrer(app));
	}

	@Test
	public void resourcePathPointsListedGameServerSourcesAtAssets() {
		GameTestSupport.launch();
		String page = "<img src=\"%simg/ninja.jpg\"><script src=\"%sjs/test.js?v=2\"></script><img src=\"%simg/other.jpg\">"
				+ "<img src=\"http://cdn.example.com/img/ninja.jpg\">";
		String assets = "file:///android_asset/sphybrid/cn/pre_install/";
		// Only the two listed game-server paths, img/ninja.jpg and js/test.js with its query kept,
		// move to the assets folder; img/other.jpg stays on the game server and the outside image
		// URL is untouched.
		assertEquals(String.format(page, assets, assets, GAME), RegexUtil.getResourcePath(String.format(page, GAME, GAME, GAME)));
	}

	@Test
	public void defaultHeaderAndFooterDriveTheGameView() throws Exception {
		WebGameFrameworkActivity activity = GameTestSupport.launchSignedIn();
		GameViewController vc = activity.getGameViewController();
		ShadowWebView engine = shadowOf(vc.getWebView());
		engine.pushEntryToHistory(GAME + "a");
		engine.pushEntryToHistory(GAME + "b");
		// In this header child 0 goes back, child 1 reloads (counted once by the shadow) and child
		// 3 loads the top page.
		GameHeaderView header = new GameHeaderView(activity, vc);
		header.getChildAt(0).performClick();
		assertEquals(GAME + "a", vc.getWebView().getUrl());
		header.getChildAt(1).performClick();
		assertEquals(1, engine.getReloadInvocations());
		header.getChildAt(3).performClick();
		assertEquals(GAME + "top?viewer_id=10001", lastUrl(activity));

		GameFooterView footer = new GameFooterView(activity, vc);
		// Footer children 0 to 3 map in order to custom1 to custom4.
		for (int i = 0; i < 4; i++) {
			footer.getChildAt(i).performClick();
			assertEquals(GAME + "custom" + (i + 1) + "?viewer_id=10001", lastUrl(activity));
		}
		// A page is loaded first so the enter button has a page to send its script to, a
		// javascript load that dispatches a touch event to window.sphybrid.enterButton.
		GameTestSupport.loadPage(activity, GAME + "quest");
		footer.getEnterButton().performClick();
		assertTrue(lastUrl(activity), lastUrl(activity).contains("window.sphybrid.enterButton.dispatchEvent(touchEvent)"));
	}
}

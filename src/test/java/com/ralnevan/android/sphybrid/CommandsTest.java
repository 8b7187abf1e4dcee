/*
 * Sends sphybrid command URLs straight to the game web view's WebViewClient and checks what each
 * one does. Effects checked include a BalanceButton added to or removed from the frame, a JNIProxy
 * or WGFWebViewClient log line, and the last loaded URL. run requires shouldOverrideUrlLoading to
 * return true, so every command, even an unknown one, must be claimed by the client. logged
 * searches Robolectric's captured log by tag and substring.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.GameTestSupport.idleUntil;
import static com.ralnevan.android.GameTestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.GameTestSupport;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;
import com.ralnevan.stubs.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
	private WebGameFrameworkActivity activity;

	@Before
	public void signIn() throws Exception {
		activity = GameTestSupport.launchSignedIn();
	}

	private void run(String command) {
		WGFWebView web = activity.getGameViewController().getWebView();
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, "sphybrid://" + command));
	}

	private BalanceButton balanceButton() {
		ViewGroup frame = activity.getGameViewController().getFrameView();
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (frame.getChildAt(i) instanceof BalanceButton) {
				return (BalanceButton) frame.getChildAt(i);
			}
		}
		return null;
	}

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void showAndHideBalanceButton() {
		// The fragment after # carries the button's geometry, which must land unchanged in its
		// WGFAbsoluteLayout params.
		run("/show_balance_button#left=10&top=20&width=100&height=40");
		WGFAbsoluteLayout.LayoutParams at = (WGFAbsoluteLayout.LayoutParams) balanceButton().getLayoutParams();
		assertEquals("10,20,100,40", at.left + "," + at.top + "," + at.width + "," + at.height);
		run("/hide_balance_button");
		assertNull(balanceButton());
	}

	@Test
	public void showBankUiSendsTheBankRequest() {
		run("/show_bank_ui");
		// The bank UI request shows up only as a JNIProxy log line carrying method 2.
		assertTrue(logged("JNIProxy", "\"method\":2"));
	}

	@Test
	public void reauthorizeLoadsTheGivenPageWithNewSession() throws Exception {
		run("/reauthorize#url=mypage");
		// Reauthorizing completes later, so the test waits until mypage is loaded and then
		// requires session_id before viewer_id.
		idleUntil(() -> lastUrl(activity).contains("mypage"));
		String url = lastUrl(activity);
		assertTrue(url, url.matches(GameServer.BASE.replace(".", "\\.") + "mypage\\?session_id=session\\d+&viewer_id=10001"));
	}

	@Test
	public void unknownCommandIsOnlyLogged() {
		String before = lastUrl(activity);
		int children = activity.getGameViewController().getFrameView().getChildCount();
		// An unknown command must only be logged: the last URL and the frame's child count stay as
		// they were.
		run("/fly_away#x=1");
		assertTrue(logged("WGFWebViewClient", "Unsupported sphybrid command: sphybrid:///fly_away#x=1"));
		assertEquals(before, lastUrl(activity));
		assertEquals(children, activity.getGameViewController().getFrameView().getChildCount());
	}
}

/*
 * Drives a Robolectric WebGameFrameworkActivity through page loads, clicks, long presses, the back
 * key and menu items, then checks the results. These include the visibility of the second child of
 * the header and footer bars, where a BalanceButton sits, which URL a control loads, and which
 * dialog or activity follows. Each test starts from the activity that
 * GameTestSupport.launchSignedIn returns and reads its GameViewController, and every frame lookup
 * goes through child. One test moves AppConfig.nServer to 2, so the After method puts it back to 0
 * before the next test.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.GameTestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.GameTestSupport;
import com.ralnevan.android.bahamut.BahamutDummyActvity;
import com.ralnevan.android.bahamut.BahamutFooterView;
import com.ralnevan.android.bahamut.BahamutHeaderView;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.stubs.GameServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BarsAndMenuTest {
	/**
	 * Expected URLs are this prefix plus a path, and game links are expected to come back with
	 * "?viewer_id=10001" appended.
	 */
	static final String GAME = GameServer.BASE;
	private WebGameFrameworkActivity activity;
	/**
	 * Read by child and show, so a test that builds a different activity must reassign both this
	 * and activity.
	 */
	private GameViewController vc;

	@Before
	public void signIn() throws Exception {
		activity = GameTestSupport.launchSignedIn();
		vc = activity.getGameViewController();
	}

	@After
	public void firstServer() {
		AppConfig.nServer = 0;
	}

	/**
	 * Scans the frame in child order and returns the first view of the given type, or null when
	 * there is none; tests use null to assert that a bar or button was never added or was removed.
	 */
	private <T extends View> T child(Class<T> type) {
		ViewGroup frame = vc.getFrameView();
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (type.isInstance(frame.getChildAt(i))) {
				return type.cast(frame.getChildAt(i));
			}
		}
		return null;
	}

	private void show(String page) {
		GameTestSupport.loadPage(activity, GAME + page);
		// Advances the main looper's clock three seconds so work the page load scheduled for later
		// has run before any assertion.
		idle(3000);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * True only when both bars show their child 1; if either bar is absent, child returns null and
	 * this throws, so call it only where both exist.
	 */
	private boolean barsShown() {
		return child(BahamutHeaderView.class).getChildAt(1).getVisibility() == View.VISIBLE
				&& child(BahamutFooterView.class).getChildAt(1).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tutorialLikePagesKeepBarsHiddenUntilTheFirstOtherPage() {
		// Each of these four pages must leave the bars hidden and make onPrepareOptionsMenu return
		// false, even after earlier pages in the list were shown.
		for (String page : new String[] { "tutorial/1", "_reauthorize", "mypage", "bonus_event/1" }) {
			show(page);
			assertFalse(page, barsShown());
			assertFalse(page, activity.onPrepareOptionsMenu(new RoboMenu(activity)));
		}
		// card/list is the first page outside that set; from here the bars show and the options
		// menu is allowed.
		show("card/list");
		assertTrue(barsShown());
		assertTrue(activity.onPrepareOptionsMenu(new RoboMenu(activity)));
	}

	/** The game as built with the footer turned off. */
	public static class FooterlessActivity extends WebGameFrameworkActivity {
		/**
		 * Wraps the real Resources so every lookup behaves as before except the footer flag.
		 */
		@Override
		public Resources getResources() {
			Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public boolean getBoolean(int id) {
					// For R.bool.footerVisible the && short-circuits to false without asking
					// super; any other id returns super.getBoolean(id).
					return id != R.bool.footerVisible && super.getBoolean(id);
				}
			};
		}
	}

	@Test
	public void withoutFooterPagesStillShowAndHideTheHeader() {
		// Builds the footerless activity in place of the signed-in one, and reassigns vc so child
		// reads this activity's frame.
		activity = Robolectric.buildActivity(FooterlessActivity.class).setup().get();
		vc = activity.getGameViewController();
		String[] pages = { "tutorial/1", "card/list", "quest/life_empty", "battle/flash?id=1" };
		// header[i] is the expected visibility for pages[i], so tutorial/1 and battle/flash leave
		// the header INVISIBLE (not GONE) and the other two show it.
		int[] header = { View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE };
		for (int i = 0; i < pages.length; i++) {
			show(pages[i]);
			assertEquals(pages[i], header[i], child(BahamutHeaderView.class).getChildAt(1).getVisibility());
		}
		// With the flag off no footer view is added to the frame at all.
		assertNull(child(BahamutFooterView.class));
	}

	@Test
	public void shopShowsBalanceButtonBottomRightFlashHidesBarsAndButton() {
		// card/list is loaded first so the bars are in their shown state when the shop page
		// arrives.
		show("card/list");
		show("shop/list");
		WGFAbsoluteLayout.LayoutParams at = (WGFAbsoluteLayout.LayoutParams) child(BalanceButton.class).getLayoutParams();
		ViewGroup frame = vc.getFrameView();
		// The button's right edge, left plus width, must sit exactly on the frame's right edge.
		assertEquals(frame.getWidth(), at.left + at.width);
		// The top is the frame height minus the footer height minus 70, so a 800 high frame with a
		// 100 high footer puts the button at 630.
		assertEquals(frame.getHeight() - child(BahamutFooterView.class).getHeight() - 70, at.top);
		show("card/list");
		// Leaving the shop removes the button from the frame.
		assertNull(child(BalanceButton.class));

		show("shop/list");
		// Going from the shop straight to battle/flash must hide both bars and remove the button.
		show("battle/flash?id=1");
		assertFalse(barsShown());
		assertNull(child(BalanceButton.class));
	}

	@Test
	public void headerWalksHistoryAndLoadsTopAndGacha() {
		ViewGroup header = child(BahamutHeaderView.class);
		ShadowWebView engine = shadowOf(vc.getWebView());
		// Two history entries give the header buttons somewhere to go: back from b lands on a, and
		// forward returns to b.
		engine.pushEntryToHistory(GAME + "a");
		engine.pushEntryToHistory(GAME + "b");
		header.getChildAt(1).performClick();
		assertEquals(GAME + "a", vc.getWebView().getUrl());
		header.getChildAt(3).performClick();
		assertEquals(GAME + "b", vc.getWebView().getUrl());
		header.getChildAt(2).performClick();
		// Child 2 loads the top page and child 4 the gacha page, each with the viewer id added.
		assertEquals(GAME + "top?viewer_id=10001", lastUrl(activity));
		header.getChildAt(4).performClick();
		assertEquals(GAME + "gacha?viewer_id=10001", lastUrl(activity));
	}

	@Test
	public void footerButtonsAndMenuDialogLoadTheirLinks() {
		ViewGroup footer = child(BahamutFooterView.class);
		// Footer children 2 to 6 map in order to custom1 to custom5.
		for (int i = 0; i < 5; i++) {
			footer.getChildAt(2 + i).performClick();
			assertEquals(GAME + "custom" + (i + 1) + "?viewer_id=10001", lastUrl(activity));
		}
		// Fifteen menu buttons, each checked in its own pass that opens the menu from footer child
		// 1, clicks one button and expects the dialog dismissed.
		int[] ids = { R.id.btn_menu_01, R.id.btn_menu_02, R.id.btn_menu_03, R.id.btn_menu_04, R.id.btn_menu_05, R.id.btn_menu_06,
				R.id.btn_menu_07, R.id.btn_menu_08, R.id.btn_menu_09, R.id.btn_menu_10, R.id.btn_menu_11, R.id.btn_menu_12,
				R.id.btn_menu_bazaar, R.id.btn_menu_cs, R.id.btn_menu_close };
		for (int i = 0; i < ids.length; i++) {
			footer.getChildAt(1).performClick();
			Dialog menu = ShadowDialog.getLatestDialog();
			assertTrue(menu.isShowing());
			menu.findViewById(ids[i]).performClick();
			assertFalse(menu.isShowing());
			// The first twelve buttons load menu01 to menu12, bazaar menu13 and cs menu14; for
			// close, i + 1 is 15 and min clamps it to 14, so close must load nothing new and leave
			// the cs URL last.
			assertEquals(String.format("%smenu%02d?viewer_id=10001", GAME, Math.min(i + 1, 14)), lastUrl(activity));
		}
	}

	@Test
	public void longPressOnMenuButtonHidesBars() {
		show("card/list");
		assertTrue(barsShown());
		// A long click on footer child 1 must hide the bars; the two second idle lets that change
		// run before the check.
		child(BahamutFooterView.class).getChildAt(1).performLongClick();
		idle(2000);
		assertFalse(barsShown());
	}

	@Test
	public void backKeyAndLeaveItemOpenLeaveDialogThatFinishes() {
		// Menu.FIRST + 1 is the leave item; its dialog is kept so the back key's dialog can be
		// compared to it.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
		AlertDialog fromMenu = ShadowAlertDialog.getLatestAlertDialog();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		// The back key must open a fresh dialog instance, yet with the same title as the menu's.
		assertNotSame(fromMenu, leave);
		assertEquals(shadowOf(fromMenu).getTitle(), shadowOf(leave).getTitle());
		// The negative button's label is compared literally, and clicking it must end in the
		// activity finishing.
		assertEquals("离开游戏", leave.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling zero time runs only the tasks already due, which is enough for the finish to
		// happen.
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sandboxServerSwitchRestartsThroughDummyActivity() throws Exception {
		RoboMenu options = new RoboMenu(activity);
		// The menu is created explicitly so item Menu.FIRST + 3 can be looked up and its title
		// checked.
		activity.onCreateOptionsMenu(options);
		assertEquals("Staging", options.findItem(Menu.FIRST + 3).getTitle().toString());
		shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
		// The server choice changes at once on the click, before any idling.
		assertEquals(2, AppConfig.nServer);
		// The restart arrives only after idling: a start of the dummy activity carrying type 2,
		// with this activity finishing.
		idle(1000);
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(BahamutDummyActvity.class.getName(), restart.getComponent().getClassName());
		assertEquals(2, restart.getIntExtra("type", -1));
		assertTrue(activity.isFinishing());

		// A private file is written first so the empty fileList below shows the dummy activity's
		// onCreate cleared it.
		activity.openFileOutput("cache.dat", 0).close();
		// Only create is run, with the restart intent, so its delayed start of the game can be
		// checked separately.
		BahamutDummyActvity dummy = Robolectric.buildActivity(BahamutDummyActvity.class, restart).create().get();
		assertEquals(0, dummy.fileList().length);
		// After half a second the dummy starts WebGameFrameworkActivity again, still with type 2,
		// and finishes itself.
		idle(500);
		Intent game = shadowOf(dummy).getNextStartedActivity();
		assertEquals(WebGameFrameworkActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(2, game.getIntExtra("type", -1));
		assertTrue(dummy.isFinishing());
	}
}

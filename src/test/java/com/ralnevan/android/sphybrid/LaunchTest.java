/*
 * Covers the start of the game: a signed-in launch, its session request and visible bars. It also
 * covers four starts that end in a dialog whose button finishes the activity: a server that is
 * down or answers the token or session request with a page, a placeholder app id, and no answer
 * within 30 seconds. Each test takes a GameServer from GameServer.start, and the After method sets
 * it back to up, no delay and an empty page answer.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.GameTestSupport.idleUntil;
import static com.ralnevan.android.GameTestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.ralnevan.g13000251.R;

import com.ralnevan.android.GameTestSupport;
import com.ralnevan.android.bahamut.BahamutFooterView;
import com.ralnevan.android.bahamut.BahamutHeaderView;
import com.ralnevan.stubs.GameServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final GameServer server = GameServer.start();

	@After
	public void serverBack() {
		server.setDown(false);
		server.setDelay(0);
		server.setPageAnswer("");
	}

	@Test
	public void launchSignsInAndShowsGameTopWithBars() throws Exception {
		WebGameFrameworkActivity activity = GameTestSupport.launchSignedIn();
		String url = lastUrl(activity);
		// The signed-in start must land on top with a session id followed by the viewer id.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:18080/top\\?session_id=session\\d+&viewer_id=10001"));
		String session = server.last("/_session").body;
		// The session request body must carry both the verifier token and a device id.
		assertTrue(session, session.contains("verifier=verified-token") && session.contains("device_id="));
		assertNotNull("the splash was shown", activity.findViewById(R.id.gamesplashbg));

		GameTestSupport.loadPage(activity, url);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ViewGroup frame = activity.getGameViewController().getFrameView();
		for (int i = 0; i < frame.getChildCount(); i++) {
			View bar = frame.getChildAt(i);
			if (bar instanceof BahamutHeaderView || bar instanceof BahamutFooterView) {
				// After three seconds on the loaded page, each bar's child 1 must be visible.
				assertEquals(View.VISIBLE, ((ViewGroup) bar).getChildAt(1).getVisibility());
			}
		}
		// The frame must hang directly under the rootLayout view.
		assertTrue(frame.getParent() != null && activity.findViewById(R.id.rootLayout) == frame.getParent());
	}

	@Test
	public void serverDownOrPageForTokenOrSessionEndsInExitDialog() throws Exception {
		// An empty entry stands for a server that is down; the other two keep it up but have it
		// answer that request path with a page.
		for (String page : new String[] { "", "/_request_token", "/_session" }) {
			server.setDown(page.isEmpty());
			server.setPageAnswer(page);
			// The dialog shown before launch is kept so the wait ends only when a new one appears.
			final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			final WebGameFrameworkActivity activity = GameTestSupport.launch().get();
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != before;
				}
			});
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The title is compared literally, and the page string serves as the failure message
			// so a failing case can be told apart.
			assertEquals(page, "无法连接游戏服务器", shadowOf(dialog).getTitle().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(page, activity.isFinishing());
		}
	}

	/** The game as built with the placeholder app id left in its strings. */
	public static class UnconfiguredActivity extends WebGameFrameworkActivity {
		@Override
		public Resources getResources() {
			Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public String getString(int id) {
					// Only the app id changes: R.string.appId returns the placeholder text, and
					// every other id goes to super.getString.
					return id == R.string.appId ? "Place Your App ID" : super.getString(id);
				}
			};
		}
	}

	@Test
	public void invalidConfigurationEndsInExitDialog() {
		WebGameFrameworkActivity activity = Robolectric.buildActivity(UnconfiguredActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App Configuration is invalid. Please check string.xml", shadowOf(dialog).getMessage().toString());
		// With an invalid configuration no game view controller is built and the options menu is
		// refused.
		assertNull(activity.getGameViewController());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertFalse(activity.onPrepareOptionsMenu(menu));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noAnswerIn30SecondsEndsInExitDialog() throws Exception {
		// A delayed server plus 31 seconds of idling goes just past the 30 second limit the test
		// name gives, which must bring up the network error message.
		server.setDelay(2000);
		WebGameFrameworkActivity activity = GameTestSupport.launch().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("无法连接服务器. 请检查您的网络连接.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}

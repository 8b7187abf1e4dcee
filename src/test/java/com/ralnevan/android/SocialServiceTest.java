/*
 * Tests Service's static social calls after sign-in by reading the JSON requests logged under the
 * JNIProxy tag. It also checks that the balance button and image follow the current region and
 * that tapping the button opens the bank.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ralnevan.android.cn.widget.CNBalanceButton;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SocialServiceTest {
	/**
	 * Saved because the second test reinitializes with the JP region.
	 */
	private final Ralnevan.Region region = ServerConfig.getInstance().region;

	@After
	public void restoreRegion() {
		ServerConfig.getInstance().region = region;
	}

	/** The requests the native bridge was sent, oldest first. */
	private static List<JSONObject> bridgeRequests() throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JNIProxy")) {
			// The JSON starts at the first '{'; a log line without one makes substring(-1) throw.
			list.add(new JSONObject(item.msg.substring(item.msg.indexOf('{'))));
		}
		return list;
	}

	@Test
	public void socialCallsSendTheBridgeRequestsWithFreshIds() throws Exception {
		GameTestSupport.launchSignedIn();
		Service.openUserProfile("20002", null);
		Service.openFriendPicker(3, null);
		Service.showBankUi(null);
		Service.launchPortalApp(null);
		List<JSONObject> sent = bridgeRequests();
		assertEquals(4, sent.size());
		int id = 0;
		for (int i = 0; i < 4; i++) {
			JSONObject req = sent.get(i);
			assertEquals("Social.Common.Service", req.getString("namespace"));
			// Called in this order, the four methods send method numbers 0 to 3, and each
			// request_id is larger than the one before.
			assertEquals(i, req.getInt("method"));
			assertTrue(req.toString(), Integer.parseInt(req.getString("request_id")) > id);
			id = Integer.parseInt(req.getString("request_id"));
		}
		assertEquals("20002", sent.get(0).getString("user_id"));
		assertEquals(3, sent.get(1).getInt("max_friends"));
	}

	@Test
	public void balanceButtonFollowsRegionAndItsTapOpensTheBank() throws Exception {
		Activity activity = GameTestSupport.launchSignedIn();
		// Spans 10 to 130 across and 20 to 60 down, so the image is 120 by 40.
		Rect rect = new Rect(10, 20, 130, 60);
		BalanceButton button = Service.getBalanceButton(rect);
		assertTrue(button instanceof CNBalanceButton);
		Bitmap image = Service.getBalanceImage(rect);
		assertEquals(120, image.getWidth());
		assertEquals(40, image.getHeight());
		button.performClick();
		List<JSONObject> sent = bridgeRequests();
		// The tap's show-bank request is the newest one logged.
		assertEquals(JNIProxy.SocialAPIs.COMMON_SERVICE_SHOW_BANK_UI.ordinal(), sent.get(sent.size() - 1).getInt("method"));

		// Reinitializing with JP switches the button type while the image still follows the rect's
		// width.
		Ralnevan.initialize(Ralnevan.Region.JP, Ralnevan.ServerMode.SANDBOX, "key", "secret", "app", activity);
		assertTrue(Service.getBalanceButton(rect) instanceof JPBalanceButton);
		assertEquals(120, Service.getBalanceImage(rect).getWidth());
	}
}

/*
 * Tests PurchaseController against GameServer. Each test plays the store by starting
 * RalnevanBillingService with a purchase-state-changed intent. It then runs the main looper until
 * the posts to the currency-purchase API and the receipts kept in the orphaned-data preferences
 * reach the expected counts. The server's purchase status and its down switch pick the path, and
 * the controller's answer dialogs are clicked through their buttons. The controller is a
 * singleton, so its static instance is cleared before each test. The server is put back to status
 * 100 and up afterwards, so later tests in the process start alike.
 */
package com.ralnevan.android;

import static com.ralnevan.android.GameTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.stubs.GameServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {
	/**
	 * Path that posts() counts and that server.last reads the latest body from.
	 */
	private static final String API = "/_api_currency_purchase";
	private final GameServer server = GameServer.start();
	/**
	 * Counts onDismiss calls from counter(); JUnit builds a new test instance per test, so each
	 * test starts at zero.
	 */
	private int completions;

	/** A fresh process: the controller's queue from an earlier test is gone. */
	@Before
	public void freshController() throws Exception {
		// sInstance is private, so reflection is the only way to drop the object an earlier test
		// left behind.
		setStatic(PurchaseController.class, "sInstance", null);
		// Without this, posts() would also count requests recorded by earlier tests.
		server.clearRequests();
	}

	@After
	public void serverBack() {
		// Runs even when a test fails midway, so the next test does not inherit a down server or
		// another status.
		server.setPurchaseStatus(100);
		server.setDown(false);
	}

	/**
	 * Static field, so the receiver passed to set is null; setAccessible lets this reach private
	 * fields.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Builds one order with a developer payload that is itself a JSON string; for ("o1", "k1") the
	 * notificationId is "n-o1". The outer text is joined by hand, and this exact string is later
	 * compared with the posted signed_data and used as the preference key.
	 */
	private static String signedData(String orderId, String key) throws Exception {
		JSONObject order = new JSONObject().put("notificationId", "n-" + orderId).put("orderId", orderId)
				.put("productId", "coin100").put("purchaseState", 0)
				.put("developerPayload", new JSONObject().put("key", key).put("unitPrice", "100").toString());
		return "{\"nonce\":1,\"orders\":[" + order + "]}";
	}

	/** Plays the store: a purchase-state change reaches the billing service. */
	private static String storeSends(String orderId, String key) throws Exception {
		String data = signedData(orderId, key);
		// The signature "sig-" + orderId lets a test tie a posted or stored signature back to its
		// order.
		Intent intent = new Intent(RalnevanBillingService.ACTION_PURCHASE_STATE_CHANGED)
				.putExtra(RalnevanBillingService.EXTRA_SIGNED_DATA, data)
				.putExtra(RalnevanBillingService.EXTRA_SIGNATURE, "sig-" + orderId);
		// startCommand(0, 1) hands the intent to the service as the system would, with no flags
		// and start id 1.
		Robolectric.buildService(RalnevanBillingService.class, intent).create().startCommand(0, 1);
		return data;
	}

	private Service.OnDialogComplete counter() {
		return new Service.OnDialogComplete() {
			public void onDismiss() {
				completions++;
			}
		};
	}

	private static SharedPreferences stored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("RalnevanNativeSdkOrphanedData", Context.MODE_PRIVATE);
	}

	/**
	 * Sign-in and other launch requests also reach the server; only those on API are counted.
	 */
	private int posts() {
		int n = 0;
		for (GameServer.Request r : server.requests()) {
			n += r.path.equals(API) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Both counts must match exactly at the same moment; otherwise idleUntil keeps idling until
	 * its timeout fails the test.
	 */
	private void waitForPostsAndStore(final int count, final int storedCount) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return posts() == count && stored().getAll().size() == storedCount;
			}
		});
	}

	private static AlertDialog waitForDialog(final String text) throws Exception {
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// The "" in the middle forces string concatenation of two CharSequences; a missing
				// title or message becomes "null" and simply does not match.
				return d != null && d.isShowing() && (shadowOf(d).getTitle() + "" + shadowOf(d).getMessage()).contains(text);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs the work the click posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void purchaseFiresCallbackOnceAndPostsTheReceipt() throws Exception {
		GameTestSupport.launchSignedIn();
		// With status 0 the receipt is posted, not kept, and a confirm-notification start follows,
		// as asserted below.
		server.setPurchaseStatus(0);
		BillingService billing = Robolectric.setupService(RalnevanBillingService.class);
		PurchaseController.getInstance().requestPurchase(billing, "k1", "coin100", "srv1", "100", counter());
		// The first BillingService log line is the request; it must end with the product id and a
		// payload built from key "k1" and unit price "100".
		String asked = ShadowLog.getLogsForTag("BillingService").get(0).msg;
		assertTrue(asked, asked.endsWith("coin100 {\"key\":\"k1\",\"unitPrice\":\"100\"}"));

		// Cleared so that getNextStartedService below returns the confirm intent from this
		// purchase and nothing earlier.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		String data = storeSends("o1", "k1");
		// The callback has already run when storeSends returns, before any looper idling.
		assertEquals(1, completions);
		waitForPostsAndStore(1, 0);
		JSONObject body = new JSONObject(server.last(API).body);
		assertEquals("google_checkout", body.getString("method"));
		assertEquals("13000251", body.getString("app_id"));
		assertEquals("10001", body.getString("user_id"));
		assertEquals(data, body.getString("signed_data"));
		assertEquals("sig-o1", body.getString("signature"));
		Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.ralnevan.android.iab.CONFIRM_NOTIFICATION", confirm.getAction());
		assertEquals(RalnevanBillingService.class.getName(), confirm.getComponent().getClassName());
		// The confirm intent carries the notification id "n-o1" taken from the signed data.
		assertArrayEquals(new String[] {"n-o1"}, confirm.getStringArrayExtra("notification_id"));

		// A second delivery of the same order is posted again (two posts) but does not fire the
		// callback again.
		storeSends("o1", "k1");
		assertEquals(1, completions);
		waitForPostsAndStore(2, 0);
	}

	@Test
	public void serverStatusDecidesWhetherTheReceiptIsKept() throws Exception {
		GameTestSupport.launchSignedIn();
		// Status 200 needs no dialog: both receipts are posted and none is kept.
		server.setPurchaseStatus(200);
		storeSends("o1", "k1");
		storeSends("o2", "k2");
		waitForPostsAndStore(2, 0);

		// Status 103 shows a dialog naming the code; after OK the receipt is still not kept.
		server.setPurchaseStatus(103);
		storeSends("o3", "k3");
		click(waitForDialog("(103)"), DialogInterface.BUTTON_POSITIVE);
		waitForPostsAndStore(3, 0);

		// Status 100 also shows a dialog, but the receipt is kept under its signed data with the
		// signature as value, and no confirm service is started.
		server.setPurchaseStatus(100);
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		String data = storeSends("o4", "k4");
		click(waitForDialog("(100)"), DialogInterface.BUTTON_POSITIVE);
		waitForPostsAndStore(4, 1);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals("sig-o4", stored().getString(data, null));
	}

	@Test
	public void failedRequestOffersRetryOrCancel() throws Exception {
		GameTestSupport.launchSignedIn();
		server.setDown(true);
		// While the server is down, the receipt is kept before the failure dialog appears, hence
		// one stored entry.
		storeSends("o1", "k1");
		AlertDialog failed = waitForDialog("网络错误");
		assertEquals(1, stored().getAll().size());
		server.setDown(false);
		server.setPurchaseStatus(0);
		// The positive button resends; the failed attempt was recorded as well, so posts reach two
		// and the store empties.
		click(failed, DialogInterface.BUTTON_POSITIVE);
		waitForPostsAndStore(2, 0);

		server.setDown(true);
		String data = storeSends("o2", "k2");
		// The negative button leads to a follow-up dialog; confirming it sends nothing more (three
		// posts) and the receipt stays stored.
		click(waitForDialog("网络错误"), DialogInterface.BUTTON_NEGATIVE);
		click(waitForDialog("再次按购买按钮"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, posts());
		assertEquals("sig-o2", stored().getString(data, null));
	}

	@Test
	public void orphanedReceiptsAreOfferedOnGoogleMarketAndResent() throws Exception {
		GameTestSupport.launchSignedIn();
		server.setPurchaseStatus(0);
		PurchaseController controller = PurchaseController.getInstance();
		Context context = RuntimeEnvironment.getApplication();
		controller.storeOrphanedData(signedData("o1", "k1"), "sig-o1", context);
		controller.storeOrphanedData(signedData("o2", "k2"), "sig-o2", context);

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// With no market code, checkOrphanedReceipt shows no dialog: the latest dialog is still
		// the earlier one. The code is set back before the assert so a failure does not leave it
		// null.
		Platform.getInstance().marketCode = null;
		controller.checkOrphanedReceipt();
		Platform.getInstance().marketCode = Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET;
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		controller.checkOrphanedReceipt();
		// On the Google market a confirm dialog is offered; its positive button posts both stored
		// receipts and empties the store.
		click(waitForDialog("送信确认"), DialogInterface.BUTTON_POSITIVE);
		waitForPostsAndStore(2, 0);
	}

	@Test
	public void purchaseStateChangeBeforeInitializeIsIgnored() throws Exception {
		boolean was = Ralnevan.isInitialized();
		// The private flag is forced false and restored in finally, since Ralnevan's state is
		// shared with later tests.
		setStatic(Ralnevan.class, "sInitialized", false);
		try {
			PurchaseController.getInstance().requestPurchase(new BillingService(), "k1", "coin100", "srv1", "100", counter());
			storeSends("o1", "k1");
			// The sleep and idle give any background post or callback time to appear before
			// asserting that none did.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, completions);
			assertEquals(0, posts());
			assertFalse(stored().getAll().size() > 0);
		} finally {
			setStatic(Ralnevan.class, "sInitialized", was);
		}
	}
}

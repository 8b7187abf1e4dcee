/*
 * Drives in-game purchases two ways, a _purchase game link and the sphybrid purchase_item command,
 * and checks the unpaid and the paid outcome. Without a shadow the Debit call ends in a cancel.
 * With PaidDebit, continueTransaction reports success at once, and the app then closes the
 * transaction on the GameServer and loads the finish page or reports to the page's callback.
 * server.last reads the query of the latest request the app sent to a path.
 */
package com.ralnevan.android.sphybrid;

import static com.ralnevan.android.GameTestSupport.idleUntil;
import static com.ralnevan.android.GameTestSupport.lastUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.ralnevan.android.GameTestSupport;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;
import com.ralnevan.stubs.GameServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	static final String GAME = GameServer.BASE;
	private final GameServer server = GameServer.start();
	private WebGameFrameworkActivity activity;

	/** The user pays: the coin debit succeeds. */
	@Implements(Debit.class)
	public static class PaidDebit {
		@Implementation
		public static void continueTransaction(String id, Debit.OnProcessTransactionWithDialogComplete listener) {
			// Calls onSuccess synchronously with a Transaction for the same id, with no dialog
			// shown.
			listener.onSuccess(new Debit.Transaction(id));
		}
	}

	@Before
	public void signIn() throws Exception {
		activity = GameTestSupport.launchSignedIn();
	}

	private void buy(String transactionId) {
		WGFWebView web = activity.getGameViewController().getWebView();
		// The link carries the transaction id, item 3 and the finish_url the app must load after a
		// paid close.
		web.getWebViewClient().shouldOverrideUrlLoading(web, GAME + "_purchase?transactionId=" + transactionId + "&item_id=3&finish_url=/done");
	}

	@Test
	public void unpaidPurchaseIsCancelledAndLoadingDialogCloses() {
		GameTestSupport.loadPage(activity, GAME + "top");
		WGFWebView web = activity.getGameViewController().getWebView();
		// Starting the shop/pay page brings up the activity's loading dialog, which the purchase
		// must then close.
		web.getWebViewClient().onPageStarted(web, GAME + "shop/pay", null);
		assertTrue(activity.getDialog().isShowing());
		buy("T7");
		assertFalse(activity.getDialog().isShowing());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The cancel is seen only through this log message, matched exactly as spelled.
		assertTrue(ShadowLog.getLogsForTag("PurchaseItemCommand").stream().anyMatch(l -> l.msg.equals("canceled transation : T7")));
	}

	@Test
	@Config(shadows = PaidDebit.class)
	public void paidPurchaseIsClosedOnServerAndLoadsFinishPage() throws Exception {
		String id;
		// Asks the stub server over plain HTTP for a real transaction and pulls its id out of the
		// JSON with a regex.
		try (InputStream in = new URL(GAME + "_create_transaction").openStream()) {
			id = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll(".*\"transactionId\":\"(\\w+)\".*", "$1");
		}
		buy(id);
		idleUntil(() -> lastUrl(activity).contains("transaction_id="));
		// The close request must pass finish_url on to the server.
		assertEquals("finish_url=/done", server.last("/_close_transaction/" + id).query);
		assertEquals(GAME + "/done?transaction_id=" + id + "&viewer_id=10001", lastUrl(activity));
	}

	/** The page's window.sphybrid.purchaseItem(item, qty, callback), registered as callback 4. */
	private String buyThroughBridge() throws Exception {
		WGFWebView web = activity.getGameViewController().getWebView();
		web.getWebViewClient().shouldOverrideUrlLoading(web, "sphybrid:///purchase_item#item_id=i9&qty=2&cbid=4");
		idleUntil(() -> lastUrl(activity).contains("dispatchCompleteEvent(4,"));
		// The fragment's item_id and qty go to the create request; cbid 4 is the number the page's
		// callback is reported under.
		assertEquals("item_id=i9&qty=2", server.last("/_create_transaction").query);
		return lastUrl(activity);
	}

	@Test
	public void unpaidBridgePurchaseReportsCancelToPageCallback() throws Exception {
		// An unpaid purchase reports status 400 and the cancel message to callback 4.
		assertTrue(buyThroughBridge().contains("dispatchCompleteEvent(4,400,'purchasing canceled')"));
	}

	@Test
	@Config(shadows = PaidDebit.class)
	public void paidBridgePurchaseIsClosedOnServerAndReportedToPageCallback() throws Exception {
		String script = buyThroughBridge();
		// A paid purchase reports null and the string 'null' to callback 4.
		assertTrue(script, script.contains("dispatchCompleteEvent(4,null,'null')"));
		// The close request carries the id the server created, tx followed by digits.
		assertTrue(server.last("/_close_transaction").query.matches("transactionId=tx\\d+"));
	}

	@Test
	@Config(shadows = PaidDebit.class)
	public void closeRefusedByServerShowsItsMessage() throws Exception {
		buy("T404");
		// Waits past the progress dialog to the alert that shows the server's refusal text
		// verbatim.
		idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("unknown transaction T404", shadowOf(refused).getMessage().toString());
	}
}

// Stand-in for the store's billing service the manifest declares: it logs the confirmations it is
// sent, and hands a purchase-state change (signed data and signature, as the store sends them) to
// PurchaseController. Nothing here makes such a change; only test code sends one.
package com.ralnevan.android.iab;

import android.content.Intent;
import android.util.Log;

import com.ralnevan.android.PurchaseController;

import java.util.Arrays;

public class RalnevanBillingService extends BillingService {
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.ralnevan.android.iab.PURCHASE_STATE_CHANGED";
	public static final String EXTRA_SIGNED_DATA = "signed_data";
	public static final String EXTRA_SIGNATURE = "signature";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if ("com.ralnevan.android.iab.CONFIRM_NOTIFICATION".equals(action)) {
			Log.i("RalnevanBillingService", "confirmed: " + Arrays.toString(intent.getStringArrayExtra("notification_id")));
		} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			PurchaseController.getInstance().purchaseStateChanged(intent.getStringExtra(EXTRA_SIGNED_DATA), intent.getStringExtra(EXTRA_SIGNATURE));
		}
		return START_NOT_STICKY;
	}
}

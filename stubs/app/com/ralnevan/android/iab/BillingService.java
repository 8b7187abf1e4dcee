// Stand-in for the store's in-app billing service: a purchase request is only logged and
// answers unpaid, so no purchase ever comes back from it.
package com.ralnevan.android.iab;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class BillingService extends Service {
	public void requestPurchase(String productId, String developerPayload) {
		Log.i("BillingService", "unpaid, no purchase: " + productId + " " + developerPayload);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

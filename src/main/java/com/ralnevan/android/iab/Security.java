package com.ralnevan.android.iab;

import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the orders out of the store's signed purchase data. The signature itself is checked by
 * the platform's purchase API, to which the receipt is posted.
 */
public class Security {
	private static final String TAG = "Security";

	/**
	 * One order of the signed data. key is the "key" of the developer payload that
	 * PurchaseController wrote when it asked for the purchase.
	 */
	public static class VerifiedPurchase {
		public String notificationId = null;
		public String orderId = null;
		public String key = null;

		public String toString() {
			return "VerifiedPurchase notificationId[" + notificationId + "] orderId[" + orderId + "] key[" + key + "]";
		}
	}

	/**
	 * Returns null when signedData is not JSON holding an "orders" array.
	 */
	public static ArrayList<VerifiedPurchase> decodePurchase(String signedData) {
		if (signedData == null) {
			return null;
		}
		JSONArray orders;
		try {
			orders = new JSONObject(signedData).optJSONArray("orders");
		} catch (JSONException e) {
			MLog.e(TAG, "signed data is not json:" + signedData);
			return null;
		}
		if (orders == null) {
			MLog.e(TAG, "signed data holds no orders:" + signedData);
			return null;
		}

		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		for (int i = 0; i < orders.length(); ++i) {
			JSONObject order = orders.optJSONObject(i);
			if (order == null) {
				continue;
			}
			VerifiedPurchase purchase = new VerifiedPurchase();
			purchase.notificationId = order.optString("notificationId", null);
			purchase.orderId = order.optString("orderId", null);
			String payload = order.optString("developerPayload", null);
			if (payload != null) {
				try {
					purchase.key = new JSONObject(payload).optString("key", null);
				} catch (JSONException e) {
					MLog.w(TAG, "developer payload is not json:" + payload);
				}
			}
			purchases.add(purchase);
		}
		return purchases;
	}
}

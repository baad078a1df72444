/*
 * Reads the extras of a purchase-flow result and always ends in one Natives.setPaymentResult call,
 * even when the intent, extras or purchase JSON are missing or malformed.
 */
package hr.zalritro.arthur.common.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.Natives;

/**
 * Result of the Play purchase flow. It counts as paid only with RESULT_OK, response code 0 and
 * purchase data in state 0 (purchased); every other answer is reported as unpaid.
 */
public final class GoogleBillingHandler {
	public static final int requestCode = 10001;

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bundle extras = (data != null) ? data.getExtras() : null;
		Object response = (extras != null) ? extras.get("RESPONSE_CODE") : null;
		String purchaseData = (extras != null) ? extras.getString("INAPP_PURCHASE_DATA") : null;
		String signature = (extras != null) ? extras.getString("INAPP_DATA_SIGNATURE") : null;
		String productId = null;
		String purchaseToken = null;
		boolean paid = false;
		if (purchaseData != null) {
			try {
				JSONObject purchase = new JSONObject(purchaseData);
				// optString with a null fallback gives null for a missing key, so data without a
				// token still reports its product id, as in ApiTest's purchaseState 1 case.
				productId = purchase.optString("productId", null);
				purchaseToken = purchase.optString("purchaseToken", null);
				paid = resultCode == Activity.RESULT_OK && response instanceof Number
						&& ((Number) response).intValue() == 0 && purchase.optInt("purchaseState", -1) == 0;
			} catch (JSONException e) {
				// Only the JSONObject constructor can throw here, so productId and purchaseToken
				// stay null and paid stays false; the raw data and signature are still forwarded.
				Logger.logError("purchase data: " + e.getMessage());
			}
		}
		// The engine takes an error flag, so paid is passed inverted.
		Natives.setPaymentResult(!paid, purchaseData, signature, productId, purchaseToken);
	}
}

/*
 * Connects the app's native side to Google Play in-app billing. create checks the billing
 * permission and the store app version, builds a BillingClient whose purchase updates come back to
 * onPurchasesUpdated, and starts a connection. Each request (pay, requestPurchaseInfos,
 * restoreTransactions and owned-purchase lookups) goes through executeServiceRequest, which
 * connects first when needed and sends setup errors to an IErrorHandler. Results reach the caller
 * only through Natives callbacks, not return values. mLastItemId links a pay call to its later
 * onPurchasesUpdated callback, and mRequestMap collects ids from queuePurchaseInfo until
 * requestPurchaseInfos sends them in one query.
 */
package hr.zalritro.arthur.services.google;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import billing.BillingService;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import encoding.Base64;
import encoding.Base64DecodingException;

import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.inapp.BillingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * <p>GoogleBilling implementation for BillingManager using the Google Play billing library.</p>
 */
public class GoogleBilling extends BillingService implements PurchasesUpdatedListener {
	final private BillingClient mBillingClient;

	/**
	 * Item id of the pay call in progress; set by pay, read by its async callbacks when they run,
	 * and cleared by onPurchasesUpdated.
	 */
	private String mLastItemId;
	private BillingManager mParent;

	/**
	 * Ids waiting for a price query; being a set, an id queued twice is sent once.
	 */
	final private HashSet<String> mRequestMap = new HashSet<>();

	private GoogleBilling(Context context) {
		super();

		// Registering this object as the listener is what routes launchBillingFlow results into
		// onPurchasesUpdated.
		mBillingClient = BillingClient.newBuilder(context).b().setListener(this).a();
	}

	/**
	 * Turns a billing response code into text for logs and payment errors; for example 7 gives
	 * "Item is already owned", and any code not listed gives "Unknown error".
	 */
	private static String billingErrorMessage(int responseCode) {
		switch (responseCode) {
			case 0:
				return "OK";
			case 1:
				return "User canceled";
			case 2:
				return "Network connection is down";
			case 3:
				return "Billing API version is not supported for the type requested";
			case 4:
				return "Requested product is not available for purchase";
			case 5:
				return "Invalid arguments provided to the API (app not signed)";
			case 6:
				return "Fatal error during the API action";
			case 7:
				return "Item is already owned";
			case 8:
				return "Failure to consume since item is not owned";
			case -2:
				return "Feature not supported";
			case -1:
				return "Service disconnected";
			default:
				return "Unknown error";
		}
	}

	private static boolean checkPermission(Context applicationContext) {
		return applicationContext.checkCallingOrSelfPermission("com.android.vending.BILLING") == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns null when the permission or store version check fails; init here always returns
	 * true, so otherwise the client comes back at once, before its connection setup finishes.
	 */
	public static BillingService create(Context applicationContext, BillingManager parent) {
		if (!isSupported(applicationContext)) {
			return null;
		}
		BillingService client = new GoogleBilling(applicationContext);
		if (!client.init(parent)) {
			return null;
		}
		return client;
	}

	/**
	 * When mBillingClient.c() is true the request runs at once; otherwise a connection is started
	 * and the request runs only if setup returns 0, else the code goes to retry.
	 */
	private void executeServiceRequest(Runnable runnable, IErrorHandler retry) {
		if (mBillingClient.c()) {
			runnable.run();
		} else {
			startServiceConnection(runnable, retry);
		}
	}

	/**
	 * Reports a failed price lookup for one item, with null fields and a 0.0 value.
	 */
	private static void failInfo(String itemId) {
		Natives.setInfoResult(false, itemId, null, null, null, 0.0, "Google");
	}

	private void failPayment(String itemId, int responseCode) {
		String message = billingErrorMessage(responseCode);
		failPayment(itemId, message);
	}

	private void failPayment(String itemId, String message) {
		Logger.debug(this, "launchBillingFlow error " + message);
		Natives.setPaymentResult(false, itemId, "null", "PlayStore error: " + message, "Google");
	}

	/**
	 * Used when Google reports the item already owned: it takes the first owned in-app purchase
	 * whose id list holds skuId and reports it as restored if its state is 1; a match in another
	 * state ends the search with no report, and no match at all reports a failure.
	 */
	private void getExistingPurchaseAsync(final String skuId) {
		executeServiceRequest(() -> mBillingClient.queryPurchasesAsync("inapp", (billingResult, list) -> {
			int responseCode = billingResult.b();
			if (responseCode != 0) {
				failPayment(skuId, responseCode);
				return;
			}

			for (Purchase purchase : list) {
				if (!purchase.e().contains(skuId))
					continue;

				if (purchase.b() == 1) // == PurchaseState.PURCHASED
					successfulPayment(purchase, "restored");

				return;
			}
			failPayment(skuId, "SkuID does not exist on GooglePlay :" + skuId);
		}), (responseCode) -> failPayment(skuId, responseCode));
	}

	/**
	 * Needs both the billing permission and a Play Store app with versionCode at least 3002300; a
	 * missing store package counts as unsupported.
	 */
	private static boolean isSupported(Context context) {
		if (!checkPermission(context)) {
			return false;
		}

		try {
			return context
					.getPackageManager()
					.getPackageInfo("com.android.vending", 0).versionCode >= 3002300;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore
		}
		return false;
	}

	/**
	 * Builds the payload sent with a successful payment: the Base64 of purchase.a() bytes, then
	 * '&' and the signature decoded and encoded again; an empty or null signature leaves out the
	 * '&' part.
	 */
	@NonNull
	private String makeQuattroQuery(Purchase purchase) {
		StringBuilder payload = new StringBuilder();
		String mSignature = purchase.d();

		payload.append(Base64.encode(purchase.a().getBytes(), false));
		if (!TextUtils.isEmpty(mSignature)) {
			try {
				payload.append('&')
						.append(Base64.encode(Base64.decode(mSignature), false));
			} catch (Base64DecodingException e) {
				Logger.error(e.getMessage());
			}
		}

		return payload.toString();
	}

	private void startServiceConnection(final Runnable success, final IErrorHandler error) {
		// Each call adds a new state listener, so success and error belong only to this attempt; a
		// disconnect only logs a warning.
		mBillingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				// The connection is re-established on the next request.
				Logger.warn(GoogleBilling.this, "Billing service disconnected");
			}

			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				int responseCode = billingResult.b();
				Logger.info(this, "Billing setup finished. Response code: " + responseCode);
				if (responseCode == 0) {
					if (success != null) {
						success.run();
					}
				} else if (error != null) {
					error.error(responseCode);
				}
			}
		});
	}

	/**
	 * Reports one success per item id in the purchase, all with the same payload; op is "restored"
	 * for lookups and null for new purchases.
	 */
	private void successfulPayment(Purchase purchase, String op) {
		for (String skuId : purchase.e()) {
			Natives.setPaymentResult(true, skuId, makeQuattroQuery(purchase), op, "Google");
		}
	}

	@Override
	public void destroy() {
		try {
			mBillingClient.b();
		} catch (Exception ex) {
			Logger.log(ex.getLocalizedMessage());
		}
	}

	@Override
	public String getName() {
		return "google_play";
	}

	@Override
	public boolean init(BillingManager parent) {
		// Setup runs in the background: 1 is passed to addSupported only when it later returns 0,
		// and a setup error is only logged.
		mParent = parent;
		startServiceConnection(() -> mParent.addSupported(1),
				(responseCode) -> Logger.log("Error in Google Billing initialization: " + billingErrorMessage(responseCode)));
		return true;
	}

	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult,
	                               @Nullable List<Purchase> purchases) {
		// Updates that no pay call is waiting for are dropped.
		if (mLastItemId == null) {
			Logger.warn(this, "onPurchasesUpdated: pay was not called");
			return;
		}

		int responseCode = billingResult.b();
		// When purchase.f() is true the purchase is reported at once and the method returns;
		// otherwise it is acknowledged first and reported only when that call returns 0.
		if (responseCode == 0 && purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.b() != 1) // != PurchaseState.PURCHASED
					continue;

				if (purchase.f()) {
					successfulPayment(purchase, null);
					return;
				} else {
					com.android.billingclient.api.AcknowledgePurchaseParams params = com.android.billingclient.api.AcknowledgePurchaseParams.b().b(purchase.c()).a();
					// Copied because the acknowledge callback runs after mLastItemId is reset
					// below.
					String testLastItemID = mLastItemId;
					mBillingClient.acknowledgePurchase(params, billingResult1 -> {
						if (billingResult1.b() != 0) {
							failPayment(testLastItemID, billingResult1.b());
							return;
						}
						successfulPayment(purchase, null);
					});
				}
			}

			// reset flag
			mLastItemId = null;
			return;
		}

		// Handle reported errors
		if (responseCode == 7) {
			// The owned purchase is looked up and reported as restored instead of as a failure.
			Logger.debug(this, "onPurchasesUpdated - item already owned");
			getExistingPurchaseAsync(mLastItemId);
		} else {
			failPayment(mLastItemId, responseCode);
		}

		// reset flag
		mLastItemId = null;
	}

	@Override
	public int pay(final String itemId, String pName, String pPrice, String pCurrency, String category, String vendor, double lat, double lon, double alt) {
		// Returns 0 at once; the outcome arrives later through Natives.setPaymentResult, from
		// these callbacks or from onPurchasesUpdated.
		mLastItemId = itemId;

		executeServiceRequest(() -> {
			SkuDetailsParams params = SkuDetailsParams.c().setSkusList(Collections.singletonList(mLastItemId)).setType("inapp").a();
			mBillingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
				if (billingResult.b() != 0) {
					failPayment(mLastItemId, billingResult.b());
					return;
				}
				if (null == list || list.size() == 0) {
					failPayment(mLastItemId, "querySkuDetailsAsync list is empty");
					return;
				}

				SkuDetails details = list.get(0);
				BillingFlowParams billingFlowParams = BillingFlowParams.b().setSkuDetails(details).a();

				Activity activity = mParent.getParentActivity();
				if (activity == null) {
					// Without an activity the flow cannot be shown, so the payment fails with code
					// 5's message.
					failPayment(mLastItemId, 5);
					return;
				}

				// A 0 here only means the flow started; the purchase itself arrives at
				// onPurchasesUpdated.
				int result = mBillingClient.launchBillingFlow(activity, billingFlowParams).b();
				if (result != 0) {
					if (result == 7) {
						getExistingPurchaseAsync(mLastItemId);
					} else {
						failPayment(mLastItemId, result);
					}
				}
			});
		}, (responseCode) -> {
			failPayment(mLastItemId, responseCode);
		});
		return 0;
	}

	@Override
	public int queuePurchaseInfo(String itemId) {
		// Only queues the id; nothing is sent until requestPurchaseInfos.
		mRequestMap.add(itemId);
		return 1;
	}

	@Override
	public int requestPurchaseInfos() {
		executeServiceRequest(() -> {
			// Copied so the query list stays fixed while the callback removes ids from the set.
			ArrayList<String> skuList = new ArrayList<>(mRequestMap);
			SkuDetailsParams params = SkuDetailsParams.c().setSkusList(skuList).setType("inapp").a();
			mBillingClient.querySkuDetailsAsync(params, (billingResult, list) -> {
				int responseCode = billingResult.b();
				if (responseCode != 0) {
					String errorMessage = billingErrorMessage(responseCode);
					Logger.debug(this, "requestPurchaseInfos failed: " + errorMessage);
					for (String itemId : mRequestMap) {
						failInfo(itemId);
					}
				} else {
					if (list != null) {
						for (SkuDetails sku : list) {
							// Price comes in micro-units, so 1990000 becomes 1.99.
							double priceValue = sku.b() / 1E06; // convert microunits
							String currency = sku.c();
							Natives.setInfoResult(true, sku.d(), null, null, currency, priceValue, "Google");
							// Removing answered ids leaves only those Google did not return, which
							// the next loop reports as failures.
							mRequestMap.remove(sku.d());
						}
					}
					for (String itemId : mRequestMap) {
						failInfo(itemId);
					}
				}
				// Cleared on both branches, so each queued id gets exactly one info result.
				mRequestMap.clear();
			});
		}, (responseCode) -> {
			Logger.debug(this, "requestPurchaseInfo error: " + billingErrorMessage(responseCode));
			for (String itemId : mRequestMap) {
				failInfo(itemId);
			}
			mRequestMap.clear();
		});
		return 1;
	}

	/**
	 * Queries Google Play for in-app purchases already made and reports the purchased ones as restored.
	 */
	@Override
	public int restoreTransactions() {
		// Purchases in state 1 are reported as restored, and finishRestore is called once on every
		// path, including query and connection errors.
		executeServiceRequest(() -> mBillingClient.queryPurchasesAsync("inapp", (billingResult, list) -> {
			if (billingResult.b() != 0) {
				Natives.finishRestore();
				return;
			}
			for (Purchase purchase : list) {
				if (purchase.b() == 1) // == PurchaseState.PURCHASED
					successfulPayment(purchase, "restored");
			}
			Natives.finishRestore();
		}), (responseCode) -> {
			Logger.debug(this, "restoreTransactions error: " + billingErrorMessage(responseCode));
			Natives.finishRestore();
		});
		return 1;
	}

	/**
	 * Receives the response code when connection setup fails.
	 */
	private interface IErrorHandler {
		void error(int responseCode);
	}
}

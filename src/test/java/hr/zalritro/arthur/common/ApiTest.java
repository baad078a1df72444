/*
 * Robolectric tests of the engine's API, analytics and billing edges. An api_request broadcast
 * must reach the engine as a processRequest, and engine replies must leave as api_response and
 * api_notify broadcasts. Analytics calls must show up in the Facebook SDK's event log, and
 * purchase results must map to setPaymentResult arguments. Checks read the engine log from Start
 * or the broadcasts recorded by the shadow application.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import hr.zalritro.arthur.common.inapp.GoogleBillingHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApiTest
{
	/**
	 * Polls up to 200 times with Start.idle(50) between checks, then asserts; the failure message
	 * carries the whole engine log, so a timeout shows what the engine did receive.
	 */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			Start.idle(50);
		}
		assertTrue(what + "\n" + String.join("\n", Start.engineLog()), done.getAsBoolean());
	}

	/**
	 * Returns the first recorded broadcast with this action and gmid, or null. The -1 default
	 * means an intent without gmid matches neither 0 nor 42.
	 */
	static Intent sent(String action, long id)
	{
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toArray(new Intent[0]))
		{
			if (i.getAction().equals(action) && i.getLongExtra("gmid", -1) == id)
			{
				return i;
			}
		}
		return null;
	}

	@Test
	public void apiRequestReachesTheEngineAndRepliesGoOutAsBroadcasts() throws Exception
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("hr.zalritro.arthur.api_request")
				.putExtra("gmaps", "{\"cmd\":\"route\"}").putExtra("gmid", 42L));
		Start.idle(50);
		Start.startServices();
		String request = "processRequest(name=gm://api?, value={\"cmd\":\"route\"}, handle=42)";
		waitFor(request, () -> Start.engineLog().contains(request));

		Callback.instance().apiResponse(42, "{\"ok\":1}");
		// id 0 came from inside the app: to JsonConverter, no broadcast; the notify is sent anyway
		Callback.instance().apiResponse(0, "not json");
		Callback.instance().apiNotification(0, "{\"n\":2}");
		waitFor("api_notify", () -> sent("hr.zalritro.arthur.api_notify", 0) != null);
		Intent response = sent("hr.zalritro.arthur.api_response", 42);
		assertEquals("gm://api?", response.getDataString());
		assertEquals("{\"ok\":1}", response.getStringExtra("gmaps"));
		assertEquals("{\"n\":2}", sent("hr.zalritro.arthur.api_notify", 0).getStringExtra("gmaps"));
		// Id 0 produces no api_response. The navapp error mentioning JSONObject is what the
		// malformed reply leaves instead.
		assertEquals(null, sent("hr.zalritro.arthur.api_response", 0));
		assertTrue(ShadowLog.getLogsForTag("navapp").stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("JSONObject")));
	}

	@Test
	public void analyticsCallsReachTheFacebookSdk() throws Exception
	{
		Start.launch(new Intent(Intent.ACTION_MAIN));
		waitFor("service", () -> Callback.instance() != null);
		Callback callback = Callback.instance();
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		callback.analyticsInit("facebook", "1234567890", false);
		assertTrue(callback.featureAvailable("facebook_analytics"));
		callback.analyticsScreen("RoutePlanner");
		callback.analyticsEvent("search", "address", "Ilica 10 Zagreb");
		// The engine's transaction id is what the provider reads as the action.
		callback.analyticsItemEvent("purchased", "sku", "Maps", "maps", 9.5, "EUR");
		// The SDK's own log of the events it created.
		List<String> events = new ArrayList<>();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("FacebookSDK.AppEvents"))
		{
			if (l.msg.startsWith("Created app event"))
			{
				// Each "Created app event" line holds a JSON object; only its _eventName is kept,
				// one per analytics call, in call order.
				events.add(new JSONObject(l.msg.substring(l.msg.indexOf('{'), l.msg.lastIndexOf('}') + 1)).getString("_eventName"));
			}
		}
		// Screen, event and item event map to content view, search and purchase, in that order.
		assertEquals(List.of("fb_mobile_content_view", "fb_mobile_search", "fb_mobile_purchase"), events);
		// only Facebook is built in: any other provider name registers nothing
		callback.analyticsInit("google", "Arthur", false);
		assertFalse(callback.featureAvailable("google_analytics"));
		assertTrue(ShadowLog.getLogsForTag("navapp").stream().anyMatch(l -> l.msg.contains("analytics not available: google")));
	}

	@Test
	public void billingIsRegisteredWithTheMainViewAndPaidOnlyWhenTheResultSaysSo() throws Exception
	{
		App app = Start.launch(new Intent(Intent.ACTION_MAIN));
		waitFor("initBilling", () -> Start.engineLog().contains("initBilling(billing=hr.zalritro.arthur.common.inapp.BillingManager)"));
		String ok = "{\"productId\":\"pro\",\"purchaseToken\":\"tok\",\"purchaseState\":0}";
		// Only the first case is paid: result -1 (RESULT_OK), code 0 and purchaseState 0. A cancel
		// (0), code 1, a missing code, state 1 or bad JSON each give error=true. productId and
		// token come through whenever the JSON parses.
		String[][] cases = {
			// result, RESPONSE_CODE, purchase data, what reaches the engine
			{"-1", "0", ok, "error=false, notification=" + ok + ", subscription=sig, product_id=pro, purchase_token=tok"},
			{"0", "0", ok, "error=true, notification=" + ok},
			{"-1", "1", ok, "error=true, notification=" + ok},
			{"-1", null, ok, "error=true, notification=" + ok},
			{"-1", "0", "{\"productId\":\"pro\",\"purchaseState\":1}", "error=true, notification={\"productId\":\"pro\",\"purchaseState\":1}, subscription=sig, product_id=pro, purchase_token=null"},
			{"-1", "0", "{bad", "error=true, notification={bad, subscription=sig, product_id=null"},
			{"-1", "0", null, "error=true, notification=null"},
		};
		for (String[] c : cases)
		{
			Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", c[2]).putExtra("INAPP_DATA_SIGNATURE", "sig");
			if (c[1] != null)
			{
				data.putExtra("RESPONSE_CODE", Integer.parseInt(c[1]));
			}
			ShadowLog.clear();
			// Each case is matched on the setPaymentResult prefix, so trailing arguments not
			// listed in the case go unchecked.
			app.onActivityResult(GoogleBillingHandler.requestCode, Integer.parseInt(c[0]), data);
			String log = String.join("\n", Start.engineLog());
			assertTrue(c[3] + "\n" + log, log.contains("setPaymentResult(" + c[3]));
		}
		ShadowLog.clear();
		// A null intent has no extras, so every argument except the error flag is null.
		app.onActivityResult(GoogleBillingHandler.requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(Start.engineLog().contains("setPaymentResult(error=true, notification=null, subscription=null, product_id=null, purchase_token=null)"));
	}
}

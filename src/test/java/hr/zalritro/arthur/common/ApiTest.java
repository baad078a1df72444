package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.test.platform.app.InstrumentationRegistry;

import hr.zalritro.arthur.common.analytics.AppAnalytics;
import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.inapp.GoogleBillingHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApiTest
{
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			Start.idle(50);
		}
		assertTrue(what + "\n" + String.join("\n", Start.engineLog()), done.getAsBoolean());
	}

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
		assertEquals(null, sent("hr.zalritro.arthur.api_response", 0));
		assertTrue(ShadowLog.getLogsForTag("navapp").stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("JSONObject")));
	}

	@Test
	public void analyticsCallsReachTheRegisteredProvider() throws Exception
	{
		App app = Start.launch(new Intent(Intent.ACTION_MAIN));
		waitFor("service", () -> Callback.instance() != null);
		Callback callback = Callback.instance();
		Field field = AppAnalyticsCreator.class.getDeclaredField("providers");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, AppAnalytics> providers = (Map<String, AppAnalytics>) field.get(AppAnalyticsCreator.getInstance());
		List<String> got = new ArrayList<>();
		AppAnalytics before = providers.put("facebook", new AppAnalytics()
		{
			public void onPause(Activity a) { got.add("pause " + (a == app)); }
			public void onResume(Activity a) { got.add("resume " + (a == app)); }
			public void sendCampaign(String uri) { got.add("campaign " + uri); }
			public void sendEvent(String c, String e, String l) { got.add("event " + c + " " + e + " " + l); }
			public void sendItemEvent(String a, String t, String s, String n, double p, String c) { got.add("item " + a + " " + t + " " + s + " " + n + " " + p + " " + c); }
			public void sendScreen(String name) { got.add("screen " + name); }
			public void setDimension(int d, String v) { got.add("dimension " + d + " " + v); }
		});
		try
		{
			assertTrue(callback.featureAvailable("facebook_analytics"));
			callback.analyticsScreen("map");
			callback.analyticsEvent("search", "find", "Zagreb");
			callback.analyticsCampaign("utm_source=x");
			callback.analyticsItemEvent("purchased", "t1", "sku", "Maps", 9.5, "EUR");
			callback.analyticsDimension(3, "pro");
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
			InstrumentationRegistry.getInstrumentation().callActivityOnResume(app);
			assertEquals(List.of("screen map", "event search find Zagreb", "campaign utm_source=x",
					"item purchased t1 sku Maps 9.5 EUR", "dimension 3 pro", "pause true", "resume true"), got);
			// only Facebook is built in: any other provider name registers nothing
			callback.analyticsInit("google", "Arthur", false);
			assertFalse(callback.featureAvailable("google_analytics"));
			assertTrue(ShadowLog.getLogsForTag("navapp").stream().anyMatch(l -> l.msg.contains("analytics not available: google")));
		}
		finally
		{
			if (before == null)
			{
				providers.remove("facebook");
			}
			else
			{
				providers.put("facebook", before);
			}
		}
	}

	@Test
	public void billingIsRegisteredWithTheMainViewAndPaidOnlyWhenTheResultSaysSo() throws Exception
	{
		App app = Start.launch(new Intent(Intent.ACTION_MAIN));
		waitFor("initBilling", () -> Start.engineLog().contains("initBilling(billing=hr.zalritro.arthur.common.inapp.BillingManager)"));
		String ok = "{\"productId\":\"pro\",\"purchaseToken\":\"tok\",\"purchaseState\":0}";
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
			app.onActivityResult(GoogleBillingHandler.requestCode, Integer.parseInt(c[0]), data);
			String log = String.join("\n", Start.engineLog());
			assertTrue(c[3] + "\n" + log, log.contains("setPaymentResult(" + c[3]));
		}
		ShadowLog.clear();
		app.onActivityResult(GoogleBillingHandler.requestCode, Activity.RESULT_CANCELED, null);
		assertTrue(Start.engineLog().contains("setPaymentResult(error=true, notification=null, subscription=null, product_id=null, purchase_token=null)"));
	}
}

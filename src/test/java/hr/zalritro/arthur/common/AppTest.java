/*
 * Robolectric tests of how App behaves toward the user and the engine. They cover runtime
 * permissions, links from the launch intent and new intents, activity results, API links through
 * UriHandlingActivity, head unit display broadcasts, network state, keep-screen-on, and screen off
 * and on. Most tests start App with up, then wait for engine log lines built by request.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	/**
	 * The four permissions App requests, in the order used by the request and the grant results;
	 * index 3 is phone state.
	 */
	static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE };

	/** Launches App with the intent, waits for the render view and gives it its surface. */
	static App up(Intent intent) throws InterruptedException
	{
		App app = Start.launch(intent);
		// Tries up to 200 rounds of Start.idle(100) for glView to appear; attachSurface runs
		// afterwards either way.
		for (int i = 0; i < 200 && app.glView == null; i++)
		{
			Start.idle(100);
		}
		Start.attachSurface(app.glView);
		return app;
	}

	/** Runs the looper until the engine stand-in logged the line; returns the log. */
	static List<String> await(String line) throws InterruptedException
	{
		for (int i = 0; i < 100 && !Start.engineLog().contains(line); i++)
		{
			Start.idle(50);
		}
		List<String> log = Start.engineLog();
		assertTrue(line, log.contains(line));
		return log;
	}

	static String request(String name, String value)
	{
		// Requests raised inside the app carry handle 0, while API requests carry the caller's
		// gmid.
		return "processRequest(name=" + name + ", value=" + value + ", handle=0)";
	}

	@Test
	public void refusedWithRationaleShowsTheRationaleAndAsksAgain() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		// Only GET_ACCOUNTS is flagged for a rationale. That alone makes App show the rationale
		// dialog before asking, and no service starts while the answer is pending.
		shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
		App app = Robolectric.buildActivity(App.class).setup().get();
		assertNull(shadowOf(app).getLastRequestedPermission());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(StringRes.permissionRationale), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(50);
		ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
		// Confirming the rationale requests all four permissions at once, under request code 124.
		assertEquals(124, request.requestCode);
		assertEquals(List.of(PERMISSIONS), List.of(request.requestedPermissions));
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void refusedAccountOrPhoneClosesTheAppRefusedLocationStartsIt() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		int denied = PackageManager.PERMISSION_DENIED;
		App app = Robolectric.buildActivity(App.class).setup().get();
		// Denying phone state alone shows the denied message. App finishes only after the user
		// confirms it.
		app.onRequestPermissionsResult(124, PERMISSIONS, new int[] { 0, 0, 0, denied });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(StringRes.permissionsDeniedMessage), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(context).getNextStartedService());
		assertFalse(app.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.idle(50);
		assertTrue(app.isFinishing());

		App other = Robolectric.buildActivity(App.class).setup().get();
		// Denying both location permissions while accounts and phone are granted still starts
		// AppService.
		other.onRequestPermissionsResult(124, PERMISSIONS, new int[] { denied, denied, 0, 0 });
		assertEquals(AppService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void linksAtStartAndInNewIntentReachTheEngine() throws Exception
	{
		NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		// The notification posted under the id named in GCM_NOTIFICATION_ID must be cancelled when
		// App starts.
		nm.notify(819891, new Notification());
		App app = up(new Intent(Intent.ACTION_VIEW, Uri.parse("json://")).putExtra("json", "{\"go\":1}")
				.putExtra("GCM_NOTIFICATION_ID", 819891));
		assertNull(shadowOf(nm).getNotification(819891));
		await(request("{\"go\":1}", ""));
		app.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:45.81,15.98?z=12")));
		await(request("gm://geo_url?geo:45.81,15.98?z=12", "null"));
		app.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gm://search?q=Split")));
		await(request("gm://search?q=Split", "null"));
	}

	@Test
	public void newIntentMapsTheSecondarySchemeAndDropsApiAndForeignLinks() throws Exception
	{
		App app = up(new Intent(Intent.ACTION_MAIN));
		Field secondary = AppClass.class.getDeclaredField("secondaryScheme");
		secondary.setAccessible(true);
		// The secondary scheme is set to gmx by reflection; a gmx link must then reach the engine
		// rewritten to gm.
		secondary.set(AppClass.getInstance(), "gmx");
		app.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gm://api?d=e30=")));
		app.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page")));
		app.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gmx://search?q=Pula")));
		app.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/?referrer=utm_source%3Dad")));
		// The last link is awaited so the earlier ones have time to arrive. An https link with a
		// referrer parameter is passed on; a plain https link and an api link are dropped.
		List<String> log = await(request("https://example.com/?referrer=utm_source%3Dad", "null"));
		assertTrue(log.contains(request("gm://search?q=Pula", "null")));
		assertFalse(log.contains(request("gm://api?d=e30=", "null")));
		assertFalse(log.contains(request("https://example.com/page", "null")));
	}

	@Test
	public void activityResultsGoBackToTheEngine() throws Exception
	{
		App app = up(new Intent(Intent.ACTION_MAIN));
		assertTrue(Callback.instance().openUrl("intent:#Intent;action=hr.test.PICK;end", "gm://picked"));
		Start.idle(50);
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertEquals("hr.test.PICK", started.intent.getAction());
		app.onActivityResult(started.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("count", 5).putExtra("list", new String[] { "a" }));
		// The returned extras are appended in intent URI form: the int as i.count=5 and the string
		// array as JS.list with a percent-encoded value. A cancel with no data returns the plain
		// URL.
		await(request("gm://picked/#Intent;i.count=5;JS.list=%5B%22a%22%5D;end", "null"));
		app.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		await(request("gm://picked", "null"));
	}

	@Test
	public void apiLinkIsDecodedHandedToTheEngineAndAppOpened() throws Exception
	{
		up(new Intent(Intent.ACTION_MAIN));
		String json = "{\"route\":\"Rijeka\"}";
		String d = URLEncoder.encode(Base64.getEncoder().encodeToString(json.getBytes("UTF-8")), "UTF-8");
		Activity activity = Robolectric.buildActivity(UriHandlingActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("gm://api?d=" + d))).create().get();
		// UriHandlingActivity finishes at once and starts App.
		assertTrue(activity.isFinishing());
		assertEquals(App.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Robolectric.buildActivity(UriHandlingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("gm://api?d=%%"))).create();
		List<String> log = await(request("gm://api?d=%%", "null"));
		assertTrue(log.contains(request("gm://api?", json)));
	}

	@Test
	public void headUnitFrontBringsAppUpBackMovesItBehind() throws Exception
	{
		Application context = RuntimeEnvironment.getApplication();
		App app = Start.launch(new Intent(Intent.ACTION_MAIN));
		// The front broadcast starts App in a new task; the back broadcast moves its task behind.
		context.sendBroadcast(new Intent("com.mobilenavigation.display.front"));
		Start.idle(50);
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(App.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(shadowOf(app).isTaskMovedToBack());
		context.sendBroadcast(new Intent("com.mobilenavigation.display.back"));
		Start.idle(50);
		assertTrue(shadowOf(app).isTaskMovedToBack());
	}

	@Test
	public void networkChangesReachTheEngine() throws Exception
	{
		Start.launch(new Intent(Intent.ACTION_MAIN));
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Each case pairs a connection type with the state the engine must receive: Wi-Fi 1,
		// mobile 2, no network 0.
		int[][] cases = { { ConnectivityManager.TYPE_WIFI, 1 }, { ConnectivityManager.TYPE_MOBILE, 2 }, { -1, 0 } };
		for (int[] c : cases)
		{
			shadowOf(cm).setActiveNetworkInfo(c[0] < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, c[0], 0, true, NetworkInfo.State.CONNECTED));
			// Only log lines after this broadcast count, so each case checks its own
			// setNetworkState.
			int n = Start.engineLog().size();
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Start.idle(50);
			List<String> log = Start.engineLog();
			assertTrue(log.subList(n, log.size()).contains("setNetworkState(network_state=" + c[1] + ")"));
		}
	}

	@Test
	public void engineSleepAndWakeToggleKeepScreenOn() throws Exception
	{
		App app = Start.launch(new Intent(Intent.ACTION_MAIN));
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Keep-screen-on is set at start, cleared by the engine's gotoSleep and set again by
		// wakeUp.
		assertTrue((app.getWindow().getAttributes().flags & keepOn) != 0);
		Callback.instance().gotoSleep();
		Start.idle(50);
		assertEquals(0, app.getWindow().getAttributes().flags & keepOn);
		Callback.instance().wakeUp();
		Start.idle(50);
		assertTrue((app.getWindow().getAttributes().flags & keepOn) != 0);
	}

	@Test
	public void screenOffHidesAndUserPresentShowsTheRenderView() throws Exception
	{
		App app = up(new Intent(Intent.ACTION_MAIN));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Start.idle(50);
		// Screen off makes the render view INVISIBLE rather than GONE; user present makes it
		// VISIBLE again.
		assertEquals(View.INVISIBLE, app.glView.getVisibility());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		Start.idle(50);
		assertEquals(View.VISIBLE, app.glView.getVisibility());
	}
}

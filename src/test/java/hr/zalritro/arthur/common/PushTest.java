/*
 * Feeds GCM broadcasts to the app and checks what comes out: setMessagingDeviceToken lines for
 * registration results, and for messages either a notification or, with the app in front, an
 * engine request. gcm plays the system's part: it broadcasts the intent, lets the receiver start
 * GCMIntentService, creates and starts that service by hand, and waits until it stops itself.
 * message wraps JSON in Base64 under message_data. token returns the newest token line, or null if
 * there is none.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	/** Sends what GCM sends; the receiver starts GCMIntentService, which handles it on its worker. */
	static void gcm(Intent intent) throws InterruptedException
	{
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(intent);
		Start.idle(50);
		Intent started = shadowOf(app).getNextStartedService();
		// The receiver's only effect checked here is that it starts GCMIntentService.
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		// The service does its work on a worker, so the test polls until it has called stopSelf.
		ApiTest.waitFor("GCMIntentService", () -> shadowOf(service.get()).isStoppedBySelf());
	}

	static Intent message(String json)
	{
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_data", Base64.getEncoder().encodeToString(json.getBytes()));
	}

	static String token()
	{
		return Start.engineLog().stream().filter(l -> l.startsWith("setMessagingDeviceToken(")).reduce((a, b) -> b).orElse(null);
	}

	@Test
	public void registrationResultsReachTheEngine() throws Exception
	{
		// a Callback left by an earlier test holds that test's context (and preferences)
		Callback.destroy();
		Start.launch(new Intent(Intent.ACTION_MAIN));
		ApiTest.waitFor("service", () -> Callback.instance() != null);
		Callback.instance().startMessagingRegistration();
		// Without the gsf package installed, the result is -1 with the reason as the token.
		assertEquals("setMessagingDeviceToken(result=-1, token=GCM not supported on this device)", token());
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
		// no stored id and no GCM_PROJECT_ID: the empty id is reported, no registration starts
		Callback.instance().startMessagingRegistration();
		assertEquals("setMessagingDeviceToken(result=0, token=)", token());
		// A registration_id in the reply is reported with result 0.
		gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg1"));
		assertEquals("setMessagingDeviceToken(result=0, token=reg1)", token());
		Callback.instance().startMessagingRegistration();
		// The id from the reply is kept, so a new start reports reg1 again.
		assertEquals("setMessagingDeviceToken(result=0, token=reg1)", token());
		gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// An error reply gives -4 with the error text, and an unregistered reply gives -3 with its
		// value.
		assertEquals("setMessagingDeviceToken(result=-4, token=SERVICE_NOT_AVAILABLE)", token());
		gcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "hr.zalritro.arthur.common"));
		assertEquals("setMessagingDeviceToken(result=-3, token=hr.zalritro.arthur.common)", token());
	}

	@Test
	public void messageOpensAppInFrontOrPostsANotification() throws Exception
	{
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// ignored: no aps, no action, not Base64
		gcm(message("{\"action\":\"geo:1,2\"}"));
		gcm(message("{\"aps\":{\"alert\":\"Hi\"}}"));
		gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_data", "abcde"));
		// None of the three posts a notification; the string that is not Base64 only logs an error
		// under navapp.
		assertEquals(0, shadowOf(nm).size());
		assertTrue(ShadowLog.getLogsForTag("navapp").stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("Base64")));

		gcm(message("{\"aps\":{\"alert\":\"Hi\",\"badge\":3,\"sound\":\"default\"},\"action\":\"geo:1,2\"}"));
		// Each message posts under the fixed id 819891, so later ones replace this notification.
		Notification n = shadowOf(nm).getNotification(819891);
		assertEquals("Hi", shadowOf(n).getContentText());
		assertEquals(3, n.number);
		// A sound of "default" turns on both default sound and vibration; without it, defaults are
		// 0.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(App.class.getName(), open.getComponent().getClassName());
		assertEquals("geo:1,2", open.getDataString());
		// Tapping the notification opens App with the geo action as data and the notification id
		// as an extra.
		assertEquals(819891, open.getIntExtra("GCM_NOTIFICATION_ID", 0));
		// defaults; the same id replaces the notification
		gcm(message("{\"aps\":{},\"action\":\"geo:3,4\"}"));
		assertEquals(1, shadowOf(nm).size());
		n = shadowOf(nm).getNotification(819891);
		assertEquals("Updates available!", shadowOf(n).getContentText());
		// An empty aps falls back to the text "Updates available!", number 1 and no defaults.
		assertEquals(1, n.number);
		assertEquals(0, n.defaults);
		// a later action object replaces the one the notification opens with
		gcm(message("{\"aps\":{},\"action\":{\"go\":\"work\"}}"));
		gcm(message("{\"aps\":{},\"action\":{\"go\":\"home\"}}"));
		// An action object travels as the json extra, not as data.
		assertEquals("{\"go\":\"home\"}", shadowOf(shadowOf(nm).getNotification(819891).contentIntent).getSavedIntent().getStringExtra("json"));

		// App in front: an action object is handed to the engine as a json:// link
		Start.launch(new Intent(Intent.ACTION_MAIN));
		gcm(message("{\"aps\":{},\"action\":{\"go\":\"home\"}}"));
		// With App in front, the action object becomes a processRequest with the JSON as name and
		// an empty value.
		ApiTest.waitFor("json link", () -> Start.engineLog().contains("processRequest(name={\"go\":\"home\"}, value=, handle=0)"));
		assertEquals(1, shadowOf(nm).size());
	}
}

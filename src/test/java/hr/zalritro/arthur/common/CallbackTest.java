/*
 * Exercises the Callback that App's launch hands to the engine, one platform service per test: PCM
 * audio streams and tones, music-stream volume, URL, intent and permission launches, device
 * identity, and the dial, SMS and package-install intents. Each test goes through start(), so
 * Callback.instance() belongs to a fresh launch. The tests then read the results from Robolectric
 * shadows, or from Start.engineLog() for replies that must reach the engine.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallbackTest
{
	/** Starts the app; the service hands the engine a Callback of this run. */
	static App start() throws Exception
	{
		// Clearing the previous singleton first makes Callback.instance() below return the object
		// built by this launch, not a stale one.
		Callback.destroy();
		App app = Start.launch(new Intent(Intent.ACTION_MAIN));
		Start.idle(100);
		return app;
	}

	/** Runs the frame loop until the engine got the given line. */
	static void awaitEngine(String line) throws Exception
	{
		// Polls at most 60 rounds of Start.idle(500) and stops as soon as the line appears, so a
		// reply posted later on the frame loop still has time to arrive.
		for (int i = 0; i < 60 && !Start.engineLog().contains(line); i++)
		{
			Start.idle(500);
		}
		// On failure the whole engine log, one entry per line, becomes the assertion message,
		// which shows what arrived instead.
		assertTrue(String.join("\n", Start.engineLog()), Start.engineLog().contains(line));
	}

	@Test
	public void audioStreamsPcmInTheEnginesFormat() throws Exception
	{
		start();
		Callback cb = Callback.instance();
		List<AudioTrack> tracks = new ArrayList<>();
		List<byte[]> data = new ArrayList<>();
		// Copying each buffer keeps the bytes as written even if the caller's array changes later;
		// tracks and data get one entry per write, in order.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, d, f) -> {
			tracks.add(t);
			data.add(d.clone());
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try
		{
			// A 22050 Hz, mono, 16-bit request; the assertions below show it maps to an AudioTrack
			// with that rate, one channel and PCM_16BIT.
			Object audio = cb.audioCreate(22050, 1, 16);
			cb.audioWrite(audio, new byte[] { 9, 9 }); // not playing yet: dropped
			cb.audioPlay(audio);
			cb.audioWrite(audio, new byte[] { 1, 2, 3, 4 });
			// Index 0 is the first write the shadow saw, so the write made before audioPlay left
			// no entry at all.
			AudioTrack track = tracks.get(0);
			assertEquals(22050, track.getSampleRate());
			assertEquals(1, track.getChannelCount());
			assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, data.get(0));
			cb.audioStop(audio);
			// Stopping pads the stream with silence up to one buffer.
			assertArrayEquals(new byte[cb.audioGetBufferSize(22050, 1, 16) - 4], data.get(1));
			assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
			// Stopping also gives up audio focus, and the focus listener handed over is the audio
			// object itself.
			assertEquals(audio, shadowOf(cb.mAudioManager).getLastAbandonedAudioFocusListener());
			cb.audioRelease(audio);
			// After release the track is uninitialized, and the count of two writes shows that
			// release wrote nothing more.
			assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
			assertEquals(2, data.size());

			// tonePlay's write arrives without the call waiting for it, so a latch holds the test
			// for up to ten seconds.
			CountDownLatch played = new CountDownLatch(1);
			ShadowAudioTrack.addAudioDataListener((t, d, f) -> played.countDown());
			cb.tonePlay(new byte[] { 5, 6 });
			assertTrue(played.await(10, TimeUnit.SECONDS));
			// The tone opens its own track at 44100 Hz, whatever rate the earlier stream used; it
			// is the third write seen.
			assertEquals(44100, tracks.get(2).getSampleRate());
			assertArrayEquals(new byte[] { 5, 6 }, data.get(2));

			// Stereo: the stop waits for the frames written, two samples each, and no longer.
			Object stereo = cb.audioCreate(16000, 2, 16);
			cb.audioPlay(stereo);
			// 400 bytes of 16-bit stereo are 100 frames, so the stop's wait must end on those
			// frames without logging "Waited too long".
			cb.audioWrite(stereo, new byte[400]);
			cb.audioStop(stereo);
			assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Waited too long")));
			cb.audioRelease(stereo);
		}
		finally
		{
			// Removes the listeners added here so they do not fire in other tests.
			ShadowAudioTrack.resetTest();
		}
	}

	@Test
	public void volumeInPercentAndBluetooth() throws Exception
	{
		start();
		Callback cb = Callback.instance();
		AudioManager am = cb.mAudioManager;
		shadowOf(am).setStreamMaxVolume(15);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// With a maximum of 15 and a level of 7, the percentage is 46, matching 7 × 100 / 15 =
		// 46.7 truncated.
		assertEquals(46, cb.getVolume());
		// 50 percent maps back to step 7, as 50 × 15 / 100 = 7.5 truncated, so the round trip
		// keeps the level.
		cb.setVolume(50);
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(cb.isOnBluetooth());
		am.setBluetoothA2dpOn(true);
		assertTrue(cb.isOnBluetooth());
	}

	@Test
	public void openUrlStartsLinksMailAndParsedIntents() throws Exception
	{
		App app = start();
		Callback cb = Callback.instance();
		ShadowActivity shadow = shadowOf(app);
		// A plain link becomes ACTION_VIEW with the URL unchanged and FLAG_ACTIVITY_NEW_TASK as
		// its only flag; the empty second argument starts it without a request code.
		assertTrue(cb.openUrl("https://example.com/a?b=1", ""));
		Intent started = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/a?b=1", started.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

		// A null second argument acts like the empty one; in the mail body the escaped sequence
		// %5Cn is passed on as an encoded newline, %0A.
		cb.openUrl("mailto:a@b.hr?body=x%5Cny", null);
		assertEquals("mailto:a@b.hr?body=x%0Ay", shadow.getNextStartedActivity().getDataString());

		// Grant flags and a component of this app are dropped; AS./Ai. segments become list extras.
		cb.openUrl("intent://scan/#Intent;scheme=zxing;launchFlags=0x10000001;component=hr.zalritro.arthur.common/.App;"
				+ "AS.names=%5B%22a%22%2C%22b%22%5D;Ai.nums=%5B1%2C2%5D;S.t=hi;end", "");
		// The URL's launchFlags 0x10000001 are FLAG_ACTIVITY_NEW_TASK plus a URI grant flag, and
		// only NEW_TASK survives; the fragment's scheme replaces intent: in the data URI.
		started = shadow.getNextStartedActivity();
		assertEquals("zxing://scan/", started.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		assertNull(started.getComponent());
		// The percent-encoded arrays under AS. and Ai. arrive as string and integer array lists,
		// while S. gives a plain string extra.
		assertEquals(Arrays.asList("a", "b"), started.getStringArrayListExtra("names"));
		assertEquals(Arrays.asList(1, 2), started.getIntegerArrayListExtra("nums"));
		assertEquals("hi", started.getStringExtra("t"));
		// With a component in another package, the intent that starts carries no action, although
		// the URL sets a.b.
		cb.openUrl("intent:#Intent;action=a.b;component=com.facebook.katana/.ProxyAuth;end", "");
		assertNull(shadow.getNextStartedActivity().getAction());

		// The gm scheme is accepted whether given directly or as the scheme inside an intent: URL;
		// an unknown scheme is refused.
		assertTrue(cb.canOpenUrl("gm://x"));
		assertTrue(cb.canOpenUrl("intent://x#Intent;scheme=gm;end"));
		assertFalse(cb.canOpenUrl("zz://x"));
		assertFalse(cb.canOpenUrl(""));

		// With a request code App starts it for a result, under a code of whole days kept in response_map.
		assertTrue(cb.openUrl("https://example.com/pick", "pick://done"));
		// Idling lets App start the activity for a result before the shadow is read.
		Start.idle(50);
		ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
		assertEquals("https://example.com/pick", forResult.intent.getDataString());
		int code = forResult.requestCode;
		// The code is a whole number of days in seconds, from 0 to 364 days; for example, 3 days
		// give 3 × 86400 = 259200.
		assertTrue(code >= 0 && code <= 364 * 86400 && code % 86400 == 0);
		// response_map links that code to the URL given as the second argument of openUrl.
		assertEquals("pick://done", Callback.response_map.get(code));
	}

	@Test
	public void permissionRequestFromTheEngineIsAnsweredGrantedAndDenied() throws Exception
	{
		App app = start();
		Callback cb = Callback.instance();
		String fine = "android.permission.ACCESS_FINE_LOCATION", camera = "android.permission.CAMERA";
		// Fine location is held, so the check passes; adding camera, which is not held, makes it
		// fail.
		assertTrue(cb.canOpenUrl("permission://" + fine));
		assertFalse(cb.canOpenUrl("permission://" + camera + "," + fine));
		// openUrl still succeeds and requests only camera, the one permission missing.
		assertTrue(cb.openUrl("permission://" + camera + "," + fine, ""));
		Start.idle(50);
		ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
		assertArrayEquals(new String[] { camera }, asked.requestedPermissions);
		// -1 is PERMISSION_DENIED; the engine then gets one processRequest per permission, fine
		// location as granted and camera as denied, each with handle 0.
		app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { -1 });
		awaitEngine("processRequest(name=permission://" + fine + "?granted, value=null, handle=0)");
		awaitEngine("processRequest(name=permission://" + camera + "?denied, value=null, handle=0)");
	}

	@Test
	public void deviceIdentityFollowsTheIdOrderAndValidity() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("0000000012345"); // eight zeros: not valid, so guid comes next
		shadowOf(tm).setNetworkOperator("21910");
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		// The account name has spaces around it; the ID, hash and getGoogleID all use it trimmed.
		shadowOf(AccountManager.get(ctx)).addAccount(new Account(" user@example.com ", "com.google"));
		start();
		Callback cb = Callback.instance();
		// Expected ID: ANDROID_ID, a dash, then the first 10 characters of the Base64 SHA-1 of the
		// trimmed account name, used because the IMEI above is rejected.
		String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA1").digest("user@example.com".getBytes()));
		assertEquals("a1b2c3d4-" + hash.substring(0, 10), cb.getDeviceID());
		assertEquals("21910", cb.getNetworkOperator());
		assertEquals("user@example.com", cb.getGoogleID());
		// The key is the full constant name, and an unknown key gives an empty string rather than
		// null.
		assertEquals("a1b2c3d4", cb.getSpecificID("android.provider.Settings.Secure.ANDROID_ID"));
		assertEquals("", cb.getSpecificID("unknown"));
		// Wi-Fi switched on to read the MAC is switched off again.
		WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		cb.getSpecificID("MAC");
		assertFalse(wifi.isWifiEnabled());
		// With the IMEI rejected, the support JSON reports ANDROID_ID under IMEI, along with the
		// account, Version and Build.
		JSONObject info = new JSONObject(cb.getSupportInfo());
		assertEquals("a1b2c3d4", info.getString("IMEI"));
		assertEquals("user@example.com", info.getString("Mail"));
		assertEquals("1.0", info.getString("Version"));
		assertEquals("1", info.getString("Build"));
		// A valid IMEI comes first in the order; the device ID stays as computed once.
		shadowOf(tm).setDeviceId("356938035643809");
		// FACTORY_IMEI reads the telephony value at call time, so the new valid IMEI shows at
		// once.
		assertEquals("356938035643809", cb.getSpecificID("FACTORY_IMEI"));
		assertEquals("a1b2c3d4-" + hash.substring(0, 10), cb.getDeviceID());
		Locale locale = Locale.getDefault();
		// The code joins language and country with an underscore, as in hr_HR.
		Locale.setDefault(new Locale("hr", "HR"));
		try
		{
			assertEquals("hr_HR", cb.getLanguageISOCode());
		}
		finally
		{
			// Restores the default so later tests see the original locale.
			Locale.setDefault(locale);
		}
		assertFalse(cb.featureAvailable("google_analytics") || cb.featureAvailable("mirrorlink") || cb.featureAvailable("x"));
	}

	@Test
	public void dialSmsAndUpdateStartTheirActivities() throws Exception
	{
		start();
		Callback cb = Callback.instance();
		org.robolectric.shadows.ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
		// The number is percent-encoded into the tel: URI, with + as %2B and each space as %20,
		// and goes out as ACTION_DIAL.
		cb.call("+385 1 234");
		Intent dial = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:%2B385%201%20234", dial.getDataString());

		// The path becomes a file: URI typed as an Android package archive.
		cb.updateApplication("/sdcard/u.apk");
		Intent update = shadow.getNextStartedActivity();
		assertEquals("file:///sdcard/u.apk", update.getDataString());
		assertEquals("application/vnd.android.package-archive", update.getType());

		// The default SMS app has no activity: the smsto: variant works and is kept from then on.
		ComponentName smsApp = new ComponentName("com.sms", "com.sms.Send");
		IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
		smsto.addCategory(Intent.CATEGORY_DEFAULT);
		smsto.addDataScheme("smsto");
		// com.sms.Send is the only activity that accepts ACTION_SENDTO on smsto:.
		shadowOf(cb.mCtx.getPackageManager()).addActivityIfNotPresent(smsApp);
		shadowOf(cb.mCtx.getPackageManager()).addIntentFilterForActivity(smsApp, smsto);
		// The default SMS package has no activity, so an intent aimed at it cannot start.
		org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.sms.none");
		// With activity checks on, an intent no activity resolves fails to start, so only the
		// smsto: variant reaches the queue.
		shadow.checkActivities(true);
		cb.sms("hi", "123");
		Intent sms = shadow.getNextStartedActivity();
		// The variant carries the body as sms_body and the number as address.
		assertEquals("smsto:", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
		assertEquals("123", sms.getStringExtra("address"));
		// Even with no default package set, the next message goes out through smsto: again.
		org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
		cb.sms("yo", "456");
		sms = shadow.getNextStartedActivity();
		assertEquals("smsto:", sms.getDataString());
		assertEquals("456", sms.getStringExtra("address"));
	}
}

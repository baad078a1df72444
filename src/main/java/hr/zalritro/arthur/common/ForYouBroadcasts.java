/*
 * Checks once for one exact device model. When it matches, intents are tagged with an extra flag
 * and the sound start, sound stop and exit broadcasts are sent. It also reports variant 4 and a
 * 500 ms start delay instead of 3 and 0. Until detectDevice runs, every method behaves as for a
 * non-matching device.
 */
package hr.zalritro.arthur.common;

import android.content.Intent;
import android.os.Build;

public final class ForYouBroadcasts {
	private static boolean modelMatched = false;

	public static void detectDevice() {
		// The match is exact and case-sensitive against the build model string.
		if (Build.MODEL.equals("Full AOSP on Mstar Cedric3"))
			modelMatched = true;
	}

	public static void tagIntent(Intent intent) {
		if (modelMatched)
			intent.putExtra("foryouAppFlag", true);
	}

	private static void broadcastAction(String action) {
		AppClass.getInstance().sendBroadcast(new Intent(action));
	}

	public static int getVariant() {
		return modelMatched ? 4 : 3;
	}

	public static void startSoundBroadcast() {
		if (modelMatched == true)
			broadcastAction("com.mobilenavigation.sound.start");
	}

	public static void stopSoundBroadcast() {
		if (modelMatched == true)
			broadcastAction("com.mobilenavigation.sound.stop");
	}

	public static void sendExitBroadcast() {
		if (modelMatched == true)
			broadcastAction("com.mobilenavigation.exit");
	}

	public static int getStartDelay() {
		return modelMatched ? 500 : 0;
	}
}

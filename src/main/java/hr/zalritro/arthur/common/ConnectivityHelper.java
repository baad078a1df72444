/*
 * Moves traffic from Wi-Fi to the mobile network by disconnecting Wi-Fi, and back again by
 * reconnecting it. After each step it polls ConnectivityManager until the target network is
 * connected. switchToMobile records in wifiDisabled whether it disconnected Wi-Fi. restoreWifi
 * reconnects only when that flag is set, so a restore with no switch before it does nothing and
 * returns true.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

final class ConnectivityHelper {

	boolean wifiDisabled = false;
	
	/**
	 * Returns true at once when the network is already connected or connecting. Otherwise it reads
	 * the state up to 20 times, sleeping one second after each reading that is not connected, and
	 * returns whether the last reading was CONNECTED. An interrupt ends the polling early. A
	 * missing manager or network type gives false.
	 */
	static boolean waitForNetwork(Context context, int networkType) {
		int waitInterval;
		boolean result = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager == null) {
			Logger.logDebug(
					"ConnectivityManager is null, cannot try to force a mobile connection");
		} else if (connManager.getNetworkInfo(networkType) == null) {
			Logger.logDebug("No network of type " + networkType + " on this device");
		} else {
			NetworkInfo.State connState = connManager.getNetworkInfo(networkType)
					.getState();
			if ((connState.compareTo(NetworkInfo.State.CONNECTED) != 0)
					&& (connState.compareTo(NetworkInfo.State.CONNECTING) != 0)) {
				for (waitInterval = 0; waitInterval < 20; waitInterval++) {
					try {
						connState = connManager.getNetworkInfo(networkType)
								.getState();
						if (connState.compareTo(NetworkInfo.State.CONNECTED) != 0)
							Thread.sleep(1000L);
						else {
							break;
						}
					} catch (InterruptedException exn) {
						break;
					}
				}

				result = connState.compareTo(NetworkInfo.State.CONNECTED) == 0;
			} else {
				result = true;
			}
		}
		return result;
	}

	// Disconnects an active Wi-Fi connection and waits for the mobile network
	static boolean switchToMobile(ConnectivityHelper helper) {
		// Stays true when there is no WifiManager or Wi-Fi is neither enabled nor enabling.
		boolean result = true;
		// Cleared first so an earlier true does not survive when no WifiManager is found.
		helper.wifiDisabled = false;
		Context context = AppClass.getInstance();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			int wifiState = wifiManager.getWifiState();
			helper.wifiDisabled = wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING;
			if (helper.wifiDisabled) {
				wifiManager.disconnect();
				result = waitForNetwork(context, ConnectivityManager.TYPE_MOBILE);
			}
		}
		return result;
	}

	// Reconnects Wi-Fi if it was disconnected by switchToMobile
	static boolean restoreWifi(ConnectivityHelper helper) {
		boolean result;
		if (helper.wifiDisabled) {
			// Cleared before reconnecting, so a second restore returns true without reconnecting
			// again.
			helper.wifiDisabled = false;
			Context context = AppClass.getInstance();
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				result = false;
			} else {
				wifiManager.reconnect();
				result = waitForNetwork(context, ConnectivityManager.TYPE_WIFI);
			}
		} else {
			result = true;
		}
		return result;
	}
}

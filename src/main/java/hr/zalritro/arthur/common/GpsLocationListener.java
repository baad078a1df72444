package hr.zalritro.arthur.common;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

final class GpsLocationListener implements LocationListener {
	private Location lastLocation;
	private long fixTimeMillis;
	final LocationProvider owner;

	public GpsLocationListener(LocationProvider owner) {
		this.owner = owner;
		this.fixTimeMillis = 0;
		this.lastLocation = null;
	}

	public final Location getLastLocation() {
		return this.lastLocation;
	}

	/**
	 * Uses uptimeMillis, which does not count deep sleep. Before the first fix, fixTimeMillis is
	 * 0, so this returns the whole uptime.
	 */
	public final long getTimeSinceFix() {
		return SystemClock.uptimeMillis() - this.fixTimeMillis;
	}

	@Override
	public final void onLocationChanged(Location location) {
		// A fix at exactly 0,0 is treated as invalid
		if (location.getLatitude() != 0.0D || location.getLongitude() != 0.0D) {
			this.lastLocation = location;
			this.fixTimeMillis = SystemClock.uptimeMillis();
		}
	}

	@Override
	public final void onProviderDisabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			owner.showGpsToast();
			Natives.setGpsStatus(false);
		}
	}

	@Override
	public final void onProviderEnabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER))
			Natives.setGpsStatus(true);
	}

	/**
	 * Out of service and temporarily unavailable both drop the last fix, and only out of service
	 * shows the toast. Every status but out of service reports GPS as available.
	 */
	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			if (status == android.location.LocationProvider.OUT_OF_SERVICE) {
				this.lastLocation = null;
				owner.showGpsToast();
			} else if (status == android.location.LocationProvider.TEMPORARILY_UNAVAILABLE) {
				this.lastLocation = null;
			}
			Natives.setGpsStatus(status != 0);
		}
	}
}

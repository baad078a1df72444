/*
 * Feeds device positions to the native layer from one of three sources: an external car-link
 * source, the GPS provider or the network provider. startGps and stopGps only post messages 43 and
 * 44 to a handler on the main looper. doStartGps and doStopGps do the listener registration and
 * keep gpsActive in step. checkForGps reads the two listeners' last locations and fix ages, picks
 * one and passes it to applyLocation. applyLocation adds magnetic declination to the corrector's
 * heading and hands position, speed, bearing, altitude and heading to Natives.setLocation.
 */
package hr.zalritro.arthur.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

public final class LocationProvider {

	private final AppService context;

	Handler handler;
	final LocationManager locationManager;

	/**
	 * Index 0 is registered for the GPS provider and index 1 for the network provider; checkForGps
	 * and doStopGps rely on this order.
	 */
	GpsLocationListener[] listeners = {new GpsLocationListener(this), new GpsLocationListener(this)};
	GpsStatus.Listener statusListener = new GpsStatusHandler(this);
	final OrientationSensor corrector;

	/**
	 * Set once doStartGps has registered listeners or switched to the external source, and cleared
	 * by doStopGps; it prevents registering the listeners twice.
	 */
	boolean gpsActive;

	public LocationProvider(AppService context) {
		this.context = context;
		handler = new Handler(Looper.getMainLooper(), new ServiceMessageHandler(this));
		locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		// Without a location manager, doStartGps and doStopGps do nothing, so GPS stays reported
		// as off.
		if(locationManager == null) {
			Logger.logError(this, "Location manager is not available!");
			Natives.setGpsStatus(false);
		}
		corrector = new OrientationSensor(this, this.context);
	}

	private void applyLocation(Location location) {
		// A missing speed or altitude is sent as zero, and a missing accuracy becomes 70 metres.
		float speed = location.hasSpeed() ? location.getSpeed() : 0.0f;
		double altitude = location.hasAltitude() ? location.getAltitude() : 0.0;
		// the corrector gets a fixed speed while an external source is connected
		float correctorSpeed = CarLinkManager.getInstance().isExternalSourceConnected() ? 3.277778f : speed;

		// A result of -1 means the corrector has no heading; it is then passed on unchanged,
		// without declination.
		float heading = (float) corrector.updateSpeed(correctorSpeed);
		float accuracy = location.hasAccuracy() ? location.getAccuracy() : 70.0f;
		if(heading != -1.0f) {
			GeomagneticField geoMagneticField = new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(), (float)altitude, location.getTime());
			// Converts to a true-north heading and wraps it into 0..360. For example, 355 plus 10
			// of declination gives 365, which becomes 5; 3 minus 8 gives -5, which becomes 355.
			heading += geoMagneticField.getDeclination();
			if(heading < 0.0f) {
				heading += 360.0f;
			}
			else if(heading > 360.0f) {
				heading -= 360.0f;
			}
		}
		Natives.setLocation(location.getLongitude(),
				location.getLatitude(),
				location.getTime(),
				accuracy,
				speed,
				location.hasBearing() ? location.getBearing() : 0.0f,
						altitude,
						heading);
	}

	/**
	 * Registers the listener with a minimum interval of minTime ms and no distance threshold. It
	 * then passes the provider's last known fix to the listener at once, so a position exists
	 * before the first update. Any failure, including a missing permission, is only logged.
	 */
	final void requestUpdates(String provider, GpsLocationListener listener, long minTime) {
		try
		{
			locationManager.requestLocationUpdates(provider, minTime, 0.0f, listener);
			Location location = locationManager.getLastKnownLocation(provider);
			if(location != null) {
				listener.onLocationChanged(location);
			}
		}
		catch(SecurityException e) {
			Logger.logError(this, "Permission is missing", e);
		}
		catch(Exception e) {
			Logger.logError(this, "Exception", e);
		}
	}

	final void showGpsToast() {
        if (!CarLinkManager.getInstance().isExternalSourceConnected()) {
            Toast.makeText(context, StringRes.locationPermissionRequired, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Checks run in this order. A connected external source marks GPS active without registering
	 * any listener. Otherwise, an already active GPS is left alone. Otherwise, network updates are
	 * always requested, and GPS updates plus the status listener only with permission.
	 */
	static void doStartGps(LocationProvider provider) {
		if (provider.locationManager != null) {
			if (CarLinkManager.getInstance().isExternalSourceConnected()) {
				Logger.logDebug("doStartGps: using external source");
				provider.gpsActive = true;
				Natives.setGpsStatus(true);
			} else if (provider.gpsActive) {
				Logger.logDebug("doStartGps: GPS already started");
			} else {
				if (provider.hasLocationPermission()) {
					provider.locationManager.addGpsStatusListener(provider.statusListener);
					provider.requestUpdates(LocationManager.GPS_PROVIDER, provider.listeners[0], 500L);
				} else {
					// Without permission the user is told, unless an external source is connected,
					// and the native status is set to off, but network updates are still
					// requested.
					provider.showGpsToast();
					Natives.setGpsStatus(false);
				}
				provider.requestUpdates(LocationManager.NETWORK_PROVIDER, provider.listeners[1], 1000L);
				provider.corrector.start();
				provider.gpsActive = true;
			}
		}
	}

	static void doStopGps(LocationProvider provider) {
		if (provider.locationManager != null) {
			if (!provider.gpsActive) {
				Logger.logDebug("doStopGps: GPS Allready Stopped");
			} else {
				// GPS may have been started before an external source connected, so its listeners
				// are removed in that case too.
				if (CarLinkManager.getInstance().isExternalSourceConnected()) {
					Logger.logDebug("doStopGps: external source was connected");
				}
				try {
					provider.locationManager.removeUpdates(provider.listeners[1]);
					// Mirrors the permission check in doStartGps that guarded registering the GPS
					// listener and the status listener.
					if (provider.hasLocationPermission()) {
						provider.locationManager.removeUpdates(provider.listeners[0]);
						provider.locationManager.removeGpsStatusListener(provider.statusListener);
					}
				}
				catch(SecurityException e) {
					Logger.logError(provider, "Permission missing:", e);
				}
				catch(Exception e) {
					Logger.logError(provider, "Exception", e);
				}
				// Runs even when removal threw, because those exceptions are caught above.
				provider.corrector.stop();
				provider.gpsActive = false;
			}
		}
	}

	/**
	 * Both fine and coarse permissions must be granted; either one alone counts as missing.
	 */
	final boolean hasLocationPermission() {
		return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public final void checkForGps() {
		if (gpsActive) {
			if (CarLinkManager.getInstance().isExternalSourceConnected()) {
				Location location = CarLinkManager.getInstance().getExternalLocation();
				// A missing fix, or one at exactly latitude 0 and longitude 0, is treated as no
				// position and skipped.
				if (location == null || (location.getLatitude() == 0.0 && location.getLongitude() == 0.0))
					return;
				applyLocation(location);
			} else {
				Location newLocation = listeners[0].getLastLocation();
				Location newNetLocation = listeners[1].getLastLocation();
				long ms = listeners[0].getTimeSinceFix();
				long msNet = listeners[1].getTimeSinceFix();
				// Falls back to the network fix when there is no GPS fix or the GPS fix is 10 s or
				// older, but only if the network fix is newer. For example, ms = 12000 and msNet =
				// 3000 use the network fix, while msNet = 15000 keeps the stale GPS fix.
				if (newLocation == null || ms >= 10000) {
					if (newNetLocation != null && msNet < ms) {
						newLocation = newNetLocation;
					}
				}
				if (newLocation != null) {
					applyLocation(newLocation);
				}
			}
		}
		else {
			// An inactive provider is started from here, so repeated calls to checkForGps also
			// bring GPS up.
			Logger.logDebug("checkForGps GPS is not active");
			startGps();
		}
	}

	public final void startGps() {
		Logger.logDebug("START_GPS");

		// Skips posting while a start message is already queued, so repeated calls collapse into
		// one.
		if (!handler.hasMessages(43)) {
			Logger.logDebug("...really start");

			if (!handler.sendEmptyMessage(43)) {
				Logger.logError(this, "Cannot send START_GPS Message");
			}
		}
	}

	public final void stopGps() {
		// Does nothing while gpsActive is false, and likewise collapses repeated stop requests.
		if (gpsActive) {

			Logger.logDebug("STOP_GPS");

			if (!handler.hasMessages(44)) {

				Logger.logDebug("...really stop");

				if (!handler.sendEmptyMessage(44)) {
					Logger.logError(this, "Cannot send STOP_GPS Message");
				}
			}
		}
	}
}

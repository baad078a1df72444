/*
 * Drives the location path through Robolectric. open launches the app and waits for its render
 * view. attach gives that view a surface and returns the shadow of the service's location manager.
 * deliver simulates a location, advances the main looper and returns the newest setLocation line
 * the engine got. Locations built by fix share the wall time TIME but take their elapsed time from
 * the clock when they are made, so run ages them. The tests cover the choice between GPS and
 * network, GPS status, permission handling, and how the compass heading is remapped, corrected and
 * switched by speed.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
	/**
	 * The wall time of every simulated location, also used for the declination model.
	 */
	static final long TIME = 1700000000000L;

	/** Launches the app and waits for its render view. */
	static App open() throws Exception
	{
		App app = Start.launch(new Intent(Intent.ACTION_MAIN));
		// Waits up to 200 rounds of 100 ms of looper time, stopping as soon as glView exists.
		for (int i = 0; i < 200 && app.glView == null; i++)
		{
			Start.idle(100);
		}
		return app;
	}

	/** Attaches the render view: frames run and GPS starts (message 43). */
	static ShadowLocationManager attach(App app)
	{
		Start.attachSurface(app.glView);
		run(100);
		// The shadow of the service's location manager, which is where the tests look for the
		// app's listeners.
		return shadowOf((LocationManager) AppRunner.getInstance().service.getSystemService(Context.LOCATION_SERVICE));
	}

	static void run(long ms)
	{
		// Advances the main looper, and with it SystemClock, by ms, so delivered locations age by
		// that amount.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static Location fix(String provider, double lat, double lon)
	{
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(TIME);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** Simulates the fix, lets frames run, and gives the last setLocation the engine got. */
	static String deliver(ShadowLocationManager lm, Location location, long ms)
	{
		// A null location only advances time, which ages the locations already delivered.
		if (location != null)
		{
			lm.simulateLocation(location);
		}
		run(ms);
		List<String> sets = lines("setLocation(");
		// Only the newest setLocation line matters, since it holds the current pick. The call
		// throws if no such line exists yet.
		return sets.get(sets.size() - 1);
	}

	static List<String> lines(String prefix)
	{
		return Start.engineLog().stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
	}

	static float heading(String setLocation)
	{
		// Keeps the number after heading_accuracy=, the last field. The tests expect -1 when there
		// is no heading.
		return Float.parseFloat(setLocation.replaceAll(".*heading_accuracy=(.*)\\)", "$1"));
	}

	@Test
	public void gpsFixReachesEngineLonFirstAndGpsStopsAndStartsThroughMessages() throws Exception
	{
		ShadowLocationManager lm = attach(open());
		Location gps = fix("gps", 45.8, 15.97);
		gps.setAccuracy(5);
		gps.setSpeed(2);
		gps.setBearing(90);
		gps.setAltitude(120);
		// The engine gets longitude before latitude, and heading_accuracy is -1 here.
		assertEquals("setLocation(lon=15.97, lat=45.8, timeMsec=" + TIME + ", accuracy=5, speed=2, bearing=90, altitude=120, heading_accuracy=-1)",
				deliver(lm, gps, 100));

		LocationProvider provider = AppRunner.getInstance().locationProvider;
		provider.stopGps();
		// Stopping and starting act through main-looper messages, so the looper must idle before
		// the listeners change.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lm.getLocationUpdateListeners("gps").isEmpty());
		assertTrue(lm.getLocationUpdateListeners("network").isEmpty());
		provider.startGps();
		shadowOf(Looper.getMainLooper()).idle();
		// listeners[0] is registered for gps and listeners[1] for network.
		assertEquals(List.of(provider.listeners[0]), lm.getLocationUpdateListeners("gps"));
		assertEquals(List.of(provider.listeners[1]), lm.getLocationUpdateListeners("network"));
	}

	@Test
	public void networkFixIsUsedOnlyWhenGpsHasNoneOrIsStaleAndNetworkIsFresher() throws Exception
	{
		ShadowLocationManager lm = attach(open());
		// No GPS fix yet: the network one, with the defaults for what it lacks.
		assertEquals("setLocation(lon=2, lat=1, timeMsec=" + TIME + ", accuracy=70, speed=0, bearing=0, altitude=0, heading_accuracy=-1)",
				deliver(lm, fix("network", 1, 2), 100));
		assertTrue(deliver(lm, fix("gps", 3, 4), 100).startsWith("setLocation(lon=4, lat=3,"));
		// A fresher network fix does not replace a GPS fix younger than 10 s ...
		run(5000);
		assertTrue(deliver(lm, fix("network", 5, 6), 100).startsWith("setLocation(lon=4,"));
		// ... but does once the GPS fix is 10 s old.
		assertTrue(deliver(lm, null, 5000).startsWith("setLocation(lon=6, lat=5,"));
		// A stale GPS fix stays when the network fix is older still.
		lm.simulateLocation(fix("network", 7, 8));
		// This network location is 1 s older than the GPS one that follows, so after 11 s both are
		// stale and the GPS one, still the fresher, stays.
		run(1000);
		deliver(lm, fix("gps", 9, 10), 100);
		assertTrue(deliver(lm, null, 11000).startsWith("setLocation(lon=10, lat=9,"));
		// A fix at exactly 0,0 is dropped.
		assertTrue(deliver(lm, fix("gps", 0, 0), 100).startsWith("setLocation(lon=10, lat=9,"));
	}

	@Test
	public void gpsStatusReachesEngineAndGpsOffShowsTheToast() throws Exception
	{
		ShadowLocationManager lm = attach(open());
		String text = RuntimeEnvironment.getApplication().getString(R.string.location_permission_required);
		// Status lines logged before this point are left out of the comparison.
		int status = lines("setGpsStatus(").size();
		lm.setProviderEnabled("network", false);
		run(10);
		// Turning off network alone shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
		lm.setProviderEnabled("gps", false);
		run(10);
		// Turning off GPS shows the location-permission text.
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		lm.setProviderEnabled("gps", true);
		run(10);
		GpsStatus.Listener listener = AppRunner.getInstance().locationProvider.statusListener;
		// Called directly, the listener forwards status at once; the three events add only two
		// lines, false then true.
		listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
		listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
		List<String> sets = lines("setGpsStatus(");
		assertEquals(List.of("setGpsStatus(enabled=false)", "setGpsStatus(enabled=true)", "setGpsStatus(enabled=false)", "setGpsStatus(enabled=true)"),
				sets.subList(status, sets.size()));
	}

	@Test
	public void missingLocationPermissionShowsTheToastAndKeepsNetwork() throws Exception
	{
		App app = open();
		// Denied before attach, since attaching is what starts GPS.
		shadowOf(app.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager lm = attach(app);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.location_permission_required), ShadowToast.getTextOfLatestToast());
		assertTrue(Start.engineLog().contains("setGpsStatus(enabled=false)"));
		assertTrue(lm.getLocationUpdateListeners("gps").isEmpty());
		// Network updates still get their one listener.
		assertEquals(1, lm.getLocationUpdateListeners("network").size());
	}

	@Test
	public void headingIsRemappedPerRotationCorrectedByDeclinationAndSwitchedBySpeed() throws Exception
	{
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors must exist before open so the app can register on them.
		shadow.addSensor(accelerometer);
		shadow.addSensor(magnetic);
		ShadowLocationManager lm = attach(open());
		OrientationSensor corrector = AppRunner.getInstance().locationProvider.corrector;
		// Lying flat, the device's top points 88 degrees east of magnetic north.
		double top = Math.toRadians(88);
		Runnable report = () -> {
			// Gravity straight along z means the device lies flat. The field's x and y parts are
			// the sine and cosine of 88°, with a downward z part.
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {(float) (-30 * Math.sin(top)), (float) (30 * Math.cos(top)), -40}).build());
		};
		// The declination for the same place and TIME as the location delivered next, the
		// correction the heading is expected to include.
		float declination = new GeomagneticField(45.8f, 15.97f, 0, TIME).getDeclination();
		deliver(lm, fix("gps", 45.8, 15.97), 50);
		// The screen's top is the device's top (0; 2 is not remapped), its right side (1) or its left side (3).
		float[] azimuth = {88, 178, 88, -2};
		for (int rotation = 0; rotation < 4; rotation++)
		{
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
			report.run();
			// Adding 360 before the modulo keeps rotation 3 in range: -2 + declination + 360.
			float expected = (azimuth[rotation] + declination + 360) % 360;
			assertEquals("rotation " + rotation, expected, heading(deliver(lm, null, 50)), 0.05);
		}
		// Above 10 km/h for more than five samples the sensors stop (message 46) and the heading is gone ...
		run(500);
		Location fast = fix("gps", 45.8, 15.97);
		// 3 m/s is 10.8 km/h, above the 10 km/h limit.
		fast.setSpeed(3);
		// After 500 ms of fast samples the heading reads -1 and the corrector no longer listens.
		assertEquals(-1, heading(deliver(lm, fast, 500)), 0);
		assertFalse(shadow.hasListener(corrector));
		// ... and the first slow sample starts them again (message 45).
		Location slow = fix("gps", 45.8, 15.97);
		// 2.7 m/s is 9.72 km/h, below the limit, so one sample is enough.
		slow.setSpeed(2.7f);
		deliver(lm, slow, 50);
		assertTrue(shadow.hasListener(corrector, accelerometer));
		assertTrue(shadow.hasListener(corrector, magnetic));
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(0);
		report.run();
		// Back at rotation 0 the heading is again 88° plus declination, so the restarted sensors
		// are being read.
		assertEquals((88 + declination) % 360, heading(deliver(lm, null, 50)), 0.05);
	}
}

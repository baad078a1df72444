/*
 * Forwards GPS engine start and stop events to the native layer as a true or false GPS status, and
 * ignores all other status events.
 */
package hr.zalritro.arthur.common;

import android.location.GpsStatus;

final class GpsStatusHandler implements GpsStatus.Listener {
	final LocationProvider owner;

	GpsStatusHandler(LocationProvider owner) {
		this.owner = owner;
	}

	@Override
	public final void onGpsStatusChanged(int changeEvent) {
		switch (changeEvent) {
			case GpsStatus.GPS_EVENT_STARTED:
				Natives.setGpsStatus(true);
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Natives.setGpsStatus(false);
				break;
		}
	}
}

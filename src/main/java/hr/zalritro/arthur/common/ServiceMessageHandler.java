/*
 * Maps message codes to LocationProvider actions: 43 and 44 start and stop GPS, and 45 and 46
 * start and stop owner.corrector. While owner.locationManager is null, every message is ignored
 * but still reported as handled; otherwise unknown codes return false.
 */
package hr.zalritro.arthur.common;

import android.os.Handler;
import android.os.Message;

final class ServiceMessageHandler implements Handler.Callback {
	final LocationProvider owner;

	ServiceMessageHandler(LocationProvider owner) {
		this.owner = owner;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		boolean handled = true;
		if (owner.locationManager != null)
			switch (msg.what) {
			case 43:
				LocationProvider.doStartGps(owner);
				break;
			case 44:
				LocationProvider.doStopGps(owner);
				break;
			case 45:
				owner.corrector.start();
				break;
			case 46:
				owner.corrector.stop();
				break;
			default:
				handled = false;
			}
		return handled;
	}
}

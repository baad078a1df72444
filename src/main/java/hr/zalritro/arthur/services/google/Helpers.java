/*
 * Reports whether Google Play services are usable; the drive, location and review classes check it
 * before calling Google APIs.
 */
package hr.zalritro.arthur.services.google;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class Helpers {
    public static boolean hasGoogleServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}

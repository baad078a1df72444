/*
 * Supplies device location from the fused location provider behind the GpsReceiver interface.
 * checkLocationAvailability first asks the settings client whether the high-accuracy request can
 * be met. On success it starts updates; on failure it opens system settings, shows a resolution
 * dialog, or marks location unavailable. Updates arrive on the main looper, and only the newest
 * fix is kept for getLocation; stopUpdates removes the same callback. Availability goes to
 * LocationState rather than back to the caller.
 */
package hr.zalritro.arthur.services.google;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;

import d0.GpsReceiver;
import d0.LocationSettings;
import d0.LocationState;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Callback;
import hr.zalritro.arthur.common.Logger;

public class GoogleFusedGpsReceiver implements GpsReceiver {
    private final Context mContext;
    private final LocationRequest mLocationRequest;
    private Location mLocation;

    /**
     * A 1000 ms interval, a 500 ms fastest interval and high accuracy. The same request object is
     * used for both the settings check and the updates.
     */
    public GoogleFusedGpsReceiver(Context context) {
        mContext = context;
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public void checkLocationAvailability(boolean canShowDialog) {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(mContext)
                .checkLocationSettings(builder.build());

        // getResult rethrows a failed settings check as ApiException, which selects the error
        // branch below.
        task.addOnCompleteListener(task1 -> {
            try {
                task1.getResult(ApiException.class);

                // start updates
                requestLocationUpdates();
            } catch (ApiException e) {
                // NET or GPS
                if (LocationState.isNetworkLocationEnabled(AppClass.getInstance()) &&
                        Callback.isGpsLocationEnabled(AppClass.getInstance())) {
                    // if network is enabled (user gave location permission), we have enabled gps or network - just open setting
                    LocationSettings.openSettings();
                    return;
                }

                // Reached only when network location or GPS is off. If both are on, the code above
                // opens settings and returns without changing availability. RESOLUTION_REQUIRED
                // with a dialog allowed and a visible activity shows the system dialog and
                // returns, and a failed dialog launch also returns with availability unchanged.
                // Every other path, including a resolvable error with no UI, falls through to
                // marking location unavailable.
                switch (e.getStatusCode()) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        //  Location settings are not satisfied. But could be fixed by showing the
                        //  user a dialog.
                        if (canShowDialog && AppClass.getInstance().getVisibleActivity() != null) {
                            try {
                                //  Show the dialog by calling startResolutionForResult()
                                //  (request code for the location settings resolution).
                                ResolvableApiException resolvable = (ResolvableApiException) e;
                                resolvable.startResolutionForResult(AppClass.getInstance().getVisibleActivity(),
                                        2016);
                                return;
                            } catch (IntentSender.SendIntentException sendEx) {
                                //  Ignore the error.
                                return;
                            }
                        } else {
                            Logger.debug(GoogleFusedGpsReceiver.this, "RESOLUTION_REQUIRED but UI is not available!");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Logger.warn(this, "checkLocationAvailability - location is not available");
                        break;
                    default:
                        Logger.error(this, "checkLocationAvailability - other API error", e);
                }
                LocationState.setLocationAvailable(false);
            }
        });
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }

    @Override
    public boolean isAvailable() {
        // Checks only that Play services exist, not permission or location settings.
        return Helpers.hasGoogleServices(mContext);
    }

    // used for missing permission (yellow triangle in studio)
    @SuppressLint("MissingPermission")
    @Override
    public void requestLocationUpdates() {
        // Availability becomes true only after the request registers. A failed registration, such
        // as one refused for lack of permission, logs the message and sets availability false.
        LocationServices.getFusedLocationProviderClient(mContext)
                .requestLocationUpdates(mLocationRequest,
                        mLocationCallback,
                        Looper.getMainLooper())
                .addOnCompleteListener(task -> {
                    try {
                        task.getResult(Exception.class);
                        LocationState.setLocationAvailable(true);
                    } catch (Exception e) {
                        Logger.warn(this, e.getMessage());
                        LocationState.setLocationAvailable(false);
                    }
                });
    }

    @Override
    public void stopUpdates() {
        // Removal works by callback identity, which is why the same field instance is passed here
        // and to requestLocationUpdates.
        LocationServices.getFusedLocationProviderClient(mContext)
                .removeLocationUpdates(mLocationCallback);
    }

    /**
     * The field initializer runs at construction, so the callback exists before any update
     * request. Each result replaces mLocation with the most recent fix in that batch.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            mLocation = locationResult.getLastLocation();
        }
    };
}

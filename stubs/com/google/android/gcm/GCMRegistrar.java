/*
 * Stand-in for the registrar of the GCM client library (com.google.android.gcm), which no
 * registry serves: only the members the app calls, under the names it calls.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String REGISTRATION_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Checks that the manifest declares a GCMBroadcastReceiver and the intent service it names;
     * throws IllegalStateException when either is missing.
     */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Package not found: " + packageName, e);
        }
        String serviceName = null;
        if (info.receivers != null) {
            for (ActivityInfo receiver : info.receivers) {
                try {
                    Class<?> type = Class.forName(receiver.name, true, context.getClassLoader());
                    if (GCMBroadcastReceiver.class.isAssignableFrom(type)) {
                        GCMBroadcastReceiver gcmReceiver = (GCMBroadcastReceiver) type.getDeclaredConstructor().newInstance();
                        serviceName = gcmReceiver.getGCMIntentServiceClassName(context);
                        break;
                    }
                } catch (ReflectiveOperationException e) {
                    // not a receiver this check can load; look at the next one
                }
            }
        }
        if (serviceName == null)
            throw new IllegalStateException("No GCMBroadcastReceiver declared in the manifest of " + packageName);
        if (info.services != null) {
            for (ServiceInfo service : info.services) {
                if (service.name.equals(serviceName))
                    return;
            }
        }
        throw new IllegalStateException("Service " + serviceName + " not declared in the manifest of " + packageName);
    }

    /**
     * Sends a registration request for the given sender ids to the Google services package; the
     * result comes back to the intent service as a REGISTRATION intent.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    /**
     * The stored registration id, or an empty string when there is none.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    /**
     * Nothing is held between calls, so there is nothing to release.
     */
    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(REGISTRATION_ID, regId).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

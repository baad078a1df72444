/*
 * Stand-in for the broadcast receiver of the GCM client library (com.google.android.gcm), which no
 * registry serves: only the members the app calls and overrides, under those names.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

    /**
     * Starts the intent service that getGCMIntentServiceClassName names with the intent received.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(service);
    }

    protected abstract String getGCMIntentServiceClassName(Context context);
}

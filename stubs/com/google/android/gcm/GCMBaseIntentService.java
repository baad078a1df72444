/*
 * Stand-in for the intent service base of the GCM client library (com.google.android.gcm), which
 * no registry serves: only the members the app calls and overrides, under those names.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMBaseIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onMessage(Intent intent);

    protected abstract void onError(String errorId);

    protected abstract void onRegistered(String regId);

    protected abstract void onUnregistered(String regId);

    /**
     * Hands a REGISTRATION result to onError, onUnregistered or onRegistered, keeping the
     * registration id it reports, and a RECEIVE message to onMessage.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            String regId = intent.getStringExtra("registration_id");
            if (error != null) {
                onError(error);
            } else if (unregistered != null) {
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(unregistered);
            } else if (regId != null) {
                GCMRegistrar.setRegistrationId(this, regId);
                onRegistered(regId);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            onMessage(intent);
        }
    }
}

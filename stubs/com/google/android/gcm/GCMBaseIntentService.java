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

    // The sender ids to register with.
    protected abstract String[] a(Context context);

    // A message arrived.
    protected abstract void a(Intent intent);

    // Registration failed with the given error id.
    protected abstract void a(String errorId);

    // Registered under the given id.
    protected abstract void b(String regId);

    // Unregistered.
    protected abstract void c(String regId);

    /**
     * Hands a REGISTRATION result to a(String), c or b, keeping the registration id it reports,
     * and a RECEIVE message to a(Intent).
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            String regId = intent.getStringExtra("registration_id");
            if (error != null) {
                a(error);
            } else if (unregistered != null) {
                GCMRegistrar.setRegistrationId(this, "");
                c(unregistered);
            } else if (regId != null) {
                GCMRegistrar.setRegistrationId(this, regId);
                b(regId);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            a(intent);
        }
    }
}

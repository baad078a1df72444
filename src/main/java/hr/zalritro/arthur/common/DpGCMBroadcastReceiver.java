/*
 * Directs the push library's broadcast receiver to hand incoming messages to GCMIntentService in
 * this package.
 */
package hr.zalritro.arthur.common;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class DpGCMBroadcastReceiver  extends GCMBroadcastReceiver {
    @Override
    protected final String getGCMIntentServiceClassName(Context context) {
        return "hr.zalritro.arthur.common.GCMIntentService";
    }
}

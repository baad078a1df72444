/*
 * Relays two external display actions. The "front" action brings the App activity up in a new
 * task, because a receiver context has no task of its own. The "back" action is re-sent as a local
 * broadcast with the same action for in-app listeners.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class DeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.mobilenavigation.display.front")) {
            Intent dp_intent = new Intent(context, App.class);
            dp_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dp_intent);
        } else if (intent.getAction().equals("com.mobilenavigation.display.back")) {
            Intent bintent = new Intent("com.mobilenavigation.display.back");
            LocalBroadcastManager.getInstance(context).sendBroadcast(bintent);
        }
    }
}

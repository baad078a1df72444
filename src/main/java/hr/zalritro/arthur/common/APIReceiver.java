package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards API request broadcasts to {@link AppService}.
 */
public class APIReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // forward API requests to the service
        if ("hr.zalritro.arthur.api_request".equals(intent.getAction())) {
            // Only this action is forwarded, as the same intent with its extras, redirected
            // explicitly to AppService. Other actions are ignored.
            intent.setClass(context.getApplicationContext(), AppService.class);
            context.startService(intent);
        }
    }
}

/*
 * Sends app analytics to Facebook App Events. A static flag sets the SDK up once per process, and
 * each instance then holds its own event logger. The send methods map the app's generic category,
 * action and screen calls onto standard App Events names and parameters. onPause and onResume pass
 * activity lifecycle changes to the SDK only after it has been initialized. sendCampaign and
 * setDimension ignore their input.
 */
package hr.zalritro.arthur.analytics.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.analytics.AppAnalytics;
import hr.zalritro.arthur.common.Logger;

/**
 * Analytics for Facebook events logging.
 */
@SuppressWarnings("EmptyMethod")
public class FacebookAnalytics implements AppAnalytics {

    /**
     * Shared by all instances and set only by initializeFacebookSdk; it gates the lifecycle calls
     * and is never reset.
     */
    private static boolean sdkInitialized = false;

    private final AppEventsLogger logger;

    /**
     * Constructor, internally invokes static method {@link #initializeFacebookSdk(Context, String)}
     * to initialize Facebook SDK (only once).
     */
    public FacebookAnalytics(final Context context, final String projectID,
                             final Boolean campaignEnabled) {
        // ensure single-init
        if (!sdkInitialized) {
            // Sets the flag first, so the onResume call below reaches activateApp.
            initializeFacebookSdk(context, projectID);

            // call onResume on the current activity
            final Activity activity = AppClass.getInstance().getCurrentActivity();
            // Any onResume delivered before the flag was set did nothing, so the current activity,
            // if there is one, is activated here instead.
            if (activity != null) {
                onResume(activity);
            }
        }

        // Created for every instance, even when an earlier instance already set up the SDK.
        logger = AppEventsLogger.newLogger(context.getApplicationContext());
    }

    /**
     * Static method for initializing Facebook SDK once. Invoked automatically from the constructor.
     */
    public static void initializeFacebookSdk(final Context context, final String projectID) {
        // Once the flag is set, repeat calls are ignored, including calls with a different
        // projectID.
        if (!sdkInitialized) {
            FacebookSdk.setApplicationId(projectID);
            FacebookSdk.sdkInitialize(context.getApplicationContext());

            sdkInitialized = true;
        }
    }

    @Override
    public void onPause(Activity activity) {
        if (sdkInitialized) {
            AppEventsLogger.deactivateApp(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        if (sdkInitialized) {
            AppEventsLogger.activateApp(activity);
        }
    }

    @Override
    public void sendCampaign(String uri) {
        // empty implementation
    }

    @Override
    public void sendEvent(String category, String event, String label) {
        final Bundle params = new Bundle();
        String eventId = AppEventsConstants.EVENT_NAME_VIEWED_CONTENT;
        params.putString("category", category);

        // Category is checked before event, so category "search" with event "rate" is logged as a
        // search, not a rating; any other case falls back to a viewed-content event.
        if ("search".equals(category)) {
            eventId = AppEventsConstants.EVENT_NAME_SEARCHED;
            params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, event);
            params.putString(AppEventsConstants.EVENT_PARAM_SEARCH_STRING, label);
        } else if ("rate".equals(event)) {
            eventId = AppEventsConstants.EVENT_NAME_RATED;
            // Only the fixed maximum of 5 is attached; event and label are not sent for ratings.
            params.putInt(AppEventsConstants.EVENT_PARAM_MAX_RATING_VALUE, 5);
        } else {
            params.putString("event", event);
            params.putString("param", label);
        }

        logger.logEvent(eventId, params);
    }

    @Override
    public void sendItemEvent(String action, final String transactionId, String sku, String name, final double price, String currency) {
        final Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, sku);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, name);

        if ("purchased".equals(action)) {
            params.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "1");
            params.putString(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, "1");
            params.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, 1);
            // The price is passed as the event's value; the purchase_failed branch below logs the
            // same event name with value 0 and success "0".
            logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, price, params);
        } else if ("purchase_failed".equals(action)) {
            params.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "0");
            logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, 0.00, params);
        } else if ("checkout_started".equals(action)) {
            // Price is not recorded for checkout.
            logger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, params);
        } else {
            // Unknown actions, including null, only produce an error log and send nothing.
            Logger.logError(this, "Unknown action: " + action);
        }
    }

    @Override
    public void sendScreen(String name) {
        Bundle params = new Bundle();
        // Screens share the viewed-content event name with the default sendEvent branch; they
        // differ only by carrying the name as content id instead of category/event/param.
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, name);
        logger.logEvent(AppEventsConstants.EVENT_NAME_VIEWED_CONTENT, params);
    }

    @Override
    public void setDimension(int dimension, String value) {
        // empty implementation
    }
}

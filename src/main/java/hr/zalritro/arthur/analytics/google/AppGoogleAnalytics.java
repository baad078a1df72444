/*
 * Reports app analytics through Google Analytics in Play services. The constructor gets an
 * analytics object and a tracker for the project ID, and lifecycle calls go to the analytics
 * object. Every send first passes the stored screenName to the tracker. Item events branch by
 * action into a commerce event or into ecommerce builders for purchase, checkout and failed
 * purchase.
 */
package hr.zalritro.arthur.analytics.google;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.a.a_2;
import com.google.android.gms.analytics.a.b;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.i;
import com.google.android.gms.analytics.k;
import com.google.android.gms.analytics.l;
import com.google.android.gms.analytics.n;

import hr.zalritro.arthur.common.analytics.AppAnalytics;
import hr.zalritro.arthur.common.Logger;

/**
 * Implementation of analytics which use Google Play services / Google analytics.
 */
public class AppGoogleAnalytics implements AppAnalytics {

    private final f analytics;
    private final n tracker;
    private final boolean campaignEnabled;
    /**
     * Starts as "map view" and is replaced only by sendScreen; each later hit is preceded by this
     * value.
     */
    private String screenName = "map view";

    /**
     * The Boolean argument is unboxed into the final field, so passing null throws
     * NullPointerException here.
     */
    public AppGoogleAnalytics(final Context context, final String projectID, final Boolean campaignEnabled) {
        this.campaignEnabled = campaignEnabled;
        analytics = f.a(context);
        tracker = analytics.a(projectID);
        tracker.b();
    }

    @Override
    public void onPause(Activity activity) {
        analytics.e();
    }

    @Override
    public void onResume(Activity activity) {
        analytics.a(activity);
    }

    @Override
    public void sendCampaign(final String uri) {
        // When disabled, the uri is dropped and only an error is logged.
        if (!campaignEnabled) {
            Logger.logError(this, "CampaignMeasurement is DISABLED");
        } else {
            tracker.a(screenName);
            tracker.a(new k().c(uri).a());
        }
    }

    @Override
    public void sendEvent(final String category, final String event, final String label) {

        tracker.a(screenName);
        // Social hits put label and event under their own keys with an empty third value; category
        // is not sent.
        if ("social".equals(category)) {
            // this is type of social interaction, so we use social api for capturing
            final l social = new l();
            social.a("&sn", label);
            social.a("&sa", event);
            social.a("&st", "");
            tracker.a(social.a());
        } else {
            // event can be tracked as regular event
            final i eventBuilder = new i()
                    .a(category)
                    .b(event);
            // The label is attached as an extra key rather than through the builder chain used for
            // category and event.
            eventBuilder.a("&el", label);
            tracker.a(eventBuilder.a());
        }
    }

    @Override
    public void sendItemEvent(String action, String transactionId, String sku, String name, double price, String currency) {

        // A "view" sends a single commerce event with the sku as label and skips the currency
        // screen hit below.
        if ("view".equals(action)) {
            sendEvent("commerce", "item_view", sku);
        } else {
            // send a screen view carrying the currency first
            final k screen = new k();
            // Every non-view action, including unknown ones, sends this currency-carrying screen
            // hit first; an unknown action such as "refund" therefore produces two hits.
            tracker.a(screenName);
            tracker.a("&cu", currency);
            tracker.a(screen.a());

            if ("purchased".equals(action)) {
                // Only purchases attach the transaction id, "Google Play" and the price to the
                // action; checkout and failed purchase send an action with just its name.
                final a_2 product = new a_2()
                        .a(sku) // sku
                        .b(name) // name
                        .a(price)
                        .a();

                final b productAction = new b("purchase")
                        .a(transactionId)
                        .b("Google Play")
                        .a(price)
                        .a()
                        .b();

                final i event = new i()
                        .a("Ecommerce")
                        .b("purchase")
                        .a(product)
                        .a(productAction);

                tracker.a(screenName);
                tracker.a(event.a());
            } else if ("checkout_started".equals(action)) {
                final a_2 product = new a_2()
                        .a(sku) // sku
                        .b(name) // name
                        .a(price)
                        .a();

                final b productAction = new b("checkout");

                final i event = new i()
                        .a("Ecommerce")
                        .b("checkout")
                        .a(product)
                        .a(productAction);

                tracker.a(screenName);
                tracker.a(event.a());
            } else if ("purchase_failed".equals(action)) {
                // A failed purchase is reported with the "remove" action and event name.
                final a_2 product = new a_2()
                        .a(sku) // sku
                        .b(name) // name
                        .a(price)
                        .a();

                final b productAction = new b("remove");

                final i event = new i()
                        .a("Ecommerce")
                        .b("remove")
                        .a(product)
                        .a(productAction);

                tracker.a(screenName);
                tracker.a(event.a());
            } else {
                // any other action is sent as a regular event
                sendEvent("commerce", action, sku);
            }
        }
    }

    @Override
    public void sendScreen(final String name) {
        // Stored before sending, so events after this call are tagged with the new name.
        this.screenName = name;

        tracker.a(screenName);

        final k screenView = new k();

        // fire!
        tracker.a(screenView.a());
    }

    @Override
    public void setDimension(int index, String info) {

        tracker.a(screenName);
        // The index and value are sent at once in a screen hit built for this call.
        tracker.a(new k().a(index, info).a());
    }

}

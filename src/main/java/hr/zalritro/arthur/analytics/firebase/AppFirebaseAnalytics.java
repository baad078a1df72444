/*
 * Sends app analytics to Firebase Analytics by translating the generic AppAnalytics calls into
 * Firebase events and user properties. Screen, generic, search, share and commerce calls each
 * build a Bundle and log it right away through one shared FirebaseAnalytics instance. Campaign
 * URLs are resolved on their own through Firebase Dynamic Links, and their UTM query parameters
 * are logged later from a callback. Application and activity lifecycle calls are handed to
 * AppLifecycleDelegate, except that starting an activity logs APP_OPEN directly.
 */
package hr.zalritro.arthur.analytics.firebase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import lifecycle.AppLifecycleDelegate;

import hr.zalritro.arthur.common.analytics.AppAnalytics;
import hr.zalritro.arthur.common.Logger;

public class AppFirebaseAnalytics implements AppAnalytics {

    /**
     * Taken from FirebaseAnalytics.getInstance once in the constructor; every logging method in
     * this class writes through it.
     */
    private final FirebaseAnalytics mFB;
    /**
     * Read only by sendCampaign; when false, campaign URLs are logged as a warning and never
     * resolved.
     */
    private final boolean mEnableCampaignMeasurement;

    public AppFirebaseAnalytics(Context context, String id, Boolean enableCampaignMeasurement) {
        this.mEnableCampaignMeasurement = enableCampaignMeasurement;
        mFB = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void sendScreen(String name) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, name);
        mFB.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void sendEvent(String category, String id, String label) {
        // A switch on a String matches the case labels first, so "search" and "social" still reach
        // their own branches even though default is written first; any other category becomes a
        // SELECT_CONTENT event with the category as its content type.
        switch (category) {
            default: {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
                bundle.putString("param", label);
                mFB.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                break;
            }
            // For searches the label is the search term and the id is stored as "origin", so
            // sendEvent("search", "toolbar", "pizza") logs SEARCH with search_term "pizza".
            case "search": {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, label);
                bundle.putString("origin", id);
                mFB.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
                break;
            }
            // For shares the id is the shared item and the label is the share method.
            case "social":
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
                bundle.putString(FirebaseAnalytics.Param.METHOD, label);
                mFB.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
        }
    }

    @Override
    public void setDimension(int dimNumber, String value) {
        // The dimension number becomes part of the property name, so setDimension(3, "gold") sets
        // user property "user_3" to "gold".
        final String property = "user_" + dimNumber;
        mFB.setUserProperty(property, value);
    }

    @Override
    public void sendItemEvent(String stage, String transactionId, String itemId, String name, double price, String currency) {
        // A view is not logged as a commerce event: it goes through sendEvent and comes out as
        // SELECT_CONTENT with content type "commerce" and item id "item_view".
        if("view".equals(stage)) {
            sendEvent("commerce", "item_view", itemId);
        } else {
            //send additional event details
            final Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, transactionId);
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
            // Each call stands for a single item, so quantity is always 1 and price is the whole
            // value.
            bundle.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
            //Firebase event type
            final String eventType;
            // Only these three stages map to Firebase ecommerce events, and "purchase_failed" is
            // logged as REMOVE_FROM_CART.
            if("purchased".equals(stage)) {
                eventType = FirebaseAnalytics.Event.PURCHASE;
            } else if ("checkout_started".equals(stage)) {
                eventType = FirebaseAnalytics.Event.BEGIN_CHECKOUT;
            } else if("purchase_failed".equals(stage)) {
                eventType = FirebaseAnalytics.Event.REMOVE_FROM_CART;
            } else {
                // Any other stage drops the item bundle and falls back to a generic "commerce"
                // event with the stage as its id, for example "refunded" becomes SELECT_CONTENT
                // with item id "refunded".
                sendEvent("commerce", stage, itemId);
                return;
            }
            mFB.logEvent(eventType, bundle);
        }
    }

    @Override
    public void sendCampaign(String url) {
        if (!mEnableCampaignMeasurement) {
            Logger.warn(this, "CampaignMeasurement is DISABLED");
            return;
        }

        Logger.info(this, "campaign: " + url);

        // Resolution runs asynchronously, so this method returns before anything is logged; the
        // event is sent from the success listener and failures are only logged.
        FirebaseDynamicLinks.getInstance().getDynamicLink(Uri.parse(url))
                .addOnSuccessListener((PendingDynamicLinkData data) -> {
                    Logger.info(this, "campaign dynamic link processed");

                    // data is null when the URL is no dynamic link.
                    Uri deepLink = data != null ? data.getLink() : null;
                    if (deepLink == null) {
                        Logger.warn(this, "campaign dynamic link invalid!");
                        return;
                    }
                    // Repeated parameters are joined with commas, so "?utm_source=a&utm_source=b"
                    // gives source "a,b"; a missing parameter gives an empty string.
                    String source = TextUtils.join(",", deepLink.getQueryParameters("utm_source"));
                    // Without a source nothing is logged, because source is the one field the
                    // campaign event always carries.
                    if (source.isEmpty()) {
                        Logger.warn(this, "campaign empty utm_source");
                        return;
                    }

                    String campaign = TextUtils.join(",", deepLink.getQueryParameters("utm_campaign"));
                    String medium = TextUtils.join(",", deepLink.getQueryParameters("utm_medium"));
                    String content = TextUtils.join(",", deepLink.getQueryParameters("utm_content"));
                    String aclid = TextUtils.join(",", deepLink.getQueryParameters("aclid"));
                    String term = TextUtils.join(",", deepLink.getQueryParameters("utm_term"));

                    final Bundle bundle = new Bundle();
                    bundle.putString("source", source);
                    // Each optional field goes into the bundle only when it is non-empty, so
                    // absent parameters do not show up as empty event params.
                    if (!medium.isEmpty())
                        bundle.putString("medium", medium);
                    if (!campaign.isEmpty())
                        bundle.putString("campaign", campaign);
                    if (!content.isEmpty())
                        bundle.putString("content", content);
                    if(!term.isEmpty())
                        bundle.putString("term", term);
                    if(!aclid.isEmpty())
                        bundle.putString("aclid", aclid);

                    mFB.logEvent("campaign_details", bundle);

                    Logger.info(this, "campaign dynamic link event sent");
                }).addOnFailureListener((e) -> {
            Logger.warn(this, "campaign dynamic link failed: " + e.getMessage());
        });
    }

    @Override
    public void registerApplication(Application application) {
        // All lifecycle methods except start and stop pass this instance on to
        // AppLifecycleDelegate, which handles them.
        AppLifecycleDelegate.registerApplication(this, application);
    }

    @Override
    public void exitApplication(Application application) {
        AppLifecycleDelegate.exitApplication(this, application);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        AppLifecycleDelegate.onActivityCreated(this, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppLifecycleDelegate.onActivityResumed(this, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppLifecycleDelegate.onActivityPaused(this, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // nop
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppLifecycleDelegate.onActivityDestroyed(this, activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Each call logs one APP_OPEN event with no parameters.
        mFB.logEvent(FirebaseAnalytics.Event.APP_OPEN, null);
    }
}

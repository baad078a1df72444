/*
 * Fans analytics calls out to every registered provider. Registration happens only in
 * createAnalytics, which builds a FacebookAnalytics solely for the name "facebook"; any other name
 * is logged as unavailable and adds nothing. Until a provider is registered, every send and
 * lifecycle call loops over an empty map and does nothing.
 */
package hr.zalritro.arthur.common.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import hr.zalritro.arthur.analytics.facebook.FacebookAnalytics;
import hr.zalritro.arthur.common.Logger;

/**
 * Providers are registered by name; each call goes to every registered one. Facebook is the only
 * provider in this build.
 */
public final class AppAnalyticsCreator {
	private static final AppAnalyticsCreator instance = new AppAnalyticsCreator();

	/**
	 * Keyed by provider name, so registering the same name again replaces the earlier provider
	 * rather than adding a second. The concurrent map lets a send loop run while another thread
	 * registers without a ConcurrentModificationException.
	 */
	private final Map<String, AppAnalytics> providers = new ConcurrentHashMap<String, AppAnalytics>();

	public static AppAnalyticsCreator getInstance() {
		return instance;
	}

	/**
	 * The project id and campaign flag go unchanged to the provider's constructor.
	 */
	public void createAnalytics(String name, Context context, String projectID, boolean campaignEnabled) {
		if ("facebook".equals(name))
			providers.put(name, new FacebookAnalytics(context, projectID, campaignEnabled));
		else
			Logger.logError(this, "analytics not available: " + name);
	}

	public boolean isRegistered(String name) {
		return providers.containsKey(name);
	}

	public void sendScreen(String name) {
		for (AppAnalytics provider : providers.values())
			provider.sendScreen(name);
	}

	public void sendEvent(String category, String event, String label) {
		for (AppAnalytics provider : providers.values())
			provider.sendEvent(category, event, label);
	}

	public void sendCampaign(String uri) {
		for (AppAnalytics provider : providers.values())
			provider.sendCampaign(uri);
	}

	public void sendItemEvent(String action, String transactionId, String sku, String name, double price, String currency) {
		for (AppAnalytics provider : providers.values())
			provider.sendItemEvent(action, transactionId, sku, name, price, currency);
	}

	public void setDimension(int dimension, String value) {
		for (AppAnalytics provider : providers.values())
			provider.setDimension(dimension, value);
	}

	public void onPause(Activity activity) {
		for (AppAnalytics provider : providers.values())
			provider.onPause(activity);
	}

	public void onResume(Activity activity) {
		for (AppAnalytics provider : providers.values())
			provider.onResume(activity);
	}
}

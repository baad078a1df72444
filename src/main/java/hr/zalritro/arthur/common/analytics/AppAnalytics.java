package hr.zalritro.arthur.common.analytics;

import android.app.Activity;

/**
 * An analytics provider; its constructor takes (Context, String projectID, Boolean campaignEnabled).
 */
public interface AppAnalytics {
	void onPause(Activity activity);

	void onResume(Activity activity);

	void sendCampaign(String uri);

	void sendEvent(String category, String event, String label);

	void sendItemEvent(String action, String transactionId, String sku, String name, double price, String currency);

	void sendScreen(String name);

	void setDimension(int dimension, String value);
}

package hr.zalritro.arthur.common.inapp;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.Natives;

/**
 * Registered with the engine for as long as App's main view lives.
 */
public class BillingManager {

	public BillingManager(App app) {
		Natives.initBilling(this);
	}

	public void destroy() {
		Natives.initBilling(null);
	}
}

/*
 * Runs deferred car-link setup: it initializes the CarLinkManager singleton, then attaches its
 * surface, in that order.
 */
package hr.zalritro.arthur.common;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

final class AppDeferredRunnable implements Runnable
{
	final App app;

	AppDeferredRunnable(App app)
	{
		this.app = app;
	}

	public final void run()
	{
		CarLinkManager.getInstance().initialize();
		CarLinkManager.getInstance().attachSurface();
	}
}

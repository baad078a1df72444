/*
 * Lifecycle contract for plugins: activity callbacks plus application register and exit hooks,
 * which Plugins and CarLinks pass on to their members.
 */
package hr.zalritro.arthur.common.plugins;

import android.app.Activity;
import android.app.Application;

public interface IPlugin {

	void onActivityCreated(Activity activity);
	void onActivityDestroyed(Activity activity);
	void onActivityPaused(Activity activity);
	void onActivityResumed(Activity activity);
	void onActivityStarted(Activity activity);
	void onActivityStopped(Activity activity);
	void exitApplication(Application app);
	void registerApplication(Application app);

}

/*
 * Adapts a MethodInvoker callback into an IServiceProvider. invokeMethod logs the call and passes
 * the method, arguments and task id to the invoker, along with the provider itself so the callback
 * can reach it. Any Exception from the invoker becomes an error reply for the same task through
 * Plugins.sendError. Every lifecycle callback is forwarded to AppLifecycleDelegate with this
 * provider as the first argument.
 */
package hr.zalritro.arthur.common.plugins;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import org.json.JSONArray;

import delegates.AppLifecycleDelegate;

public class ServiceProvider implements IServiceProvider {

	private static final String TAG = "ServiceProvider";

	/**
	 * Receives the provider, the method name after the slash, the argument array (null when the
	 * request had none) and the task id.
	 */
	public interface MethodInvoker {
		void invoke(ServiceProvider self, String method, JSONArray args, int taskId);
	}

	private MethodInvoker invoker;

	public ServiceProvider(MethodInvoker invoker) {
		this.invoker = invoker;
	}

	@Override
	public void invokeMethod(int taskId, String method, JSONArray args) {
		Log.d(TAG, "invoking method "+method);
		// Errors are reported here instead of propagating, so the catch blocks in
		// Plugins.handleRequest never see them.
		try {
			invoker.invoke(this, method, args, taskId);
		}catch ( Exception e ) {
			Plugins.getInstance().sendError(taskId, "Cannot invoke " + method + " err " + e.getMessage());
		}
	}

	@Override
	public void exitApplication(Application app) {
		AppLifecycleDelegate.exitApplication(this, app);
	}

	@Override
	public void onActivityCreated(Activity activity) {
		AppLifecycleDelegate.onActivityCreated(this,activity);
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		AppLifecycleDelegate.onActivityDestroyed(this,activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		AppLifecycleDelegate.onActivityPaused(this,activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		AppLifecycleDelegate.onActivityResumed(this,activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		AppLifecycleDelegate.onActivityStarted(this,activity);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		AppLifecycleDelegate.onActivityStopped(this,activity);
	}

	@Override
	public void registerApplication(Application app) {
		AppLifecycleDelegate.registerApplication(this,app);
	}

}

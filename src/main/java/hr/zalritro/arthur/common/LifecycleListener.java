/*
 * Callback pair fired when the app moves to the foreground or the background.
 */
package hr.zalritro.arthur.common;

public abstract interface LifecycleListener
{
	public abstract void onForeground();

	public abstract void onBackground();
}

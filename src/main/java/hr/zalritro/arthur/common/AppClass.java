/*
 * Process-wide application object: it loads the native library and registers CommonBase before any
 * instance exists. It exposes itself through a static instance that is set in onCreate, so
 * getInstance returns null before then. It also holds the link schemes read from resources and a
 * weak reference to whichever activity is currently resumed.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.Application;

import hr.zalritro.arthur.common.carlink.CarLinkManager;
import hr.zalritro.arthur.navigation.ImplementationRegistry;

import java.lang.ref.WeakReference;

public class AppClass extends Application
{
    protected static AppClass instance = null;
    /**
     * Weak so that a destroyed activity can still be garbage-collected; App sets it on resume and
     * clears it on pause.
     */
    protected WeakReference<Activity> currentActivity;
    /**
     * These defaults apply only until onCreate replaces both with resource values.
     */
    private String primaryScheme = "gm";
    private String secondaryScheme = "";

    static
    {
        System.loadLibrary("Arthur");
        ImplementationRegistry.setImplementation(CommonBase.class);
    }

    public static AppClass getInstance()
    {
        return instance;
    }

    public final void setCurrentActivity(Activity activity)
    {
        currentActivity = new WeakReference<Activity>(activity);
    }

    public final Activity getCurrentActivity()
    {
        return (currentActivity != null) ? currentActivity.get() : null;
    }
    public final void clearCurrentActivity()
    {
        currentActivity = null;
    }

    public final String getPrimaryScheme() { return primaryScheme; }
    public final String getSecondaryScheme() { return secondaryScheme; }


    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        primaryScheme = getText(StringRes.primaryScheme).toString();
        secondaryScheme = getText(StringRes.secondaryScheme).toString();
        CarLinkManager.getInstance().initialize();
    }
}

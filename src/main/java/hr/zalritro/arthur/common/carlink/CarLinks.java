/*
 * Keeps a registry of optional car-link implementations under fixed integer ids and exposes one
 * active link to the rest of the app. The constructor loads each candidate class by reflection and
 * keeps only those that can be built. Queries such as text, key events, orientation and state go
 * to the active link, which starts as the shared no-link object. Lifecycle events go to every
 * loaded link. registerApplication drops any link whose registration throws, so later broadcasts
 * skip it.
 */
package hr.zalritro.arthur.common.carlink;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import nolink.NoCarLink;

import hr.zalritro.arthur.common.ActivityTracker;
import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.plugins.IPlugin;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

public class CarLinks implements IPlugin {
    private static CarLinks ourInstance;

    /**
     * Never null. It starts as noLink, and hasActiveLink and isLinkAvailable detect "no link
     * active" by comparing identity with noLink.
     */
    @NonNull
    private ICarLink activeLink;
    /**
     * A Hashtable holds no null keys or values, so links.get returns null only for an id that was
     * never loaded or was removed.
     */
    private final Hashtable<Integer, ICarLink> links;
    private ICarLink noLink = NoCarLink.INSTANCE;
    /**
     * Holds the ids whose class and public no-arg constructor were found; isLoaded reads it.
     */
    private final HashSet<Integer> loadedIds = new HashSet<>();

    public static boolean isEnabled()
    {
        return !isUnsupported();
    }

    public static boolean isBoschConnected()
    {
        return getInstance().isLinkConnected(0);
    }

    /**
     * Builds the named class through its public no-argument constructor and stores it under id.
     * Any Exception, such as a missing class or a class that is not an ICarLink, leaves links
     * unchanged.
     */
    private void loadPlugin(int id, String name)
    {
        try {
            Class<?> clazz = Class.forName(name);
            Constructor<?> ctor = clazz.getConstructor();

            // The id is recorded before newInstance and the cast run, so isLoaded stays true for a
            // found class whose constructor throws or which is not an ICarLink.
            loadedIds.add(id);

            ICarLink carlink = (ICarLink)ctor.newInstance();

            links.put(id, carlink);

            Logger.debug(this, "Loaded plugin: " + name);
        }
        catch(Exception e)
        {
            // plugin not available, skip it
        }
    }

    private void loadPlugins() {
        loadPlugin(0, "hr.zalritro.arthur.bosch.BoschCarlink");
        loadPlugin(3, "hr.zalritro.arthur.mirrorlink.MirrorlinkCarlink");

        loadPlugin(4, "hr.zalritro.arthur.pioneer.PioneerCarlink");

        loadPlugin(1, "hr.zalritro.arthur.harman.HarmanCarlink");

        loadPlugin(5, "hr.zalritro.arthur.nipponseiki.NipponSeikiCarlink");

        loadPlugin(6, "hr.zalritro.plugins.sdl.SdlPlugin");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            loadPlugin(7, "hr.zalritro.arthur.mclaren.McLarenPlugin");
        // Below API level O, id 7 is never tried, so id 8 is loaded. On O and above, id 8 is
        // loaded only when class 7 could not be found.
        if(!isLoaded(7))
            loadPlugin(8, "hr.zalritro.arthur.mclaren.McLarenDemoPlugin");

        loadPlugin(9, "hr.zalritro.arthur.flyaudio.FlyAudioPlugin");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            loadPlugin(10, "hr.zalritro.arthur.magneti_marelli.MagnetiMarelli_Plugin");

        loadPlugin(11, "hr.zalritro.arthur.mg.MgPlugin");

        loadPlugin(2, "hr.zalritro.arthur.weblink.WeblinkCarlink");

        loadPlugin(12, "hr.zalritro.arthur.w601.W601Carlink");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            loadPlugin(13, "hr.zalritro.plugins.android_auto.AndroidAutoPlugin");
    }

    /**
     * Synchronized so that two first callers cannot each construct the registry and load its
     * plugins.
     */
    public static synchronized CarLinks getInstance() {
        if(ourInstance == null)
            ourInstance = new CarLinks();
        return ourInstance;
    }

    private static boolean isUnsupported()
    {
        return false;
    }

    private CarLinks() {
        activeLink = noLink;
        links = new Hashtable<>();
        loadPlugins();
    }

    public void resetLink()
    {
        activeLink.reset();
    }

    public String getLinkInfo(String key)
    {
        return activeLink.getInfo(key);
    }

    public int dispatchKeyEvent(int scanCode, KeyEvent keyEvent)
    {
        return activeLink.dispatchKeyEvent(scanCode, keyEvent);
    }

    @Override
    public void exitApplication(Application app) {
        for(ICarLink link : links.values())
            link.exitApplication(app);
    }

    /**
     * A nonzero value from the active link wins; 0 falls through to Natives.lockedOrientation().
     */
    public int getOrientation()
    {
        int result = activeLink.getOrientation();

        if(result != 0)
            return result;

        return Natives.lockedOrientation();
    }

    /**
     * Example: with link 4 active and connected the result is {2, 1, 3}; with none of ids 4, 2 and
     * 9 connected it is {1, 2, 3}.
     */
    public int[] getPriorityOrder()
    {
        if(isLinkConnected(4) || isLinkConnected(2) || isLinkConnected(9))
            return new int[] {2, 1, 3};

        return new int[] {1, 2, 3};
    }

    /**
     * Names come out in Hashtable iteration order, which is unspecified and not the load order.
     * Links with a null or empty name are left out.
     */
    public Collection<? extends String> getLinkNames()
    {
        ArrayList<String> names = new ArrayList<>();

        for(ICarLink link : links.values())
        {
            String name = link.getName();

            if(name == null || name.length() == 0)
                continue;

            names.add(name);
        }

        return names;
	}

    public boolean handleText(String text)
    {
        return activeLink.handleText(text);
    }

    public void onDialogShown(Dialog dialog)
    {
        for(ICarLink link : links.values())
            link.onDialogShown(dialog);
    }

    public void onActivityLaunched(Activity activity)
    {
        for(ICarLink link : links.values())
            link.onActivityLaunched(activity);
    }

    public boolean isReady()
    {
        return activeLink.isReady();
    }

    /**
     * Links are notified before ActivityTracker on create and resume, and after it on pause and
     * destroy.
     */
    @Override
    public void onActivityCreated(Activity activity) {
        for(ICarLink link : links.values())
            link.onActivityCreated(activity);

        ActivityTracker.onCreated(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityTracker.onDestroyed(activity);

        for(ICarLink link : links.values())
            link.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityTracker.onPaused(activity);

        for(ICarLink link: links.values())
            if ( link != null )
                link.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for(ICarLink link : links.values())
            link.onActivityResumed(activity);

        ActivityTracker.onResumed(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for(ICarLink link : links.values())
            link.onActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for(ICarLink link : links.values())
            link.onActivityStopped(activity);
    }

    public boolean hasActiveLink()
    {
        return activeLink != noLink;
    }

    public boolean isRunning()
    {
        return activeLink.isRunning();
    }

    /**
     * Failed keys are collected and removed after the loop because removing from a Hashtable while
     * iterating its entrySet throws ConcurrentModificationException. Throwable is caught so that
     * an Error from one link also leads to its removal, and the remaining links are still
     * registered.
     */
    @Override
    public void registerApplication(Application app) {
        // catch and remove any car link that fails to initialize
        ArrayList<Integer> failed = new ArrayList<>();

        for (Map.Entry<Integer, ICarLink> entry : links.entrySet())
        {
            try
            {
                entry.getValue().registerApplication(app);
            }
            catch (Throwable e)
            {
                Logger.error(this, "Exception in registerApplication() - removing car link: " + entry.getKey(), e);

                failed.add(entry.getKey());
            }
        }

        for (Integer key : failed)
            links.remove(key);
    }

    /**
     * True only when the link stored under id is the active object (identity) and reports
     * connected. An unloaded id yields null, which never equals the non-null activeLink.
     */
    public boolean isLinkConnected(int id)
    {
        return activeLink == links.get(id) && activeLink.isConnected();
    }

    public boolean isLoaded(int id)
    {
        return loadedIds.contains(id);
    }

    /**
     * True while no link is active, or when the active link is id 1, 4 or 9 and connected. Any
     * other active link makes it false.
     */
    public boolean isLinkAvailable()
    {
        return activeLink == noLink || isLinkConnected(1) || isLinkConnected(4) || isLinkConnected(9);
    }

    public int getState()
    {
        return activeLink.getState();
    }

    public int getViewState(View view)
    {
        return activeLink.getViewState(view);
    }
}

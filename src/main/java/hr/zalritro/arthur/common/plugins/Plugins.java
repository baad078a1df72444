/*
 * Singleton hub that builds the list of lifecycle plugins, chooses at most one device plugin, and
 * acts as the app's audio and location source. Construction loads the overlay classes, then the
 * first available device, then CarLinks and the analytics plugin, so lifecycle events reach them
 * in that order. Audio and location calls go to the current delegates, which start as built-in
 * defaults and are replaced by setAudioPlugin and setLocationPlugin. Service requests arrive as
 * JSON and are routed by name to a registered IServiceProvider. Errors go back through
 * sendResponse to the same task id.
 */
package hr.zalritro.arthur.common.plugins;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import delegates.AudioDelegate;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.IntentDispatcher;
import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.carlink.CarLinks;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugins implements IPlugin, IPluginAudio, IPluginLocation  {

	/**
	 * Holds lifecycle targets in registration order. addPlugin skips duplicates, but loadOverlays
	 * and loadDevice add directly.
	 */
	private final List<IPlugin> plugins = new ArrayList<>();
	private final HashMap<String, IServiceProvider> services = new HashMap<>();

	private boolean forceCarLink;
	/**
	 * Null when no device class was available; each device accessor checks for that.
	 */
	private IPluginDevice device;
	@NonNull
	private IPluginAudio audio;
	@NonNull
	private IPluginLocation location;
	/**
	 * Kept apart from location so hasCustomLocation can compare it with defaultLocation by
	 * identity.
	 */
	private IPluginLocation locationPlugin;

	private final String [] overlayClasses = new String [] {

			"hr.zalritro.arthur.overlay.ScreenOverlayPlugin",

	};

	private final String [] deviceClasses = new String [] {

			"hr.zalritro.arthur.plugins.device.ForYouDevice",
			"hr.zalritro.arthur.plugins.device.HondaDevice",
			"hr.zalritro.arthur.streamax_lcd.StreamaxLCDPlugin",

	};

	/**
	 * Tries deviceClasses in order and keeps the first that can be built and reports isAvailable;
	 * later classes are not tried. A device that also implements IPlugin, IPluginAudio or
	 * IPluginLocation takes over those roles as well.
	 */
	private void loadDevice()
	{
		for(String name : deviceClasses) {
			IPluginDevice pluginDevice = createDevice(name);
			if( pluginDevice != null && pluginDevice.isAvailable() ) {
				Logger.debug(this, "Loaded device plugin: " + name);
				this.device = pluginDevice;
				if ( pluginDevice instanceof IPlugin)
					plugins.add((IPlugin) pluginDevice);
				if(pluginDevice instanceof IPluginAudio)
				{
					Logger.debug(this, "Device plugin " + name + " is also an audio plugin");
					setAudioPlugin((IPluginAudio) pluginDevice);
				}
				if(pluginDevice instanceof IPluginLocation)
				{
					Logger.debug(this, "Device plugin " + name + " is also an location plugin");
					setLocationPlugin((IPluginLocation) pluginDevice);
				}
				break;
			}
		}
	}

	private void loadOverlays() {
		for(String name : overlayClasses) {
			IPlugin plugin = createPlugin(name);
			if( plugin != null ) {
				Logger.debug(this, "Added plugin: "+name);
				this.plugins.add(plugin);
			}
		}
	}

	/**
	 * Integer division truncates: with a maximum of 15 and a volume of 7, the result is 700 / 15 =
	 * 46. Returns -1 when no AudioManager is available.
	 */
	public static int getStreamVolumePercent(int type) {
		AudioManager am  = (AudioManager)AppClass.getContext().getSystemService(Context.AUDIO_SERVICE);
		if(am == null)
			return -1;

		int volumeMax = am.getStreamMaxVolume(type);
		int volume = am.getStreamVolume(type);

		return 100 * volume / volumeMax;
	}

	public static void setStreamVolumePercent(int type, int percent)
	{
		AudioManager am  = (AudioManager)AppClass.getContext().getSystemService(Context.AUDIO_SERVICE);
		if(am == null)
			return;

		int volumeMax = am.getStreamMaxVolume(type);
		// Example: 50 percent of a maximum of 15 is 750 / 100 = 7. Reading that back gives 46, so
		// a round trip can lose a few percent.
		int newVolume = percent * volumeMax / 100;

		// Flags 0 changes the level without showing the system volume UI.
		am.setStreamVolume(type, newVolume, 0);
	}

	private static Plugins ourInstance;

    /**
     * Fallback audio that hands state, writes, volume and start2 to AudioDelegate with itself as
     * the receiver. release does nothing and playAudio returns false. The field is not final
     * because setAudioPlugin overwrites it.
     */
    private IPluginAudio defaultAudio = new IPluginAudio()  {

        @Override
        public int getState() {
            return AudioDelegate.getState(this);
        }

        @Override
        public boolean writeAudio(byte[] data, int index, int size) {
            return AudioDelegate.writeAudio(this, data, index, size);
        }

        @Override
        public int getVolume() {
            return AudioDelegate.getVolume(this);
        }

        @Override
        public int getVolumePercent() {
            // The value from getVolume is passed as the stream type to the static helper, here and
            // in setVolume.
            return Plugins.getStreamVolumePercent(getVolume());
        }

        @Override
        public void start2() {
            AudioDelegate.start2(this);
        }

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public void release() {

        }

        @Override
        public boolean playAudio(String path, byte[] data) {
            return false;
        }

        @Override
        public void setVolume(int percent) {
            Plugins.setStreamVolumePercent(getVolume(), percent);
        }
    };

    /**
     * Inert fallback: no location, accuracy and time 0, and disabled.
     */
    private final IPluginLocation defaultLocation = new IPluginLocation() {

		@Override
		public void setUpdateInterval(int ms) {

		}

		@Override
		public Location getLocation() {
			return null;
		}

		@Override
		public void start() {

		}

		@Override
		public int getAccuracy() {
			return 0;
		}

		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public long getTime() {
			return 0;
		}
	};

	/**
	 * Also creates the CarLinks singleton on first use, through the constructor.
	 */
	public static synchronized Plugins getInstance() {
		if(ourInstance == null) {
			ourInstance = new Plugins();
		}
		return ourInstance;
	}

	/**
	 * The delegates are set before loadDevice because loadDevice may replace them.
	 */
	private Plugins()
	{
        audio = defaultAudio;
        location = defaultLocation;
		locationPlugin = defaultLocation;

		loadOverlays();
		loadDevice();
		addPlugin(CarLinks.getInstance());
		addPlugin(AppAnalyticsCreator.getInstance());
		loadNuance();
	}

	/**
	 * Returns null on any Exception, such as a missing class, no public no-arg constructor, or a
	 * class that is not an IPluginDevice.
	 */
	private IPluginDevice createDevice(String name)
	{
		try {
			Class<?> clazz = Class.forName(name);
			Constructor<?> ctor = clazz.getConstructor();
			return (IPluginDevice) ctor.newInstance();
		}
		catch(Exception ignored)
		{

		}
		return null;
	}

	/**
	 * Same as createDevice, but for the IPlugin type.
	 */
	private IPlugin createPlugin(String name)
	{
		try {
			Class<?> clazz = Class.forName(name);
			Constructor<?> ctor = clazz.getConstructor();
			return (IPlugin) ctor.newInstance();
		}
		catch(Exception ignored)
		{

		}
		return null;
	}

    public boolean isDeviceAllowed(int app)
    {
        // With no device every app id is allowed; otherwise the device decides.
        return device == null || device.isAllowed(app);
    }

	public void addPlugin(IPlugin plugin) {
		// Uses equals, so adding the same instance twice has no effect.
		if ( ! plugins.contains(plugin)) {
			plugins.add(plugin);
		}
	}

	/**
	 * Makes the provider reachable as "service/method" through handleRequest.
	 */
	public void addService(String service, IServiceProvider provider) {
		services.put(service, provider);
	}

	public boolean hasService(String service)
	{
		return services.containsKey(service);
	}

	/**
	 * Expects a JSON object of the form {"method":"service/name","arguments":[...]}. Example:
	 * "nav/route" goes to service "nav" with method "route". "nav", "a/b/c" and "nav/" fail the
	 * length check, because split drops a trailing empty part. Each failure is answered through
	 * sendError to currentTask rather than thrown.
	 */
	public void handleRequest(int currentTask, String arguments)
	{
		try {

			JSONObject jsonObject = new JSONObject(arguments);
			String method = jsonObject.optString("method");
			if ( method.isEmpty() ) {
				sendError(currentTask, "no method specified");
				return;
			}
			String [] methodParts = method.split("/");
			if ( methodParts.length != 2 ) {
				sendError(currentTask, method+" - wrong argument");
				return;
			}

			IServiceProvider serviceProvider = this.services.get(methodParts[0]);
			if ( serviceProvider == null ) {
				sendError(currentTask, method+" - does not exists!");
				return;
			}

			// A missing or non-array arguments value yields null, which is passed to the provider
			// unchanged.
			JSONArray methodArgs = jsonObject.optJSONArray("arguments");

			serviceProvider.invokeMethod(currentTask, methodParts[1], methodArgs);

		}catch ( JSONException e ) {
			sendError(currentTask, "Invalid JSON: + "+e.getMessage());
		}catch ( Exception e ){
			// Exceptions thrown by the provider itself also become error replies here.
			sendError(currentTask, "Java exception :"+e.getMessage());
		}

	}

	public String getDeviceName() {
		return device == null ? null : device.getName();
	}

	public boolean isCarLinkActive() {
		return forceCarLink || CarLinks.getInstance().isRunning();
	}

	/**
	 * Builds the class only for the effects of its constructor and keeps no reference; a failure
	 * to load is silent.
	 */
	public void loadNuance() {
		try {
			Class<?> clazz = Class.forName("hr.zalritro.arthur.nuance.Nuance");
			Constructor<?> ctor = clazz.getConstructor();
			ctor.newInstance();
		}
		catch(Exception e)
		{

		}
	}

	public void passDeviceIntent(Intent intent)
	{
		if ( device != null )
			device.onIntent(intent);
	}

	public boolean hasCustomLocation() {
		return locationPlugin != defaultLocation;
	}

	public void setAudioPlugin(IPluginAudio audio)
	{
		// Also replaces defaultAudio, so after this call the built-in fallback is no longer
		// referenced.
		this.defaultAudio = audio;
        this.audio = audio;
	}

	public void setLocationPlugin(IPluginLocation location)
	{
		this.locationPlugin = location;
        this.location = location;
	}

	public void sendError(int taskId, String error)
	{
		// JSONObject.quote escapes the message, so the reply is a JSON object with a single error
		// string.
		sendResponse(taskId, "{\"error\":"+JSONObject.quote(error)+"}");
	}

	public void sendResponse(int taskId, String data)
	{
		Logger.debug(this, data);
		// responses for this task id are only logged
		if ( taskId == 559038737 )
			return;
		IntentDispatcher.dispatch(taskId, "svc", data);
	}

	public Bundle getDeviceBundle(Intent intent)
	{
		if ( device != null )
			return device.handleIntent(intent);
		return null;
	}

	public boolean isDeviceIdle()
	{
		// Idle means a device exists and is ready but reports a null name.
		return this.device != null && this.device.isReady() && this.device.getName() == null;
	}

    @Override
    public void setUpdateInterval(int ms) {
        location.setUpdateInterval(ms);
    }

	@Override
	public void exitApplication(Application app) {
		// Iterates over a copy, so plugins added during the call do not disturb the loop; they are
		// not called in this round.
		for ( IPlugin plugin : plugins.toArray(new IPlugin[0]) ) {
			plugin.exitApplication(app);
		}
	}

    @Override
    public int getState() {
        return audio.getState();
    }

    @Override
    public Location getLocation() {
        return this.location.getLocation();
    }

    @Override
    public boolean writeAudio(byte[] data, int index, int size) {
        return audio.writeAudio(data, index, size);
    }

    @Override
    public void start() {
        this.location.start();
    }

    @Override
    public int getVolume() {
        return audio.getVolume();
    }

	@Override
	public int getVolumePercent() {
		return audio.getVolumePercent();
	}

    @Override
	public void onActivityCreated(Activity activity) {
		// Iterates the live list; adding a plugin from inside one of these callbacks would throw
		// ConcurrentModificationException.
		for ( IPlugin plugin : plugins ) {
			plugin.onActivityCreated(activity);
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		for ( IPlugin plugin : plugins ) {
			plugin.onActivityDestroyed(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		for ( IPlugin plugin : plugins ) {
			plugin.onActivityPaused(activity);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		for ( IPlugin plugin : plugins ) {
			plugin.onActivityResumed(activity);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		for ( IPlugin plugin : plugins ) {
			plugin.onActivityStarted(activity);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		for ( IPlugin plugin : plugins ) {
			plugin.onActivityStopped(activity);
		}
	}

    @Override
    public int getAccuracy() {
        return this.location.getAccuracy();
    }

    @Override
    public boolean isEnabled() {
        return this.location.isEnabled();
    }

	@Override
	public void registerApplication(Application app) {
		for ( IPlugin plugin : plugins.toArray(new IPlugin[0]) ) {
			plugin.registerApplication(app);
		}
	}

    @Override
    public void start2() {
        audio.start2();
    }

    @Override
    public long getTime() {
        return this.location.getTime();
    }

    @Override
    public int getType() {
        return audio.getType();
    }

    @Override
    public void release() {
        audio.release();
    }

    @Override
    public boolean playAudio(String path, byte[] buffer) {
        return audio.playAudio(path, buffer);
    }

    @Override
    public void setVolume(int percent) {
        audio.setVolume(percent);
    }
}

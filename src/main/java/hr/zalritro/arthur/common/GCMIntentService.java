/*
 * Connects GCM push messaging to the native layer. initialize first checks the API level, the
 * com.google.android.gsf package and the manifest. It then reads the sender id from the service's
 * GCM_PROJECT_ID meta-data and either starts registration or reports the stored registration id.
 * Every outcome reaches native code through Natives.setMessagingDeviceToken: 0 carries a token,
 * and a negative code carries a reason. The static projectId is filled by initConfiguration and
 * shared by initialize and getSenderIds. Incoming messages carry Base64 JSON under message_data,
 * and an action either goes straight to a running App activity or becomes a notification that
 * opens it.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import hr.zalritro.arthur.common.encoding.Base64;
import hr.zalritro.arthur.common.encoding.EncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends
GCMBaseIntentService {
	
	/**
	 * Sender id from the service meta-data. It stays null until initConfiguration finds a
	 * GCM_PROJECT_ID value, and once set it is not read again.
	 */
	private static String projectId = null;
		
    public static void initialize(Context context)
    {
    	try {
	    	int api_level = Build.VERSION.SDK_INT;
	    	// Devices below API level 8 are rejected; the exception only serves to reach the
	    	// shared catch below, which reports -1.
	    	if (api_level < 8)
	    		throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + api_level + ")");
	    	
	    	// you can check manually for availability of package com.google.android.gsf
	        PackageManager pm = context.getPackageManager();
	        boolean hasPackage = false;
	        // getPackageInfo throws NameNotFoundException when the package is absent, so
	        // hasPackage becomes true only if the lookup returns.
	        try {
	        	pm.getPackageInfo("com.google.android.gsf", 0);
	        	hasPackage = true;
	        } catch(PackageManager.NameNotFoundException e) {
	        }
	        if(hasPackage == false)
	            throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");    		
    	}
    	catch (UnsupportedOperationException ex)
    	{
    		Logger.logWarn("GCM init failed: GCM not supported on this device");
    		Natives.setMessagingDeviceToken(-1,  "GCM not supported on this device");
    		return;
    	}
    	
    	// this additional check asserts successful configuration of AndroidManifest.xml
	    try {
	    	GCMRegistrar.checkManifest(context);
    	}
    	catch (java.lang.IllegalStateException ex) {
    		Logger.logWarn("GCM init failed: manifest not properly configured");
    		// -2 tells native code the manifest is at fault, as opposed to -1 for an unsupported
    		// device.
    		Natives.setMessagingDeviceToken(-2, "manifest not properly configured");
    		return;
    	}
    	
    	// start GCM registration
		initConfiguration(context);
	    final String regId = GCMRegistrar.getRegistrationId(context);
	    // An empty id means the device is not registered yet. Registration then runs
	    // asynchronously, and its result arrives later through onRegistered or onError.
	    if (regId.length() == 0 && projectId != null)
	    {
	            GCMRegistrar.register(context, projectId);
	    }
	    else
	        Natives.setMessagingDeviceToken(0, regId);

    }
    
	static private void initConfiguration(Context context)
	{
		// The lookup runs only while projectId is null, so repeated calls cost nothing after the
		// first success. A missing bundle or key leaves projectId null, and the next call tries
		// again.
		if(projectId == null){
			ComponentName cname = new ComponentName(context, GCMIntentService.class);
		    PackageManager pm = context.getPackageManager();
			try {
				ServiceInfo serviceInfo = pm.getServiceInfo(cname, PackageManager.GET_META_DATA);
				Bundle aBundle = serviceInfo.metaData;
				String project_id = (aBundle != null) ? aBundle.getString("GCM_PROJECT_ID") : null;
				if (project_id != null) {
			 		projectId = project_id;
				}
			}
				catch (PackageManager.NameNotFoundException e) {			
				Log.e("zalritro", "GCM initConfiguration failed", e);
			}
		}
	}
	
    @Override
    protected final
    void onMessage(final Intent intent)
    {
    	// Messages without a message_data extra are ignored.
    	String messageData = intent.getStringExtra("message_data");
    	if (messageData != null)
    	{
			try {
				// The payload is Base64 text holding a JSON object, decoded with the platform
				// default charset. A decoding or parsing failure goes to the catches below, and
				// the message is dropped after logging.
				byte[] decoded = Base64.decode(messageData);
				String text = new String(decoded);
				JSONObject notificationData = new JSONObject(text);
				// Only payloads with an aps object are handled. A missing alert falls back to a
				// fixed text, and a missing badge to 1.
				JSONObject dataAPS = notificationData.optJSONObject("aps");
				if (dataAPS != null)
				{			
					String alert = dataAPS.optString("alert", "Updates available!");
					int badge = dataAPS.optInt("badge", 1);
						
					// action may be a nested object or a plain string. An object is serialized
					// back to JSON text; otherwise optString returns the string, or an empty
					// string when the key is missing, which the length check rejects.
					JSONObject actionObject = notificationData.optJSONObject("action");
					boolean actionObjectAvaliable = actionObject != null;
					
					String action = actionObjectAvaliable ?
							/*the action is a JSONObject: */actionObject.toString() : 
								/*the action is a string: */notificationData.optString("action");
									
					if (action != null && action.length()!=0)	
					{
						Intent appIntent = new Intent(this, App.class);
						// The two flags are distinct bits, so adding them equals OR-ing them.
						// Together they reuse an existing App instance instead of stacking a new
						// one.
						int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP;
						appIntent.setFlags(flags);
						if (actionObjectAvaliable) {
							appIntent.setData(Uri.parse("json://"));
							appIntent.putExtra("json", action);
							}
						else
							appIntent.setData(Uri.parse(action));
						ComponentName componentName = new ComponentName(this, App.class);
						appIntent.setComponent(componentName);

						// With an activity in front, the intent goes straight to it and no
						// notification is shown. If that activity is not an App, the message is
						// dropped.
						Activity currentActivity = AppClass.getInstance().getCurrentActivity();
						if (currentActivity != null) {
							if (currentActivity instanceof App)
							((App)currentActivity).onNewIntent(appIntent);
						}
						else {
							// A fixed id makes each new notification replace the previous one, and
							// FLAG_UPDATE_CURRENT gives the pending intent the latest extras. The
							// same id is also stored in the intent under GCM_NOTIFICATION_ID.
							int notificationID = 819891;
							appIntent.putExtra("GCM_NOTIFICATION_ID", notificationID);

							PendingIntent piAppIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							
							NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this)
							.setContentTitle(getText(StringRes.notificationTitle))
							.setContentText(alert)
							.setContentIntent(piAppIntent) 
							.setNumber(badge) //badge
							.setAutoCancel(false);
							
							AppService.setNotificationIcon(this, notifyBuilder);
							
							// Only the value default turns on system sound and vibration; any
							// other or missing value leaves the defaults unset.
							String iosNotificationSound = dataAPS.optString("sound");
							if (iosNotificationSound != null && iosNotificationSound.equals("default"))
								notifyBuilder.setDefaults(Notification.DEFAULT_SOUND
										| Notification.DEFAULT_VIBRATE);

							NotificationManager nm = (NotificationManager) getSystemService(
									Context.NOTIFICATION_SERVICE);
							nm.notify(notificationID, notifyBuilder.build());
						}
					}
				}
			} catch (JSONException e) {
				Logger.logError(this, "onMessage JSON exception", e); 
			} catch (EncodingException e) {
				Logger.logError(this, "onMessage Base64 decoder" + "exception", e);
			}
    	}
    }

    @Override
    protected final
    void onError(final String errorId)
    {
		Logger.logWarn("GCM error: " + errorId);
		// -4 reports a GCM error, with the error id as the text.
		Natives.setMessagingDeviceToken(-4, errorId);
    }

    @Override
    protected final
    String[] getSenderIds(final Context context)
    {
    	// Loads the configuration here as well, so the id is available even if initialize has not
    	// run in this process. If none was found, the array holds one null entry.
    	initConfiguration(context);
        return new String[]{ projectId };
    }

    @Override
    protected final
    void onRegistered(final String regId)
    {
    	// A successful registration reports the new id with result 0, the same path initialize
    	// uses for a stored id.
    	Natives.setMessagingDeviceToken(0, regId);
    }

    @Override
    protected final
    void onUnregistered(final String regId)
    {
    	// -3 reports unregistration and passes the old id.
    	Natives.setMessagingDeviceToken(-3,  regId);
    }
}

/*
 * Tracks connectivity and reports it to native code as 0 for none, 1 for Wi-Fi or 2 for another
 * connected network. It does so whenever a connectivity broadcast arrives or updateNetworkState is
 * called directly.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver
{
	static int networkType = 0; // no connection
	
	static long lastUpdateTime = 0;
	
	public
	static void updateNetworkState(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		
		// Reset first, so a missing or disconnected network reports 0.
		networkType = 0;
		if (ni != null && ni.isConnected())
			networkType = (ni.getType() == ConnectivityManager.TYPE_WIFI) ? 1 : 2;

		Natives.setNetworkState(networkType);
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
		String action = intent.getAction();
		// Other broadcast actions are ignored.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
    	{
			updateNetworkState(context);
    	}
    }
}

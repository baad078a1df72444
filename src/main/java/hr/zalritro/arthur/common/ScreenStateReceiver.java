package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hides the render view when the screen goes off and shows it again once the user is present.
 */
final class ScreenStateReceiver extends BroadcastReceiver
{
	final App app;

	ScreenStateReceiver(App app)
	{
		this.app = app;
	}

	public final void onReceive(Context context, Intent intent)
	{
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
		{
			this.app.hideGlView();
		}
		else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
		{
			this.app.showGlView();
		}
	}
}

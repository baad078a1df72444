/*
 * Dialog button handler that finishes the App activity whichever button is pressed.
 */
package hr.zalritro.arthur.common;

import android.content.DialogInterface;

final class FinishAppListener implements DialogInterface.OnClickListener
{
	final App app;

	FinishAppListener(App app)
	{
		this.app = app;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		this.app.finish();
	}
}

/*
 * Dialog click handler that asks the system again for the stored permissions under
 * App.permissionRequestCode, whichever button was pressed. The list must hold only strings, or
 * toArray into String[] throws ArrayStoreException.
 */
package hr.zalritro.arthur.common;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

import java.util.List;

final class PermissionRetryListener implements DialogInterface.OnClickListener
{
	final App app;
	final List permissions;

	PermissionRetryListener(App app, List permissions)
	{
		this.app = app;
		this.permissions = permissions;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		ActivityCompat.requestPermissions(this.app, (String[]) this.permissions
				.toArray(new String[this.permissions.size()]), App.permissionRequestCode);
	}
}

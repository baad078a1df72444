/*
 * Turns broadcast intents into actions on the owning App activity. These actions are finishing it,
 * building the main view, releasing orientation after the splash, sending the task back, showing
 * or hiding progress, asking for permissions, launching a wrapped intent and toggling
 * keep-screen-on. Each action string maps to one switch case, and unknown actions do nothing.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

final class AppBroadcastReceiver extends BroadcastReceiver
{
	final App app;

	AppBroadcastReceiver(App app)
	{
		this.app = app;
	}

	public final void onReceive(Context context, Intent intent)
	{
		// A switch on a null String throws NullPointerException, so every sender must set an
		// action.
		switch (intent.getAction()) {
		case "hr.zalritro.dp.common.app_finished":
			this.app.finish();
			break;

		case "hr.zalritro.dp.common.app_initialized":
			this.app.initMainView();
			break;

		case "hr.zalritro.dp.common.splash_finished":
			// Orientation is released to the system default only once the splash is done, and then
			// the car link is told.
			this.app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			CarLinkManager.getInstance().onSplashFinished();
			break;

		case "com.mobilenavigation.display.back":
			this.app.moveTaskToBack(true);
			break;

		case "hr.zalritro.dp.common.show_progress":
			// The show extra defaults to true, so a broadcast without it shows progress. Hiding is
			// skipped while the activity is finishing.
			if (intent.getBooleanExtra("show", true))
				this.app.showProgress(intent.getStringExtra("progress_text"));
			else if (!this.app.isFinishing())
				this.app.dismissProgressDialog();
			break;

		case "hr.zalritro.dp.common.ask_permission":
			// The permissions extra must be present; a null array makes the loop below throw.
			String[] permissions = intent.getStringArrayExtra("permissions");
			ArrayList ungranted_permissions = new ArrayList();
			ArrayList granted_permissions = new ArrayList();
			// Each requested permission is sorted by its current grant state. For example, with
			// CAMERA granted and LOCATION not, LOCATION goes to the system request and CAMERA is
			// reported straight away.
			for (String permission : permissions) {
				if (ContextCompat.checkSelfPermission(this.app, permission) != PackageManager.PERMISSION_GRANTED)
					ungranted_permissions.add(permission);
				else
					granted_permissions.add(permission);
			}

			if (ungranted_permissions.size() > 0)
				ActivityCompat.requestPermissions(this.app,
						(String[]) ungranted_permissions.toArray(new String[ungranted_permissions.size()]), App.otherRequestCode);

			// Already granted permissions skip the system dialog and go to the same result
			// callback, with all-GRANTED results under the same request code, so the handler sees
			// one path for both.
			if (granted_permissions.size() > 0) {
				int[] grant_results = new int[granted_permissions.size()];
				Arrays.fill(grant_results, PackageManager.PERMISSION_GRANTED);
				this.app.onRequestPermissionsResult(App.otherRequestCode,
						(String[]) granted_permissions.toArray(new String[granted_permissions.size()]), grant_results);
			}
			break;

		case "hr.zalritro.dp.common.goto_url":
			// The request code falls back to 0 when the extra is absent.
			this.app.startActivityForResult((Intent) intent.getParcelableExtra("intent"),
					intent.getIntExtra("requestCode", 0));
			break;

		case "hr.zalritro.dp.common.sleep":
			Window window = this.app.getWindow();

			if (window != null)
				if (intent.getBooleanExtra("extra", false))
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			break;
		}
	}
}

/*
 * Background task that gets unpacked data ready before the app starts from an intent. The
 * constructor picks the service's baseDir once, using the external files dir or else internal
 * storage, and shows progress if the version is outdated. doInBackground unpacks and prepares off
 * the main thread. onPostExecute verifies, hides the progress, and starts from the intent only
 * when foreground is true.
 */
package hr.zalritro.arthur.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

final class UnpackTask extends AsyncTask<Object, Object, Object> {
    final AppService service;
    final Intent intent;

    public UnpackTask(AppService appService, Intent intent) {
        this.service = appService;
        // An existing baseDir is kept; the trailing slash lets callers append file names directly.
        if (this.service.baseDir == null) {
            File externalFilesDir = this.service.getExternalFilesDir(null);
            if (externalFilesDir == null || !externalFilesDir.exists()) {
                this.service.baseDir = this.service.getFilesDir().getAbsolutePath() + "/";
            } else {
                this.service.baseDir = externalFilesDir.getAbsolutePath() + "/";
            }
        }
        this.intent = intent;
        if (this.service.isVersionOutdated()) {
            LocalBroadcastManager.getInstance(this.service).sendBroadcast(new Intent("hr.zalritro.dp.common.show_progress").putExtra("show", true).putExtra("progress_text", "Unpacking archive. Please wait..."));
        }
    }

    @Override
    protected final Object doInBackground(Object... objects) {
        if (this.service.isVersionOutdated()) {
            AppService.unpackArchive(this.service);
            AppService.prepareUnpacked(this.service);
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        // Verification runs only while foreground is false, and its result is stored, so a later
        // run that finds it true skips it.
        if (!this.service.foreground) {
            this.service.foreground = AppService.verifyUnpacked(this.service);
        }
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(new Intent("hr.zalritro.dp.common.show_progress").putExtra("show", false));
        if (this.service.foreground) {
            AppService.startFromIntent(this.service, this.intent);
        }
    }
}

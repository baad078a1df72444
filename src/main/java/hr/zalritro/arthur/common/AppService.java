package hr.zalritro.arthur.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import hr.zalritro.arthur.navigation.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs the engine. Started by App (ACTION_MAIN) and by APIReceiver (api_request); every start
 * command goes through an UnpackTask, which unpacks the data archive when the version changed.
 */
public class AppService extends Service {
    private static final String ARCHIVE = "app.zip";
    // Written by prepareUnpacked when the archive is unpacked; verifyUnpacked looks for it.
    private static final String STAMP = "version";
    String baseDir;
    // Set by UnpackTask once the unpacked data verified.
    boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        AppRunner.create(this);
        Callback.create(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new UnpackTask(this, intent).execute();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * True until AppRunner.handleStatus has stored this build's version code after native init.
     */
    final boolean isVersionOutdated() {
        String stored = getSharedPreferences(App.class.getName(), Context.MODE_PRIVATE).getString("hr.zalritro.dp.common.app_initialized", "");
        return !App.getVersionCode(this).equals(stored);
    }

    static void unpackArchive(AppService s) {
        Logger.logDebug(s, "unpacking " + ARCHIVE + " into " + s.baseDir);
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(s.getAssets().open(ARCHIVE))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(s.baseDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            Logger.logError(s, "unpackArchive", e);
        }
    }

    /**
     * Marks the unpacked data with the version code it was unpacked for.
     */
    static void prepareUnpacked(AppService s) {
        try (OutputStream out = new FileOutputStream(new File(s.baseDir, STAMP))) {
            out.write(App.getVersionCode(s).getBytes());
        } catch (IOException e) {
            Logger.logError(s, "prepareUnpacked", e);
        }
    }

    static boolean verifyUnpacked(AppService s) {
        return new File(s.baseDir, STAMP).exists();
    }

    /**
     * Starts the engine on the first call. An API request is queued for the engine; any other
     * start tells App that the engine is up, so that it builds its render view. The background
     * tick runs until a view attaches.
     */
    static void startFromIntent(AppService s, Intent intent) {
        if (!Natives.initialized()) {
            Natives.init(s.baseDir, s.getFilesDir().getAbsolutePath() + "/", App.getVersionCode(s));
        }
        if ("hr.zalritro.arthur.api_request".equals(intent.getAction())) {
            StringPair rq = new StringPair();
            rq.name = JsonUtil.API_URL_PREFIX;
            rq.value = intent.getStringExtra("gmaps");
            rq.type = (int) intent.getLongExtra("gmid", 0);
            AppRunner.enqueueRequest(rq);
        } else {
            LocalBroadcastManager.getInstance(s).sendBroadcast(new Intent("hr.zalritro.dp.common.app_initialized"));
        }
        AppRunner.getInstance().handler.sendEmptyMessage(1);
    }

    final void shutdown() {
        Natives.exit();
        Callback.destroy();
        ForYouBroadcasts.sendExitBroadcast();
        stopSelf();
    }

    /**
     * The status bar draws only the icon's alpha, so the white icon is used.
     */
    public static void setNotificationIcon(Context context, NotificationCompat.Builder builder) {
        builder.setSmallIcon(IconResources.iconActiveResId);
    }
}

/*
 * Keeps a foreground notification that follows navigation guidance. The static `toggleForeground`
 * is the entry point: with no live instance it starts the service with ACTION_MAIN, and
 * `onStartCommand` then shows or stops the notification and records the instance. Showing
 * registers a `NotificationUpdater` with a lazily created `NavigationClient` and enters the
 * foreground with a default notification under id 43. The updater later replaces that notification
 * under the same id whenever the guidance symbol or title changes. The `listener` field doubles as
 * the "notification visible" flag that every path checks.
 */
package hr.zalritro.arthur.common.services;

import api.GuidanceInfo;
import api.NavigationClient;
import api.NavigationListener;
import api.ScheduleInfo;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.ClientSource;
import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.SymbolSheets;

import java.lang.ref.WeakReference;
import java.util.Locale;

import notifications.NotificationFactory;

public class NotificationService extends Service
{
    /**
     * True from the moment a start is requested until a live instance handles a toggle, so a hide
     * that arrives during startup is retried instead of lost.
     */
    private static boolean restartPending;
    /**
     * Set in `onStartCommand` and cleared in `onDestroy`; the weak reference does not keep the
     * service alive.
     */
    private static WeakReference<NotificationService> instance;

    /**
     * Non-null exactly while notifications are requested from `notifier`. Updater callbacks ignore
     * events whenever it is null.
     */
    private NotificationUpdater listener;
    private NavigationClient notifier;

    public NotificationService()
    {
    }

    private void stopNotification()
    {
        // Nothing was registered, so leaving the foreground is all that is needed.
        if (listener == null)
        {
            stopForeground(true);
            return;
        }

        // The listener is unregistered before the field is cleared, after which the updater's
        // guards drop any late callbacks.
        notifier.removeNotifications("NotificationService", listener, this::onNotificationsRemoved);
        listener = null;
        stopForeground(true);
    }

    private void showNotification()
    {
        // This guard prevents registering a second listener while one is active.
        if (listener != null)
        {
            Logger.warn(this, "createNotification and notification is visible!");
            return;
        }

        listener = new NotificationUpdater();
        notifier.requestNotifications("NotificationService", 3, listener, this::onNotificationsRequested);

        Notification notification = NotificationFactory.defaultNotification();
        // A service started through `startForegroundService` must call `startForeground` promptly.
        // For ACTION_MAIN starts, this call meets that requirement, and updates later reuse id 43.
        startForeground(43, notification);
    }

    private void onNotificationsRemoved(int id)
    {
        Logger.debug(this, " removeNotifications " + (id == 0));
    }

    private void onNotificationsRequested(int id, boolean requestReceived)
    {
        Logger.debug(this, " requestNotifications " + (id == 0));
    }

    private static void hideDeferred()
    {
        toggleForeground(false);
    }

    public static void toggleForeground(boolean enable)
    {
        if (instance == null || instance.get() == null)
        {
            if (!enable)
            {
                // Example: a show followed by a hide 20 ms later finds no instance yet, so the
                // hide is retried every 100 ms until the service records itself and the live path
                // stops the notification.
                if (restartPending)
                {
                    // The service is still starting; retry the hide shortly
                    new Handler(Looper.getMainLooper()).postDelayed(NotificationService::hideDeferred, 100);
                }
                // A hide with no instance and no pending start does nothing.
                return;
            }

            restartPending = true;
            Intent i = new Intent(AppClass.instance(), NotificationService.class);
            i.setAction(Intent.ACTION_MAIN);

            // The notification itself is shown later, from `onStartCommand`, not here.
            ContextCompat.startForegroundService(AppClass.instance(), i);

            return;
        }

        restartPending = false;
        if (enable)
            instance.get().showNotification();
        else
            instance.get().stopNotification();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy()
    {
        stopNotification();
        if (instance != null)
        {
            instance.clear();
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.debug(this, "onStartCommand");

        // A null intent or a missing action is ignored. START_NOT_STICKY keeps the system from
        // recreating the service with a null intent after it is killed.
        if (intent == null || intent.getAction() == null)
            return START_NOT_STICKY;

        if (notifier == null)
            notifier = new NavigationClient(App.getApiBridge(), ClientSource.INTERNAL);

        // Any action other than ACTION_MAIN hides the notification, and the close action also
        // stops navigation first.
        if (intent.getAction().equals(Intent.ACTION_MAIN))
            showNotification();
        else
        {
            if (intent.getAction().equals("hr.zalritro.arthur.common.services.CLOSE_NAVIGATION"))
                notifier.stopNavigation(null); // stop the navigation

            stopNotification();
        }
        // The instance is recorded only after a command with an action, so earlier toggles still
        // take the not-started path.
        instance = new WeakReference<>(this);

        return START_NOT_STICKY;
    }

    private class NotificationUpdater implements NavigationListener
    {
        /**
         * Symbol plus title of the last notification posted, used to skip identical updates.
         */
        private String lastKey;
        /**
         * `sizeOf` counts KiB, so the limit is 4096 KiB. Each 100x100 ARGB_8888 bitmap is 40000
         * bytes, which is 39 KiB after integer division, so about 105 symbols fit.
         */
        private final LruCache<Integer, Bitmap> bitmapCache = new LruCache<Integer, Bitmap>(4096)
        {
            @Override
            protected int sizeOf(@NonNull Integer key, @NonNull Bitmap value)
            {
                return value.getByteCount() / 1024;
            }
        };

        private Notification buildNotification(GuidanceInfo notification)
        {
            NotificationCompat.Builder builder = NotificationFactory.builder();

            // A "#" is stripped from the remaining and title texts. The title is cleared when the
            // distance is not positive.
            if (notification.summary != null)
            {
                builder.setSubText(String.format("%s • %s ETA",
                        notification.summary.remaining.replace("#", ""),
                        notification.summary.eta));

                if (notification.distance > 0)
                    builder.setContentTitle(notification.summary.title.replace("#", ""));
                else
                    builder.setContentTitle("");
            }

            // When the symbol cannot be drawn, the title is cleared as well.
            Bitmap b = loadSymbolBitmap(notification.symbol);
            if (b != null)
                builder.setLargeIcon(b);
            else
                builder.setContentTitle("");

            Spanned styledText;
            // The flags overload of `Html.fromHtml` exists only from API 24, so older devices use
            // the deprecated form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                //noinspection deprecation
                styledText = Html.fromHtml(notification.html);
            else
                styledText = Html.fromHtml(notification.html, Html.FROM_HTML_MODE_LEGACY);

            builder.setCategory(NotificationCompat.CATEGORY_NAVIGATION);
            builder.setContentText(styledText);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(styledText));

            // The cancel action targets this service with the close action, which `onStartCommand`
            // handles by stopping navigation and the notification. Request code 0 makes each
            // rebuild reuse the same PendingIntent.
            Intent shutdownIntent = new Intent("hr.zalritro.arthur.common.services.CLOSE_NAVIGATION");
            shutdownIntent.setComponent(new ComponentName(AppClass.instance(), NotificationService.class.getName()));
            PendingIntent pendingCloseIntent = PendingIntent.getService(AppClass.instance(), 0, shutdownIntent, App.pendingIntentFlags());
            builder.addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, getString(android.R.string.cancel), pendingCloseIntent).
                    build());

            return builder.build();
        }

        private Bitmap loadSymbolBitmap(int id)
        {
            // On a cache miss, the symbol is drawn into a new 100x100 bitmap from sheet 31, which
            // is loaded when `find` returns 0. For example, id 12 draws "symbol.svg#t_12", and
            // Locale.US keeps the digits ASCII. A failed draw caches nothing, so the next call
            // retries.
            if (bitmapCache.get(id) == null)
            {
                String symbolName = String.format(Locale.US, "symbol.svg#t_%d", id);
                Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
                long sheetId = SymbolSheets.find(31L);

                if (sheetId == 0)
                    sheetId = SymbolSheets.load(31L);

                if (!Natives.drawSvg(sheetId, bitmap, symbolName, "#ffff00"))
                    return null;

                bitmapCache.put(id, bitmap);
            }

            return bitmapCache.get(id);
        }

        @Override
        public void onSchedule(@NonNull ScheduleInfo scheduleNotification)
        {
            if (listener == null)
                return;

            // An inactive schedule puts the default notification back under the same id.
            if (!scheduleNotification.active)
            {
                Notification notification = NotificationFactory.defaultNotification();
                NotificationManagerCompat.from(NotificationService.this).notify(43, notification);
            }
        }

        @Override
        public void onGuidance(@NonNull GuidanceInfo notification)
        {
            if (listener == null)
                return;

            if (notification.symbol != -1)
            {
                // Example: symbol 5 with title "Main St" gives "5Main St". A repeat of the same
                // key is skipped, so changes to distance or HTML alone do not refresh the
                // notification.
                String key = notification.symbol + (notification.summary == null ? "" : notification.summary.title);
                if (TextUtils.equals(lastKey, key))
                    return;

                lastKey = key;
                Notification builtNotification = buildNotification(notification);
                NotificationManagerCompat.from(NotificationService.this).notify(43, builtNotification);
            }
        }

        @Override
        public void onProgress(int id, int r)
        {

        }

        @Override
        public void onStatus(int id)
        {

        }
    }
}

/*
 * Runs the app's frame loop on the main thread and switches it between foreground and background
 * work. One instance, made by create and fetched by getInstance, owns a main-looper Handler. Its
 * FrameHandler callback turns message 4 into onFrame for one FrameTarget, and messages 1 and 2
 * into background ticks. Views join through attachView or switchView and leave through detachView.
 * An empty views list means background mode, where ticks run about once a second and the service
 * may hold a foreground notification. handleStatus runs from both loops: it records native
 * initialization, sends one-time broadcasts, and drains queued requests and the deferred task.
 */
package hr.zalritro.arthur.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedList;

public class AppRunner {
    /**
     * Set only by create; getInstance returns null before the first create call.
     */
    private static AppRunner instance;
    /**
     * Static FIFO shared across instances, so requests can be queued before create; handleStatus
     * hands at most one entry per call to native code, and only after appInitialized is set.
     */
    private static LinkedList<StringPair> pendingRequests;
    private boolean gpsStarted;
    /**
     * Guards frameTask and deferredTask, which are run and cleared under it in runDeferredTask,
     * handleStatus and FrameHandler message 3.
     */
    final Object lock;
    Handler handler;
    /**
     * Result of the last prepareFrame; runBackgroundFrame resets it to false, and FrameHandler
     * message 2 reads it to decide whether to run the frame task.
     */
    boolean framePrepared;
    /**
     * Run once under lock by runDeferredTask, only while resumed, then set to null.
     */
    Runnable frameTask;
    /**
     * Run once under lock by handleStatus (any status except -2) or by FrameHandler message 3,
     * then set to null.
     */
    Runnable deferredTask;
    /**
     * Targets that currently receive frames; an empty list is what hasNoViews reports as
     * background mode.
     */
    ArrayList<FrameTarget> views;
    /**
     * True while an activity is current; set from create and setResumed, and read to gate
     * frameTask and GPS stopping.
     */
    boolean resumed;
    /**
     * Becomes true once native code reports it is initialized; request draining waits for it.
     */
    boolean appInitialized;
    final AppService service;
    private boolean splashShown;
    final LocationProvider locationProvider;
    static {
        pendingRequests = new LinkedList();
        instance = null;
    }

    private AppRunner(AppService appService) {
        this.views = new ArrayList();
        this.appInitialized = false;
        this.splashShown = false;
        this.lock = new Object();
        this.service = appService;
        this.locationProvider = new LocationProvider(this.service);
        // Bound to the main looper, so frame and tick messages run on the UI thread whichever
        // thread posts them.
        this.handler = new Handler(Looper.getMainLooper(), new FrameHandler(this));
    }

    /**
     * Called after each native step with the status from processInputs, or with 1 from
     * runBackgroundFrame. Returns -2 unchanged after arranging a relaunch, and 0 for anything
     * else; for example status 1 returns 0.
     */
    private int handleStatus(int status) {
        // The negated OR passes only when the flag is still false and Natives.initialized() is
        // true, so the version code is stored at most once per instance.
        if (!(this.appInitialized || !Natives.initialized())) {
            SharedPreferences sharedPreferences = this.service.getSharedPreferences(App.class.getName(), Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putString("hr.zalritro.dp.common.app_initialized", App.getVersionCode(this.service));
                // commit writes synchronously on this thread before the flag is set.
                edit.commit();
            }
            this.appInitialized = true;
        }
        // Same pattern: splash_finished is broadcast once, on the first call where native code
        // allows a screen change.
        if (!(this.splashShown || !Natives.allowScreenChange())) {
            this.splashShown = true;
            LocalBroadcastManager.getInstance(this.service).sendBroadcastSync(new Intent("hr.zalritro.dp.common.splash_finished"));
        }
        // Status -2 sets an RTC alarm one second ahead that starts the App activity in a new task;
        // the rest of the tick is skipped, and onFrame sees the negative result and calls
        // finishApp.
        if (status == -2) {
            AlarmManager alarmManager = (AlarmManager) this.service.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this.service, App.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getActivity(this.service, 0, intent, 0));
        } else {
            if (this.appInitialized) {
                // Takes only the head entry, and removes it only after processRequest returns, so
                // a throwing request stays queued.
                StringPair stringPair = pendingRequests.peek();
                if (stringPair != null) {
                    Natives.processRequest(stringPair.name, stringPair.value, stringPair.type);
                    pendingRequests.remove();
                }
            }
            synchronized (this.lock) {
                if (this.deferredTask != null) {
                    this.deferredTask.run();
                    this.deferredTask = null;
                }
            }
            // Every other status is reported as 0, so onFrame goes on to render.
            status = 0;
        }
        return status;
    }

    public static AppRunner getInstance() {
        return instance;
    }

    /**
     * Replaces any earlier instance; resumed starts true when an activity is already current.
     */
    public static AppRunner create(AppService appService) {
        instance = new AppRunner(appService);
        instance.resumed = AppClass.getInstance().getCurrentActivity() != null;
        return instance;
    }

    static void setResumed(boolean resumed) {
        if (instance != null) {
            instance.resumed = resumed;
        }
    }

    public static void enqueueRequest(StringPair stringPair) {
        pendingRequests.add(stringPair);
    }

    /**
     * One foreground tick for a target, run by message 4. Ticks aim at a 16 ms period by
     * subtracting the tick's own time from the next delay: a 10 ms tick schedules the next in 6
     * ms, and a 20 ms tick gives -4, which is sent at once.
     */
    static void onFrame(AppRunner appRunner, FrameTarget frameTarget) {
        // A queued frame for a detached target is logged and dropped without rescheduling, which
        // ends that target's loop.
        if (!appRunner.views.contains(frameTarget)) {
            Logger.logError(appRunner, "onFrame() when in background!");
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            if (!frameTarget.isReady()) {
                // Not ready: no native work this time, only a poll again in 16 ms.
                appRunner.scheduleFrame(frameTarget, 16);
            } else {
                appRunner.locationProvider.checkForGps();
                int status = Natives.processInputs();
                // -1 finishes the app. 3 only broadcasts app_finished and does not reschedule, so
                // frames stop. Any other status goes through handleStatus.
                if (status == -1) {
                    appRunner.finishApp();
                } else if (status == 3) {
                    LocalBroadcastManager.getInstance(appRunner.service).sendBroadcastSync(new Intent("hr.zalritro.dp.common.app_finished"));
                } else if (appRunner.handleStatus(status) < 0) {
                    appRunner.finishApp();
                } else {
                    frameTarget.renderFrame();
                    appRunner.scheduleFrame(frameTarget, 16 - (System.currentTimeMillis() - currentTimeMillis));
                }
            }
        }
    }

    private void scheduleFrame(FrameTarget frameTarget, long delay) {
        // Dropping any pending message 4 for the same target first keeps at most one queued frame
        // per target.
        this.handler.removeMessages(4, frameTarget);
        Message message = this.handler.obtainMessage(4, frameTarget);
        if (delay > 0) {
            this.handler.sendMessageDelayed(message, delay);
        } else {
            this.handler.sendMessage(message);
        }
    }

    final void finishApp() {
        // The broadcast is synchronous, so receivers have run before the service shuts down.
        LocalBroadcastManager.getInstance(this.service).sendBroadcastSync(new Intent("hr.zalritro.dp.common.app_finished"));
        this.service.shutdown();
    }

    /**
     * Called from paintFrame, from prepareFrame when nothing was prepared, and from FrameHandler
     * message 2; while not resumed, frameTask is kept for a later call.
     */
    final void runDeferredTask() {
        synchronized (this.lock) {
            if (this.resumed && this.frameTask != null) {
                this.frameTask.run();
                this.frameTask = null;
            }
        }
    }

    public final void paintFrame(long windowHandle, Object target) {
        // The pending frame task runs on the painting thread before native painting starts.
        runDeferredTask();
        Natives.paintFrame(windowHandle, target);
    }

    /**
     * Enters foreground mode: drops the target's pending frame and all background ticks (messages
     * 1 and 2), removes the foreground notification, starts GPS, takes native code out of
     * background and posts an immediate frame.
     */
    public final void attachView(FrameTarget frameTarget) {
        assert !this.views.contains(frameTarget);
        if (!this.views.contains(frameTarget)) {
            this.views.add(frameTarget);
        }
        this.handler.removeMessages(4, frameTarget);
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        this.service.stopForeground(true);
        this.gpsStarted = true;
        this.locationProvider.startGps();
        Natives.background(false);
        scheduleFrame(frameTarget, 0);
    }

    /**
     * When native code prepares nothing, callers skip painting, so the frame task runs here
     * instead of in paintFrame.
     */
    public final boolean prepareFrame(long windowHandle) {
        this.framePrepared = Natives.prepareFrame(windowHandle);
        if (!this.framePrepared) {
            runDeferredTask();
        }
        return this.framePrepared;
    }

    /**
     * Removes the target and its pending frame, then lets native code's answer to entering
     * background pick the next step.
     */
    public final void detachView(FrameTarget frameTarget) {
        assert this.views.contains(frameTarget);
        if (this.views.contains(frameTarget)) {
            this.views.remove(frameTarget);
        }
        this.handler.removeMessages(4, frameTarget);
        // -1 finishes and returns before any notification. 1 stops GPS only if no activity is
        // resumed, and always starts background ticks. Other values start ticks only once no view
        // is left.
        switch (Natives.background(true)) {
            case -1:
                finishApp();
                return;
            case 1:
                if (!this.resumed) {
                    this.locationProvider.stopGps();
                    this.gpsStarted = false;
                }
                this.handler.sendEmptyMessage(1);
                break;
            default:
                if (hasNoViews()) {
                    this.handler.sendEmptyMessage(1);
                    break;
                }
                break;
        }
        // Only these two view types move the service to the foreground with a notification whose
        // tap brings the existing App activity to the top instead of stacking a new one.
        if (frameTarget instanceof NativeSurfaceView || frameTarget instanceof BitmapSurfaceView) {
            Intent intent = new Intent(this.service, App.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setComponent(new ComponentName(this.service, App.class));
            PendingIntent pendingIntent = PendingIntent.getActivity(this.service.getApplicationContext(), 0, intent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this.service)
                    .setContentTitle(this.service.getText(StringRes.notificationTitle))
                    .setContentText(this.service.getText(StringRes.notificationText))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false);
            AppService.setNotificationIcon(this.service, builder);
            // attachView removes this notification again with stopForeground(true).
            this.service.startForeground(43, builder.build());
        }
    }

    /**
     * One background tick. Returns true while native backgroundFrame is non-negative or an
     * activity is resumed. On false it clears gpsStarted, and FrameHandler then stops GPS.
     */
    public final boolean runBackgroundFrame() {
        if (this.gpsStarted) {
            this.locationProvider.checkForGps();
        }
        // Clearing this lets FrameHandler message 2 run the frame task after the tick.
        this.framePrepared = false;
        // Status 1 takes handleStatus's normal branch, so each tick can drain one queued request
        // and the deferred task.
        handleStatus(1);
        if (Natives.backgroundFrame() >= 0 || this.resumed) {
            return true;
        }
        this.gpsStarted = false;
        return false;
    }

    /**
     * Used when a view attaches while another is already attached. It cycles native background on
     * and off and adds the view to the list if it is not there yet, so its frames run.
     */
    public final void switchView(FrameTarget frameTarget) {
        // A -1 from entering background ends the app before the view is added.
        if (Natives.background(true) == -1) {
            finishApp();
            return;
        }
        if (!this.views.contains(frameTarget)) {
            this.views.add(frameTarget);
        }
        this.handler.removeMessages(4, frameTarget);
        this.handler.removeMessages(1);
        this.handler.removeMessages(2);
        // gpsStarted is set but startGps is not called, unlike attachView, and the notification is
        // left as it is.
        this.gpsStarted = true;
        Natives.background(false);
        scheduleFrame(frameTarget, 0);
    }

    public final boolean hasNoViews() {
        return this.views.size() == 0;
    }
}

/*
 * Main-looper dispatcher for AppRunner's messages; it reads and writes the runner's package fields
 * directly. what 4 runs onFrame for the target in obj. 1 is the repeating background tick while no
 * view is attached. 2 is one background tick followed by the frame task. 3 resumes GPS or starts
 * ticking, then runs the deferred task.
 */
package hr.zalritro.arthur.common;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

final class FrameHandler implements Handler.Callback {
    final AppRunner runner;

    FrameHandler(AppRunner appRunner) {
        this.runner = appRunner;
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (message.what) {
            case 1:
                // Removes its own duplicates and reposts only while no view is attached, so
                // attachView's removal and this check end the loop. The period is 1000 ms minus
                // the tick time: a 150 ms tick schedules the next one in 850 ms.
                long uptimeMillis = SystemClock.uptimeMillis();
                this.runner.handler.removeMessages(1);
                if (this.runner.hasNoViews()) {
                    // A false result stops GPS, but ticking goes on.
                    if (!this.runner.runBackgroundFrame()) {
                        this.runner.locationProvider.stopGps();
                    }
                    uptimeMillis = 1000 - (SystemClock.uptimeMillis() - uptimeMillis);
                    if (uptimeMillis > 0) {
                        this.runner.handler.sendEmptyMessageDelayed(1, uptimeMillis);
                    } else {
                        this.runner.handler.sendEmptyMessage(1);
                    }
                }
                return true;
            case 2:
                if (!this.runner.runBackgroundFrame()) {
                    this.runner.locationProvider.stopGps();
                } else if (!this.runner.framePrepared) {
                    this.runner.runDeferredTask();
                }
                return true;
            case 3:
                // Locked because deferredTask is shared with handleStatus.
                synchronized (this.runner.lock) {
                    Logger.logDebug("BG_SECOND_SCREEN_CMD");
                    if (this.runner.resumed) {
                        this.runner.locationProvider.startGps();
                    } else {
                        this.runner.handler.sendEmptyMessage(1);
                    }
                    if (this.runner.deferredTask != null) {
                        this.runner.deferredTask.run();
                        this.runner.deferredTask = null;
                    }
                }
                return true;
            case 4:
                AppRunner.onFrame(this.runner, (FrameTarget) message.obj);
                return true;
            // Unknown codes return false, so Handler falls back to its own handleMessage.
            default:
                return false;
        }
    }
}

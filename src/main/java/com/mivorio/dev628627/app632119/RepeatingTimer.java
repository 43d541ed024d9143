/*
 * Runs a task repeatedly on a Handler of the thread that created the timer, every intervalMs
 * milliseconds, starting one interval after start(). The scheduled flag keeps start() from posting
 * twice, and stop() removes the pending post so the timer can be started again.
 */
package com.mivorio.dev628627.app632119;

import android.os.Handler;

public final class RepeatingTimer {
    Runnable task;
    Runnable repeatTask;
    Handler handler;
    int intervalMs = 500;
    private boolean scheduled;

    public RepeatingTimer(Runnable task) {
        if (task != null) {
            this.task = task;
            this.repeatTask = new RepeatingTimerTask(this);
        }
        this.handler = new Handler();
    }

    public final void start() {
        if (!this.scheduled) {
            this.handler.postDelayed(this.repeatTask, this.intervalMs);
            this.scheduled = true;
        }
    }

    public final void stop() {
        this.handler.removeCallbacks(this.repeatTask);
        this.scheduled = false;
    }
}

/*
 * Runs the owner's task and then posts itself again, so each run comes one interval after the
 * previous run ends. It keeps looping until the owner removes it from the handler.
 */
package com.mivorio.dev628627.app632119;

final class RepeatingTimerTask implements Runnable {
    final RepeatingTimer owner;

    RepeatingTimerTask(RepeatingTimer timer) {
        this.owner = timer;
    }

    @Override
    public final void run() {
        if (this.owner.task != null) {
            this.owner.task.run();
            this.owner.handler.postDelayed(this.owner.repeatTask, this.owner.intervalMs);
        }
    }
}

/*
 * Wraps an activity launch as a Runnable; each call to run starts the stored intent from the
 * stored activity, so running it twice launches twice.
 */
package com.mivorio.dev628627.app632119;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity intent when run.
 */
final class IntentRunnable implements Runnable {
    private final Activity activity;
    private final Intent intent;

    IntentRunnable(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}

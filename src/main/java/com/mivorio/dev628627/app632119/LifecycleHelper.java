package com.mivorio.dev628627.app632119;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK's lifecycle glue (banners in the content layout, interstitials before a
 * screen opens). No ad service is part of this build: the hooks do nothing, and launch runs its
 * action at once, as the SDK does when it has no interstitial to show.
 */
final class LifecycleHelper {
    private LifecycleHelper() {
    }

    static void onCreate(Activity activity, LinearLayout content) {
    }

    static void onCreate(Activity activity) {
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }

    static void onRestart() {
    }

    static void prepare() {
    }

    static void launch(Activity activity, Runnable action) {
        action.run();
    }
}

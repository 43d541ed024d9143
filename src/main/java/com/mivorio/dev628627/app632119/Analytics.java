package com.mivorio.dev628627.app632119;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the analytics SDK. No analytics service is part of this build: nothing is sent,
 * analytics counts as disabled and no notice is shown.
 */
final class Analytics {
    private Analytics() {
    }

    static void init(Context context) {
    }

    static void startSession(Activity activity, String screen) {
    }

    static void endSession(Activity activity) {
    }

    static void trackEvent(String category, String action, String label) {
    }

    static void logEvent(String category, String action, String label) {
    }

    static void logEvent(String category, String action) {
    }

    static void track(String name) {
    }

    static boolean isEnabled() {
        return false;
    }

    static boolean shouldShowNotice(Context context) {
        return false;
    }
}

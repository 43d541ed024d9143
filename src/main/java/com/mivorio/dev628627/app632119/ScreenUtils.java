package com.mivorio.dev628627.app632119;

import android.app.Activity;

/**
 * Stand-in for the ad SDK's screen check; with no ad service in this build no screen shows a
 * banner.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean canShowBanner(Activity activity) {
        return false;
    }
}

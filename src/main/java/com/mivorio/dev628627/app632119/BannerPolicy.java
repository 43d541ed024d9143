package com.mivorio.dev628627.app632119;

import android.app.Activity;

/**
 * Stand-in for the ad SDK's banner policy; with no ad service in this build banners are never
 * slid away.
 */
final class BannerPolicy {
    private BannerPolicy() {
    }

    static boolean shouldAutoHide(Activity activity) {
        return false;
    }
}

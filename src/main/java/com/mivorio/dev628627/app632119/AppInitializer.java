package com.mivorio.dev628627.app632119;

import android.app.Activity;

/**
 * Stand-in for the ad and analytics SDKs' start-up hook, run once a screen's layout is set. No
 * such service is part of this build, so it does nothing.
 */
final class AppInitializer {
    private AppInitializer() {
    }

    static void init(Activity activity) {
    }
}

package com.mivorio.dev628627.app632119;

import android.app.Activity;
import android.view.View;

/**
 * Chooses the ad network that fills a banner slot after the current one failed.
 */
interface AdContainer {
    void reset();

    void loadNextFallback(Activity activity, View parent);
}

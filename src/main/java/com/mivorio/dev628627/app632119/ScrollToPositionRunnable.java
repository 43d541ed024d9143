/*
 * Runnable that scrolls the given ScrollView to x 0 and Podcast23704's saved trackInfoScrollY,
 * reading the offset when it runs rather than when built.
 */
package com.mivorio.dev628627.app632119;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    private final Podcast23704 podcast;
    
    private final ScrollView view;
    
    ScrollToPositionRunnable(Podcast23704 podcast,
            ScrollView view) {

        this.podcast = podcast;
        this.view = view;
    }

    @Override
    public final void run() {
        view.scrollTo(0, podcast.trackInfoScrollY);
    }
}

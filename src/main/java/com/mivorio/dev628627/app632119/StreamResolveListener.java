package com.mivorio.dev628627.app632119;

/**
 * Receives what a live stream says of itself: the title now playing and the station's name,
 * either of which may be null.
 */
interface StreamResolveListener {
    void onStreamResolved(String title, String fallbackTitle);
}

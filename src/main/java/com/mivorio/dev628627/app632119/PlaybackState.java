/*
 * Four player states: stopped, preparing, playing and paused.
 */
package com.mivorio.dev628627.app632119;

enum PlaybackState {
    Stopped,
    Preparing,
    Playing,
    Paused
}

package com.mivorio.dev628627.app632119;

/**
 * Why a playlist moves on: a user's next, or the end of the playing track, which follows the
 * repeat mode.
 */
enum AdvanceReason {
    MANUAL,
    TRACK_ENDED
}

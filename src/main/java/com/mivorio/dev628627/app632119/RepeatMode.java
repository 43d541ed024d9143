package com.mivorio.dev628627.app632119;

/**
 * What follows the end of a track: nothing past the last one, the same track, or the first
 * track after the last.
 */
enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}

package com.mivorio.dev628627.app632119;

/**
 * The order in which a playlist's tracks follow each other.
 */
enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
}

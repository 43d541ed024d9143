package com.mivorio.dev628627.app632119;

/**
 * A command a player may not support in every state: seeking needs a prepared track of known
 * length, which a live stream is not.
 */
enum PlayerCommand {
    SEEK_TO
}

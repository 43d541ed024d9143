package com.mivorio.dev628627.app632119;

/**
 * How a remote episode that is not downloaded yet is played: streamed, or downloaded first.
 */
enum PlayMode {
    STREAM,
    DOWNLOAD
}

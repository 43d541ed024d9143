package com.mivorio.dev628627.app632119;

/**
 * Where a banner sits, and so which way it slides out of sight.
 */
enum AdRequest {
    UP,
    DOWN
}

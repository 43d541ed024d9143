package com.mivorio.dev628627.app632119;

/**
 * When a playlist's feed entries are expanded: only when asked (refresh or no saved playlist).
 */
enum ExpandMode {
    MANUAL
}

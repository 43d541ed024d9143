package com.mivorio.dev628627.app632119;

/**
 * Told whether a FileDeleteTask removed its file.
 */
interface FileDeleteListener {
    void onResult(boolean success);
}

/*
 * Checks the external storage state: writable needs it mounted, readable also accepts mounted
 * read-only, and available is the same check as writable.
 */
package com.mivorio.dev628627.app632119;

import android.os.Environment;

/**
 * Whether external storage, where downloads and ringtones go, can be used.
 */
final class StorageUtils {
    private StorageUtils() {
    }

    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static boolean isWritable() {
        return isExternalStorageAvailable();
    }
}

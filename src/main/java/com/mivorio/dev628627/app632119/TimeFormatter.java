package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times and download sizes for the screens.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    static String formatMillis(long millis) {
        return formatSeconds((int) (millis / 1000));
    }

    static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * A ProgressBar takes int values, so byte counts are scaled to kilobytes.
     */
    static int toProgressUnits(long bytes) {
        return (int) (bytes / 1024);
    }

    static String formatProgress(Context context, long done, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    static String formatBytes(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }
}

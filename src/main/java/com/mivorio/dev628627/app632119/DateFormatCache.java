/*
 * Hands out SimpleDateFormat instances cached per thread, so each thread reuses its own formatter
 * instead of sharing one that is not thread-safe. The map for each thread sits behind a soft
 * reference, so the garbage collector may drop it under memory pressure, and it is then created
 * again empty.
 */
package com.mivorio.dev628627.app632119;

import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class DateFormatCache {
    private static final ThreadLocal formatCache = new SoftMapThreadLocal();

    public static SimpleDateFormat getFormat(String pattern, boolean useDefaultLocale) {
        SoftReference tlsRef = (SoftReference) formatCache.get();
        Map formats = (Map) tlsRef.get();
        // The soft reference was cleared, so a fresh map replaces it for this thread.
        if (formats == null) {
            formats = new HashMap();
            formatCache.set(new SoftReference(formats));
        }
        // Keyed by locale choice and pattern, so each locale gets its own format.
        String key = (useDefaultLocale ? "D" : "U") + pattern;
        // For example, pattern yyyy-MM-dd with the default locale is stored under Dyyyy-MM-dd, and
        // with Locale.US under Uyyyy-MM-dd.
        SimpleDateFormat format = (SimpleDateFormat) formats.get(key);
        if (format == null) {
            if (useDefaultLocale) {
                format = new SimpleDateFormat(pattern, Locale.getDefault());
            } else {
                format = new SimpleDateFormat(pattern, Locale.US);
            }
            // Every cached format uses UTC whatever its locale. Callers on this thread share the
            // instance, so changing its settings affects later callers.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            formats.put(key, format);
        }
        return format;
    }

}

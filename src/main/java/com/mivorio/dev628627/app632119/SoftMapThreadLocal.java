/*
 * Gives each thread its own empty HashMap wrapped in a soft reference, the starting value
 * DateFormatCache reads.
 */
package com.mivorio.dev628627.app632119;

import java.lang.ref.SoftReference;
import java.util.HashMap;

final class SoftMapThreadLocal extends ThreadLocal {

    @Override
    protected final Object initialValue() {
        return new SoftReference(new HashMap());
    }
}

package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds the state used to load icons in the background without blocking the UI.
 */
public final class IconCache {
    /**
     * Releases the handle to the icon TypedArray.
     */
    public final void recycle() {
        // Skips the case where no array was obtained and the case where the weak reference was
        // already cleared.
        if (null != arrayRef) {
            final TypedArray icons = (TypedArray) arrayRef.get();
            if (null != icons) {
                icons.recycle();
            }
            arrayRef = null;
            iconArray = null;
        }
    }

    /**
     * Reloads the array of icons and releases the old one.
     *
     * @param resources the resources from which the icons are loaded
     */
    public final void reload(final Resources resources) {
        // The old array is recycled before a new one is obtained. With null resources only the
        // recycle happens.
        recycle();
        if (null != resources) {
            iconArray = resources.obtainTypedArray(iconArrayRes);
            arrayRef = new WeakReference<TypedArray>(iconArray);
        }
    }

    final Handler handler;
    final IconLoader loader;
    final IconStore iconStore;
    /**
     * Queue of IconRequest objects, taken from the front by IconLoader.
     */
    final ArrayList pending;
    WeakReference contextRef = null;
    WeakReference arrayRef = null;
    private TypedArray iconArray = null;
    private int iconArrayRes = 0;
    Thread loaderThread;

    IconCache(IconStore store, Context context) {
        handler = new Handler();
        loader = new IconLoader(this, (byte) 0);
        // The loader thread is created here and is not started in this constructor.
        loaderThread = new Thread(loader);
        iconStore = store;
        pending = new ArrayList();

        iconArrayRes = R.array.activity_000_icons;
        // The context is held weakly so this cache does not keep it alive.
        contextRef = new WeakReference<Context>(context);
        final Resources resources = context.getResources();
        if (null != resources) {
            iconArray = resources.obtainTypedArray(R.array.activity_000_icons);
            arrayRef = new WeakReference<TypedArray>(iconArray);
        }
    }
}

/*
 * Stores icons as bitmaps in a Picasso LruCache keyed by the decimal text of the icon id, and
 * wraps them back into BitmapDrawables when read. Drawables that are not bitmaps are drawn onto a
 * new bitmap before being stored.
 */
package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

/**
 * An {@link IconStore} implementation that uses a Least Recently Used caching strategy.
 */
public final class LruIconStore implements IconStore {
    /**
     * Keys are Integer.toString(iconId); for example, icon 42 is stored under "42".
     */
    private final LruCache cache;
    /**
     * Context held weakly; getIcon needs it for resources and returns null once it is collected.
     */
    private WeakReference contextRef = null;

    public LruIconStore(final Context context) {
        cache = new LruCache(context);
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    public final boolean hasIcon(int iconId) {
        final Bitmap iconBitmap = cache.get(Integer.toString(iconId));
        return null != iconBitmap;
    }

    /**
     * Each call builds a new BitmapDrawable around the cached bitmap, so callers get separate
     * drawables that share one bitmap.
     */
    @Override
    public final Drawable getIcon(int iconId) {
        Drawable iconDrawable = null;
        final Bitmap iconBitmap = cache.get(Integer.toString(iconId));
        Resources resources = null;
        if (null != contextRef) {
            final Context context = (Context) contextRef.get();
            if (null != context) {
                resources = context.getResources();
            }
        }

        if (null != iconBitmap && null != resources) {
            iconDrawable = new BitmapDrawable(resources, iconBitmap);
        }
        return iconDrawable;
    }

    @Override
    public final void putIcon(int iconId,
                              Drawable icon) {
        Bitmap iconBitmap = null;
        // A BitmapDrawable's own bitmap is stored as it is, without copying.
        if (icon instanceof BitmapDrawable) {
            iconBitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            // Other drawables are drawn at their intrinsic size; a missing size such as -1 is
            // raised to 1, so one with no intrinsic size becomes a 1x1 bitmap.
            int width = icon.getIntrinsicWidth();
            if (width <= 0) {
                width = 1;
            }
            int height = icon.getIntrinsicHeight();
            if (height <= 0) {
                height = 1;
            }
            iconBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(iconBitmap);
            // Bounds are set to the full canvas so the drawable fills the new bitmap.
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        if (null != iconBitmap) {
            cache.set(Integer.toString(iconId), iconBitmap);
        }
    }
}

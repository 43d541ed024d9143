package com.mivorio.dev628627.app632119;

import android.graphics.drawable.Drawable;

/**
 * A callback invoked when a drawable is loaded.
 */
public interface DrawableCallback {

    /**
     * Called when the drawable is loaded.
     *
     * @param drawable the drawable that was loaded
     */
    public void onDrawableLoaded(final Drawable drawable);
}

package com.mivorio.dev628627.app632119;

import android.graphics.drawable.Drawable;

/**
 * An interface describing an object that stores and retrieves {@link android.graphics.drawable.Drawable}
 * implementations.
 */
public interface IconStore {

    /**
     * Checks if an icon with the given identifier is held.
     *
     * @param iconId the unique identifier for the Icon. This is the offset
     *               in the TypedArray at which the Drawable resides.
     * @return <code>true</code> if the icon is held; <code>false</code> otherwise
     */
    boolean hasIcon(final int iconId);

    /**
     * Retrieves the {@link android.graphics.drawable.Drawable} with the given identifier.
     *
     * @param iconId the unique identifier for the Icon. This is the offset
     *               in the TypedArray at which the Drawable resides.
     * @return the Drawable implementation, or <code>null</code> if the Drawable cannot
     *         be found.
     */
    Drawable getIcon(final int iconId);

    /**
     * Adds an icon to the store under the given identifier.
     *
     * @param iconId the unique identifier for the Icon. This is the offset
     *               in the TypedArray at which the Drawable resides.
     * @param icon   the Drawable implementation to be assigned to the given identifier
     */
    void putIcon(final int iconId, final Drawable icon);
}

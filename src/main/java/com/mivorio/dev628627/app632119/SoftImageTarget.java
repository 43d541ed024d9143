package com.mivorio.dev628627.app632119;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * A drawable target that holds a soft reference to the image view that is being targeted in
 * order to avoid a memory leak resulting from a delayed load callback.
 */
public final class SoftImageTarget implements DrawableCallback {
    private final SoftReference viewRef;
    /**
     * The tag the view must still carry when the drawable arrives.
     */
    private final int expectedTag;

    public SoftImageTarget(final ImageView view,
                           final int uniqueTag) {
        viewRef = new SoftReference<ImageView>(view);
        expectedTag = uniqueTag;
    }

    @Override
    public final void onDrawableLoaded(final Drawable drawable) {
        final ImageView imageView = (ImageView) viewRef.get();
        if (null != imageView) {
            final Object tag = imageView.getTag();
            // A view reused for another request carries a different tag, so a late drawable is
            // dropped instead of being shown in the wrong view.
            if (null != tag && tag instanceof Integer &&
                    ((Integer) tag).intValue() == expectedTag) {
                // Clearing the tag makes any further delivery for this tag be ignored.
                imageView.setTag(null);
                imageView.setImageDrawable(drawable);
            }
        }
    }
}

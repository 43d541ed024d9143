/*
 * Posted to the icon cache's handler to deliver an icon already held in the store to the request's
 * callback.
 */
package com.mivorio.dev628627.app632119;

import android.graphics.drawable.Drawable;

final class CachedIconDelivery implements Runnable {
    final IconLoader loader;
    final IconRequest request;

    CachedIconDelivery(IconLoader loader, IconRequest request) {
        this.loader = loader;
        this.request = request;
    }
    @Override
    public final void run() {
        // A request without a callback needs nothing delivered.
        if (null != request.callback) {
            // The icon is read from the store again when this runs, not when it was queued.
            final Drawable cachedDrawable =
                    loader.owner.iconStore.getIcon(request.iconId);
            // If the store returns null at this point, the callback is not called.
            if (null != cachedDrawable) {
                request.callback.onDrawableLoaded(cachedDrawable);
            }
        }
    }
}

/*
 * Posted to the icon cache's handler to pass a freshly loaded drawable to the request's callback
 * on the handler's thread.
 */
package com.mivorio.dev628627.app632119;

import android.graphics.drawable.Drawable;

final class IconDeliveryTask implements Runnable {
    final IconLoader loader;
    final IconRequest request;
    final Drawable icon;

    IconDeliveryTask(IconLoader loader, IconRequest request, Drawable srcIcon) {
        this.loader = loader;
        this.request = request;
        icon = srcIcon;
    }
    @Override
    public final void run() {
        // Requests without a callback are dropped here.
        if (null != request.callback) {
            request.callback.onDrawableLoaded(icon);
        }
    }
}

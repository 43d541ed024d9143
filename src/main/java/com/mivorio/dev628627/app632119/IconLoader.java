/*
 * Drains the owner's pending icon requests on the thread that runs it. Each request is served
 * either from the owner's IconStore through a posted CachedIconDelivery, or by reading the
 * drawable from the owner's TypedArray at the requested offset, storing it, and posting an
 * IconDeliveryTask. Both kinds of delivery go through the owner's handler, so callbacks run on the
 * handler's thread, not on the loading thread.
 */
package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconLoader implements Runnable {
    final IconCache owner;

    private IconLoader(IconCache owner) {
        this.owner = owner;
    }

    IconLoader(IconCache owner, byte unused) {
        this(owner);
    }

    @Override
    public final void run() {
        // Holding this loader's lock keeps two threads running the same loader from draining the
        // queue at the same time.
        synchronized (this) {
            IconRequest request = null;
            while (owner.pending.size() > 0) {
                // Requests are taken from the front of the list, so they are served in the order
                // they were added.
                request = (IconRequest) owner.pending.remove(0);
                if (request != null) {
                    // Both checks are needed: the store may hold the icon while getIcon still
                    // returns null.
                    if (owner.iconStore.hasIcon(request.iconId) && owner.iconStore.getIcon(request.iconId) != null) {
                        owner.handler.post(new CachedIconDelivery(this, request));
                    } else {
                        Context context = null;
                        if (null != owner.contextRef) {
                            context = (Context) owner.contextRef.get();
                        }

                        TypedArray icons = null;
                        if (null != owner.arrayRef) {
                            icons = (TypedArray) owner.arrayRef.get();
                        }

                        // A cleared weak array reference is restored by reloading the TypedArray
                        // from the context's resources, when the context is still alive.
                        if (null == icons && null != context) {
                            owner.reload(context.getResources());
                            if (null != owner.arrayRef) {
                                icons = (TypedArray) owner.arrayRef.get();
                            }
                        }

                        // For example, with an array of 3 icons, offset 5 fails the length check
                        // and the request is dropped without a callback.
                        if (null != context && null != icons && null != request) {
                            // Icon offsets are accepted only below 0xFFFFFF.
                            if (request.iconId >= 0 &&
                                    request.iconId < 16777215 &&
                                    request.iconId < icons.length()) {
                                try {
                                    Drawable iconDrawable = icons.getDrawable(request.iconId);
                                    if (null != iconDrawable) {
                                        owner.iconStore.putIcon(request.iconId, iconDrawable);
                                        owner.handler.post(new IconDeliveryTask(this, request,
                                                iconDrawable));
                                    }
                                } catch (Resources.NotFoundException e) {
                                    // Do nothing.
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

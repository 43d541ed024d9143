/*
 * Starts an animation on a view when run, holding the view weakly so a queued start does not keep
 * it alive.
 */
package com.mivorio.dev628627.app632119;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    /**
     * Weak reference, so the view can be collected before run() executes; run() then does nothing.
     */
    private final WeakReference viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = (View) viewRef.get();
        // The start is skipped when the view was collected, no animation was given, or the view is
        // GONE.
        if (null != view && null != animation && View.GONE != view.getVisibility()) {
            view.startAnimation(animation);
        }
    }
}

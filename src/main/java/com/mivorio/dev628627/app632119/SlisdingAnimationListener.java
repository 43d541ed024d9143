/*
 * Makes the sliding panel VISIBLE as soon as its animation starts, so the panel is drawn through
 * the whole animation; end and repeat do nothing.
 */
package com.mivorio.dev628627.app632119;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows the sliding panel when its animation starts.
 */
final class SlisdingAnimationListener implements Animation.AnimationListener {
    private final SlidingPanel panel;

    SlisdingAnimationListener(SlidingPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        panel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

/*
 * Sets its view to GONE when the animation ends, so a banner that slid away stops taking layout
 * space; start and repeat do nothing.
 */
package com.mivorio.dev628627.app632119;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a banner once it has slid out of sight.
 */
final class SlideAnimationListener implements Animation.AnimationListener {
    private final View view;

    SlideAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}

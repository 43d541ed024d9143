package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;        // Duration of wipe in milliseconds.
    private boolean open = false;      // Current state of this view (open or closed)
    private Animation animation = null;      // Animation to be applied to view.
    // Listener for the animation.
    Animation.AnimationListener animationListener = new SlisdingAnimationListener(this);

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get duration in milliseconds for wipe.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // Index 0 of the SlidingPanel styleable. The value falls back to 300 ms when the attribute
        // is absent.
        duration = a.getInt(0, 300);
        // The TypedArray is recycled once the value is read, since it must not be used afterwards.
        a.recycle();
        
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
        String message = "SlidingPanel construct isOpen: " + open;
    }
}

package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that always reports itself as focused so that its marquee
 * animation keeps running.
 */
public class ScrollingTextView extends TextView {
	
	/**
	 * Creates a new scrolling text view.
	 * 
	 * @param context
	 *            The context to use.
	 */
	public ScrollingTextView(Context context) {
		super(context);
	}

	/**
	 * Creates a new scrolling text view.
	 * 
	 * @param context
	 *            The context to use.
	 * @param attrs
	 *            The attributes to use.
	 */
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates a new scrolling text view.
	 * 
	 * @param context
	 *            The context to use.
	 * @param attrs
	 *            The attributes to use.
	 * @param defStyle
	 *            The default style.
	 */
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
   

    /**
     * @return Always true.
     */
    @Override
    public boolean isFocused() {
		// A marquee in TextView scrolls only while the view is focused. Always reporting focus
		// keeps it scrolling without real focus.
		return true;
	}

    /**
     * @see TextView#onFocusChanged(boolean, int, Rect)
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Focus-loss events are dropped so the marquee is not stopped; focus gains are still
		// passed on.
		if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

    /**
     * @see TextView#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
		// Losing window focus is ignored for the same reason.
		if (focused) super.onWindowFocusChanged(focused);
	}
}

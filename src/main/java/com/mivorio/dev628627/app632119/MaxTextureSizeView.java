package com.mivorio.dev628627.app632119;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Measures the largest bitmap the canvas takes on its first draw, stores it in ImageLoader and
 * then hides itself.
 */
final class MaxTextureSizeView extends View {
    MaxTextureSizeView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ImageLoader.maxTextureWidth = canvas.getMaximumBitmapWidth();
        ImageLoader.maxTextureHeight = canvas.getMaximumBitmapHeight();
        setVisibility(View.GONE);
    }
}

package com.mivorio.dev628627.app632119;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads a screen's background image, scaled down by powers of two until it fits the largest
 * texture the canvas takes.
 */
final class ImageLoader {
    /**
     * The canvas limits, measured by MaxTextureSizeView; 0 while unknown, when no limit applies.
     */
    static int maxTextureWidth = 0;
    static int maxTextureHeight = 0;

    private ImageLoader() {
    }

    static void loadImage(ImageView view, Resources resources, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, drawableId, options);
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId, options);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    static int sampleSize(int width, int height) {
        int sample = 1;
        while ((maxTextureWidth > 0 && width / sample > maxTextureWidth)
                || (maxTextureHeight > 0 && height / sample > maxTextureHeight)) {
            sample *= 2;
        }
        return sample;
    }
}

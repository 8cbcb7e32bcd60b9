/*
 * Wraps a bitmap with its pixel width and height, read once at construction; drawing and layout
 * code use these as the sprite's logical size.
 */
package jp.co.cymevan.engine.core;

import android.graphics.Bitmap;

public final class Sprite {
    public final int width;
    public final int height;
    public final Bitmap bitmap;

    public Sprite(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }
}

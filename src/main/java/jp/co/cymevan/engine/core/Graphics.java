/*
 * Maps a fixed 640 x 960 logical screen onto the view's canvas with one uniform scale and centring
 * offsets, then draws sprites, text and rectangles in logical units using anchor flags. resize
 * must run before any drawing. begin saves and transforms the canvas, and end undoes any clip and
 * restores it, so every draw call belongs between the two. Three Paints hold the shape, text and
 * bitmap settings, and tint, alpha and font changes last across frames until they are reset.
 */
package jp.co.cymevan.engine.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws on an android.graphics.Canvas in a fixed logical screen of 640 x 960, scaled to fit the
 * view and centred in it. Anchors: 1 horizontal centre, 2 vertical centre, 4 right, 8 bottom;
 * 0 is the top left.
 */
public final class Graphics {
    public final int width = 640;
    public final int height = 960;
    /** Logical units between the view's left edge and x 0. */
    public int margin;
    /**
     * Logical units between the view's top edge and y 0, the vertical counterpart of margin.
     */
    private int top;
    /**
     * View pixels per logical unit; stays 1 until the first resize.
     */
    private float scale = 1;
    private Canvas canvas;
    /**
     * Records whether setClip pushed a save that resetClip must pop, which keeps saves and
     * restores balanced.
     */
    private boolean clipped;
    private final Paint shapes = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmaps = new Paint(Paint.FILTER_BITMAP_FLAG);

    public Graphics() {
        resetFont();
    }

    void resize(int viewWidth, int viewHeight) {
        // Takes the smaller ratio so the whole logical screen fits. For a 1080 x 1920 view the
        // ratios are 1.6875 and 2, so the scale is 1.6875.
        scale = Math.min(viewWidth / (float) width, viewHeight / (float) height);
        margin = Math.round((viewWidth / scale - width) / 2);
        // The leftover space is split evenly on both sides, in logical units. In the 1080 x 1920
        // example, 1080 / 1.6875 = 640 gives margin 0, and (1920 / 1.6875 - 960) / 2 = 88.9 rounds
        // to a top of 89.
        top = Math.round((viewHeight / scale - height) / 2);
    }

    void begin(Canvas canvas) {
        this.canvas = canvas;
        // This save is balanced by the restore in end. The scale is applied first, so the
        // translate is in logical units.
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(margin, top);
    }

    void end() {
        // A clip still set must be popped first. Otherwise the restore would undo only the clip's
        // save and leave the transform on the canvas.
        resetClip();
        canvas.restore();
    }

    int toX(float px) {
        // Inverts begin's transform by dividing by the scale and then removing the centring
        // offset. A touch in the left band gives a negative x.
        return (int) (px / scale) - margin;
    }

    int toY(float py) {
        return (int) (py / scale) - top;
    }

    public int centerX(int w) {
        return (width - w) / 2;
    }

    public int centerY(int h) {
        return (height - h) / 2;
    }

    /** The lowest logical y that the view shows. */
    public int getBottom() {
        // Includes the band below the logical screen when the view is taller than 2:3.
        return height + top;
    }

    public int getLineHeight() {
        // The font spacing for the current text size, truncated to whole units.
        return (int) text.getFontSpacing();
    }

    private static float anchorX(float x, float w, int anchor) {
        // Centre (1) wins over right (4) when both are set; with neither, x is the left edge.
        return (anchor & 1) != 0 ? x - w / 2 : (anchor & 4) != 0 ? x - w : x;
    }

    private static float anchorY(float y, float h, int anchor) {
        return (anchor & 2) != 0 ? y - h / 2 : (anchor & 8) != 0 ? y - h : y;
    }

    private void blit(Bitmap bitmap, Rect src, float x, float y, float w, float h, int anchor) {
        float left = anchorX(x, w, anchor);
        float t = anchorY(y, h, anchor);
        // A null src draws the whole bitmap, and the destination rectangle stretches it to w x h.
        canvas.drawBitmap(bitmap, src, new RectF(left, t, left + w, t + h), bitmaps);
    }

    public void drawSprite(Sprite s, float x, float y, int anchor) {
        blit(s.bitmap, null, x, y, s.width, s.height, anchor);
    }

    /** Draws the whole sprite at the size w x h. */
    public void drawScaled(Sprite s, float x, float y, float w, float h, int anchor) {
        blit(s.bitmap, null, x, y, w, h, anchor);
    }

    /** Draws the part of the sprite at sx, sy of size sw x sh. */
    public void drawRegion(Sprite s, int sx, int sy, int sw, int sh, float x, float y, int anchor) {
        blit(s.bitmap, new Rect(sx, sy, sx + sw, sy + sh), x, y, sw, sh, anchor);
    }

    public void drawText(String str, float x, float y, int anchor) {
        if (str == null) {
            return;
        }
        // The Paint's alignment does the horizontal anchoring, so x stays the anchor point.
        text.setTextAlign((anchor & 1) != 0 ? Paint.Align.CENTER : (anchor & 4) != 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics m = text.getFontMetrics();
        // Ascent is negative, so y - ascent puts the top of the text at y. The centre case uses
        // the midpoint of ascent and descent, and the bottom case puts the descent at y.
        float baseline = (anchor & 2) != 0 ? y - (m.ascent + m.descent) / 2 : (anchor & 8) != 0 ? y - m.descent : y - m.ascent;
        canvas.drawText(str, x, baseline, text);
    }

    /** Text in the colour r, g, b with an outline in the colour or, og, ob. */
    public void drawOutlinedText(String str, float x, float y, int anchor, int r, int g, int b, int or, int og, int ob) {
        // Saves the caller's text colour and restores it at the end. The style is left as FILL.
        int color = text.getColor();
        // The stroke pass is drawn first and the fill goes over it, so the fill covers the
        // stroke's inner half and the outline shows around the glyphs.
        text.setStyle(Paint.Style.STROKE);
        text.setStrokeWidth(4);
        text.setColor(Color.rgb(or, og, ob));
        drawText(str, x, y, anchor);
        text.setStyle(Paint.Style.FILL);
        text.setColor(Color.rgb(r, g, b));
        drawText(str, x, y, anchor);
        text.setColor(color);
    }

    public void drawRect(int x, int y, int w, int h, int argb, boolean fill) {
        shapes.setColor(argb);
        shapes.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        // The 4-unit stroke is centred on the edge, so 2 units of an outline fall outside the
        // rectangle.
        shapes.setStrokeWidth(4);
        canvas.drawRect(x, y, x + w, y + h, shapes);
    }

    /** The text colour. */
    public void setColor(int r, int g, int b) {
        text.setColor(Color.rgb(r, g, b));
    }

    /** A tint that multiplies the sprites drawn until resetColor. */
    public void setColor(float r, float g, float b) {
        // The multiply colour scales each channel. For example, 0.5, 1, 1 gives a multiply of 127,
        // 255, 255, which halves red and keeps the rest; the add colour is 0.
        bitmaps.setColorFilter(new LightingColorFilter(Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255)), 0));
    }

    public void resetColor() {
        bitmaps.setColorFilter(null);
    }

    public void setAlpha(float alpha) {
        // Affects every later sprite draw, because the same bitmap Paint draws them all.
        bitmaps.setAlpha((int) (alpha * 255));
    }

    public void resetAlpha() {
        bitmaps.setAlpha(255);
    }

    /** Replaces the clip rectangle until resetClip. */
    public void setClip(int x, int y, int w, int h) {
        // Clips do not stack: any earlier clip is popped before the new save.
        resetClip();
        canvas.save();
        canvas.clipRect(x, y, x + w, y + h);
        clipped = true;
    }

    public void resetClip() {
        if (clipped) {
            canvas.restore();
            clipped = false;
        }
    }

    public void setFontSize(float size) {
        text.setTextSize(size);
    }

    public void resetFont() {
        // 28 is the starting size, also set by the constructor. Only the size changes, not colour
        // or alignment.
        text.setTextSize(28);
    }
}

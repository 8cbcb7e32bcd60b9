/*
 * Tracks a float offset into content taller than the view. update, called once a frame, follows a
 * drag that began inside the view, coasts after release and clamps the offset. placeBar then sizes
 * and places the bar within the track set by setBar.
 */
package jp.co.cymevan.widget;

import jp.co.cymevan.engine.core.GameView;

/**
 * Scrolls a content taller than its view by vertical drag, with a fling that slows by friction,
 * and places a scroll bar for the offset.
 */
public final class Scroller {
    private final GameView view;
    private final int x;
    private final int y;
    private final int width;
    public final int viewHeight;
    public final int contentWidth;
    public final int contentHeight;
    private final float friction;
    public float offset;
    private float velocity;
    private int lastY;
    private boolean dragging;
    private int trackY;
    private int trackHeight;
    /** The bar's x, its top for the offset and its length. */
    public int barX;
    public int barY;
    public int barHeight;

    public Scroller(GameView view, int x, int y, int width, int viewHeight, int contentWidth, int contentHeight, float friction) {
        this.view = view;
        this.x = x;
        this.y = y;
        this.width = width;
        this.viewHeight = viewHeight;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        this.friction = friction;
    }

    /** The track of the bar: x, top and length. */
    public void setBar(int x, int y, int height) {
        barX = x;
        trackY = y;
        trackHeight = height;
        placeBar();
    }

    public void update() {
        if (view.down && (dragging || view.isTouching(x, y, width, viewHeight))) {
            // The first touch frame only records lastY; later frames move by the finger's travel,
            // e.g. going from y 500 to 480 adds 20 to offset.
            velocity = dragging ? lastY - view.y : 0;
            dragging = true;
            lastY = view.y;
        } else {
            dragging = false;
            // With friction 0.9, a velocity of 20 decays to 18, then 16.2.
            velocity *= friction;
        }
        // When the content is no taller than the view, the upper bound is zero or negative, so the
        // offset stays 0.
        offset = Math.max(0, Math.min(offset + velocity, contentHeight - viewHeight));
        placeBar();
    }

    private void placeBar() {
        int range = contentHeight - viewHeight;
        // E.g. track 400, view 300 and content 900 give a bar of 133; offset 300 of a range of 600
        // puts it 133 below the track top.
        barHeight = range > 0 ? trackHeight * viewHeight / contentHeight : trackHeight;
        barY = trackY + (range > 0 ? (int) ((trackHeight - barHeight) * offset / range) : 0);
    }
}

/*
 * A View that passes its size to the shared Graphics, runs the painter between begin and end on
 * every draw, and turns raw touch events into logical positions. Touch state lives in fields that
 * isTapped and isTouching read. endFrame must run once per frame so that a release counts only in
 * the frame in which it happened.
 */
package jp.co.cymevan.engine.core;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * The game's View. It draws through its Graphics (painter draws a frame) and keeps the touch in
 * logical coordinates: a tap counts in the frame in which the finger is lifted, unless it was
 * dragged.
 */
public final class GameView extends View {
    public final Graphics graphics = new Graphics();
    /**
     * Run on every onDraw with no null check, so it must be set before the first draw.
     */
    public Runnable painter;
    public boolean down;
    public int x;
    public int y;
    private int downX;
    private int downY;
    private int tapX;
    private int tapY;
    private boolean released;
    private boolean dragged;

    public GameView(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        graphics.resize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        graphics.begin(canvas);
        painter.run();
        graphics.end();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every event updates the current position, so x and y keep the last logical point even
        // after the finger lifts.
        x = graphics.toX(e.getX());
        y = graphics.toY(e.getY());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = true;
                dragged = false;
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Uses the Manhattan distance from the down point, e.g. moving 10 right and 7 down
                // gives 17, which is over 16 and drags. Once set, dragged stays true until the
                // next down.
                dragged |= Math.abs(x - downX) + Math.abs(y - downY) > 16;
                break;
            // A release records the tap point and falls through to clear down. Cancel and other
            // actions only clear down and record no tap.
            case MotionEvent.ACTION_UP:
                released = true;
                tapX = x;
                tapY = y;
                // fall through
            default:
                down = false;
        }
        return true;
    }

    private static boolean inside(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public boolean isTapped(int x, int y, int w, int h) {
        // released stays true until endFrame, so every query in the frame sees the same tap.
        return released && !dragged && inside(tapX, tapY, x, y, w, h);
    }

    public boolean isTouching(int x, int y, int w, int h) {
        return down && inside(this.x, this.y, x, y, w, h);
    }

    /** Ends the frame's tap. */
    public void endFrame() {
        released = false;
    }

    /** Draws text whose lines are parted by %r, lineSpacing apart. */
    public void drawWrappedText(Graphics g, String text, int x, int y, int lineSpacing, int anchor) {
        // split takes a regex, but %r has no special characters, so it splits literally; trailing
        // empty lines are dropped.
        String[] lines = text.split("%r");
        for (int i = 0; i < lines.length; i++) {
            g.drawText(lines[i], x, y + i * lineSpacing, anchor);
        }
    }
}

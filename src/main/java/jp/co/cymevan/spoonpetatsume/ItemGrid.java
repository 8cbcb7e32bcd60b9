/*
 * Lays out a fixed-capacity grid of int values and turns taps into a selection, with a Scroller
 * supplying the vertical offset. Callers add cells and set position, size, layout, spacing and
 * padding, then call build, which needs columns above zero. After that, each frame should call
 * update and then updateScroll, because cell rectangles read scrollY, which changes only in
 * updateScroll.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Rect;

import jp.co.cymevan.engine.core.GameView;
import jp.co.cymevan.widget.Scroller;

/**
 * A grid of cells, each holding a value, laid out from a position, a width, a cell height, the
 * columns and the spacing; visibleRows rows show at once and the rest scroll by drag.
 */
final class ItemGrid {
    private final GameUtils game;
    private final int[] values;
    /**
     * One flag per cell slot; addCell sets it, and a false flag keeps a cell out of
     * getTouchedIndex.
     */
    final boolean[] enabled;
    int cellCount;
    int columns;
    int visibleRows = 1;
    int scrollStart;
    int animFrames;
    boolean showCount;
    boolean clipToBounds;
    boolean scrollable;
    boolean wrap;
    float scale = 1;
    private int x;
    private int y;
    private int width;
    private int cellHeight;
    private int spacingX;
    private int spacingY;
    private int paddingX;
    private int paddingY;
    private int selected;
    private int scrollY;
    private Scroller scroller;

    ItemGrid(GameUtils game, int capacity, int columns) {
        this.game = game;
        this.values = new int[capacity];
        this.enabled = new boolean[capacity];
        this.columns = columns;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The grid's width and the height of a cell. */
    void setSize(int width, int cellHeight) {
        this.width = width;
        this.cellHeight = cellHeight;
    }

    void setLayout(int columns, int visibleRows) {
        this.columns = columns;
        this.visibleRows = visibleRows;
    }

    void setSpacing(int x, int y) {
        spacingX = x;
        spacingY = y;
    }

    void setPadding(int x, int y) {
        paddingX = x;
        paddingY = y;
    }

    /** Adds an enabled cell and returns its index. */
    int addCell(String label) {
        // Once cellCount reaches the capacity, this throws ArrayIndexOutOfBoundsException.
        enabled[cellCount] = true;
        return cellCount++;
    }

    void setValue(int i, int value) {
        values[i] = value;
    }

    int getValue(int i) {
        return values[i];
    }

    private int viewHeight() {
        // Each visible row counts its spacing too, e.g. 2 rows of 100 with spacing 10 give 220.
        return visibleRows * (cellHeight + spacingY);
    }

    /** Lays the cells out and starts the scroll at scrollStart. */
    void build() {
        // Rounds up, e.g. 7 cells in 3 columns make 3 rows, and the scroller's content is that
        // many rows tall.
        int rows = (cellCount + columns - 1) / columns;
        scroller = new Scroller(game.view, x, y, width, viewHeight(), width, rows * (cellHeight + spacingY), 0.9f);
        // build does not clamp the starting offset; the first Scroller.update clamps it.
        scroller.offset = scrollStart;
        updateScroll();
    }

    void select(int i) {
        selected = i;
    }

    int getSelectedValue() {
        return values[selected];
    }

    void update(GameView touch) {
        scroller.update();
    }

    /** The enabled cell tapped in this frame, which becomes the selected one, or -1. */
    int getTouchedIndex(GameView touch) {
        for (int i = 0; i < cellCount; i++) {
            Rect r = getCellRect(i, false);
            // A partly hidden cell is never tapped, and the first match in index order wins.
            if (enabled[i] && isCellVisible(i) && touch.isTapped(r.left, r.top, r.width(), r.height())) {
                select(i);
                return i;
            }
        }
        return -1;
    }

    /** Whether the whole cell shows. */
    boolean isCellVisible(int i) {
        Rect r = getCellRect(i, false);
        return r.top >= y && r.bottom <= y + viewHeight();
    }

    /** The cell's rectangle at the scroll position, inside its padding where inner. */
    Rect getCellRect(int i, boolean inner) {
        // Integer width per column after the gaps, e.g. width 600, spacing 20 and 3 columns give
        // (600 - 40) / 3 = 186, so cell 4 sits in column 1 at x + 206, on row 1.
        int cellWidth = (width - spacingX * (columns - 1)) / columns;
        int left = x + i % columns * (cellWidth + spacingX);
        int top = y + i / columns * (cellHeight + spacingY) - scrollY;
        Rect r = new Rect(left, top, left + cellWidth, top + cellHeight);
        if (inner) {
            r.inset(paddingX, paddingY);
        }
        return r;
    }

    void updateScroll() {
        // Truncates the float offset, so the cells move in whole pixels.
        scrollY = (int) scroller.offset;
    }

    void applyClip() {
        game.graphics.setClip(x, y, width, viewHeight());
    }

    /** The bar of a scrolled view, where its content is taller than the view. */
    static void drawScrollBar(GameUtils game, int x, int y, int barHeight, int contentHeight, int viewHeight) {
        // The bar is 8 pixels wide and drawn only when the content overflows the view.
        if (contentHeight > viewHeight) {
            game.graphics.drawRect(x, y, 8, barHeight, 0xC0805030, true);
        }
    }
}

/*
 * Shows a scrolling grid of pages in rows of four. The player can tap an unlocked page to open a
 * detail card over a faded overlay, or use the buttons to go home or open the menu. update() runs
 * a state machine on game.state: setup in 0, buttons in 100, touch handling in 101, the open card
 * in 102 and the menu transition in 1000. draw() and the hit tests both subtract the shared
 * Scroller offset, and the pageTouched and selectedPage values written by update() decide which
 * tiles are tinted and whether the card is drawn. Hit boxes in update() use fixed 132 by 120
 * steps, while draw() steps by the tile sprite size plus 6 and 8, so the two must change together.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.core.CommonUtil;
import jp.co.cymevan.engine.core.GameView;
import jp.co.cymevan.engine.core.Graphics;
import jp.co.cymevan.engine.core.Sprite;
import jp.co.cymevan.widget.Scroller;

public final class PageGridScene extends Scene {
    private static PageGridScene instance;
    private Scroller scroller;
    /**
     * Holds the clip and scroll area as x, y, width and height, followed by the scroll bar's x;
     * the width is also passed as the Scroller's second width argument.
     */
    private int[] pageRect = {9, 120, 561, 800, 570};

    private PageGridScene() {
    }

    static PageGridScene obtain(GameUtils game) {
        if (instance == null) {
            instance = new PageGridScene();
        }
        instance.attach(game);
        return instance;
    }

    /**
     * Draws the detail card for one page: a frame at y 200 with the page sprite 30 px below its
     * centre, a title at y 255 with its font chosen by length, and a description box at y 500
     * whose text is wrapped through the touch view.
     */
    private void drawPage(int page) {
        int w = this.game.spriteWidth(305);
        int h = this.game.spriteHeight(305);
        int sx = this.graphics.centerX(w);
        Graphics gfx = this.graphics;
        Sprite frame = this.game.getSprite(305);
        gfx.drawSprite(frame, sx, 200.0f, 0);
        this.game.drawHighlight(sx, 200, w, h);
        this.graphics.drawSprite(this.game.getPageSprite(page), sx + (w / 2), 200 + (h / 2) + 30, 3);
        this.graphics.resetFont();
        String titleStr = this.game.getPageTitle(page, true);
        // Long titles use the smaller font
        if (this.game.isCjkLocale() && titleStr.length() >= 9) {
            this.game.setSmallFont();
        } else if (this.game.isLatinLocale() && titleStr.length() >= 16) {
            this.game.setSmallFont();
        } else {
            this.game.setNormalFont();
        }
        Graphics gfx2 = this.graphics;
        gfx2.drawText(titleStr, sx + (w / 2), 255.0f, 3);
        int w2 = this.game.spriteWidth(347);
        int h2 = this.game.spriteHeight(347);
        int sx2 = this.game.layoutX(w2);
        Graphics gfx3 = this.graphics;
        Sprite descFrame = this.game.getSprite(347);
        gfx3.drawSprite(descFrame, sx2, 500.0f, 0);
        this.game.drawHighlight(sx2, 500, w2, h2);
        this.game.setTextFont();
        this.graphics.resetFont();
        int textX = sx2 + 70;
        // The text starts one line height plus 45 below the box top, raised 4 px for locales that
        // are not CJK.
        int textY = this.graphics.getLineHeight() + 500 + 45;
        int lineSpacing = 60;
        if (!this.game.isCjkLocale()) {
            textY -= 4;
        }
        String description = this.game.pageDescriptions[page];
        // Descriptions with two or more line breaks start higher and are set tighter
        if (2 <= CommonUtil.countOf(description, "%r")) {
            textY -= 10;
            lineSpacing = 45;
        }
        GameView view = this.touch;
        Graphics gfx4 = this.graphics;
        view.drawWrappedText(gfx4, description, textX, textY, lineSpacing, 8);
    }

    /**
     * Builds a vertical bar from three slices of sprite 302: a 30-px top cap, middle pieces of up
     * to 100 rows taken from row 35 onward, and a 30-px bottom cap cut from the sprite's last 30
     * rows.
     */
    private void drawScrollBar(int scrollY, int scrollHeight) {
        Sprite spr = this.game.getSprite(302);
        Graphics gfx = this.graphics;
        int sprW = spr.width;
        gfx.drawRegion(spr, 0, 0, sprW, 30, 9.0f, scrollY, 0);
        int offset = 30 - 1;
        int offset2 = scrollY + offset;
        int height = scrollHeight - offset;
        // With scrollHeight 200: height starts at 171, pieces of 100, 42 and 1 rows are drawn,
        // leaving height at 72 and then 31, and the 1-row piece advances nothing and ends the
        // loop.
        while (30 < height) {
            int h = Math.min(height - 30, 100);
            Graphics gfx2 = this.graphics;
            int sprW2 = spr.width;
            gfx2.drawRegion(spr, 0, 35, sprW2, h, 9.0f, offset2, 0);
            // Each piece advances one row less than it draws so neighbours overlap; a piece that
            // would advance nothing stops the loop.
            int h2 = h - 1;
            if (h2 > 0) {
                offset2 += h2;
                height -= h2;
            } else {
                break;
            }
        }
        Graphics gfx3 = this.graphics;
        int capY = spr.height - 30;
        int sprW3 = spr.width;
        gfx3.drawRegion(spr, 0, capY, sprW3, 30, 9.0f, offset2, 0);
    }

    /**
     * Draws a page's card from outside the scene through the shared instance.
     */
    static void show(GameUtils game, int page) {
        instance = obtain(game);
        instance.drawPage(page);
    }

    final boolean update() {
        switch (this.game.state) {
            case 0:
                this.game.setupScreen(2);
                this.game.clearInput();
                for (int i = 0; i < this.game.pageCount; i++) {
                    this.game.pageTouched[i] = false;
                }
                // The scroller is created only once and survives later visits. Its content height
                // comes from computeContentHeight.
                if (this.scroller == null) {
                    this.scroller = new Scroller(this.touch, this.pageRect[0], this.pageRect[1], this.pageRect[2], this.pageRect[3], this.pageRect[2], computeContentHeight(), 0.95f);
                    this.scroller.setBar(this.pageRect[4], this.pageRect[1], this.pageRect[3]);
                }
                this.game.state = 100;
                return true;
            case 100:
                SceneTransition.reset(this.game);
                this.game.buttons.clear();
                this.game.setMenuButton(0);
                this.game.setHouseButton(5);
                this.game.selectedPage = -1;
                // State 101 ignores input until this timer, checked with isTimerDone(0), has run
                // out.
                this.game.setCountDownFrameTimer(1);
                this.game.state++;
                return true;
            case 101:
                if (this.game.isTimerDone(0)) {
                    this.scroller.update();
                    // Touch highlights and the selection are rebuilt from scratch on every frame.
                    for (int i2 = 0; i2 < this.game.pageCount; i2++) {
                        this.game.pageTouched[i2] = false;
                    }
                    this.game.selectedPage = -1;
                    if (this.touch.isTapped(this.pageRect[0], this.pageRect[1], this.pageRect[2], this.pageRect[3])) {
                        for (int i3 = 0; i3 < this.game.pageCount; i3++) {
                            if (this.game.isPageUnlocked(i3)) {
                                // Hit box for a page: column i3 % 4 at 132-px steps and row i3 / 4
                                // at 120-px steps, moved up by the scroll offset. Page 5 with
                                // offset 0 lands at x 161, y 264.
                                int x = this.pageRect[0] + 20 + ((i3 % 4) * 132);
                                int y = (this.pageRect[1] + 24) + ((i3 / 4) * 120) - ((int) this.scroller.offset);
                                if (this.touch.isTapped(x, y, 126, 112)) {
                                    this.game.pageTouched[i3] = true;
                                    this.game.selectedPage = i3;
                                    this.game.playDecideSe();
                                    // Only the first tapped unlocked page is selected, and locked
                                    // pages never respond.
                                    break;
                                }
                            }
                        }
                    }
                    // While a finger is down, every unlocked tile under it is marked so draw()
                    // tints it.
                    if (this.touch.isTouching(this.pageRect[0], this.pageRect[1], this.pageRect[2], this.pageRect[3])) {
                        for (int i4 = 0; i4 < this.game.pageCount; i4++) {
                            if (this.game.isPageUnlocked(i4)) {
                                int x2 = this.pageRect[0] + 20 + ((i4 % 4) * 132);
                                int y2 = (this.pageRect[1] + 24) + ((i4 / 4) * 120) - ((int) this.scroller.offset);
                                if (this.touch.isTouching(x2, y2, 126, 112)) {
                                    this.game.pageTouched[i4] = true;
                                }
                            }
                        }
                    }
                    // A selection fades overlay layer 2 in, swaps the buttons for a close button
                    // and moves to 102.
                    if (this.game.selectedPage >= 0) {
                        this.game.overlay.fadeTo(2, 168, 64);
                        this.game.buttons.clear();
                        this.game.setCloseButton(0);
                        this.game.state++;
                    } else {
                        switch (this.game.pressedButton) {
                            case GameUtils.MENU_BUTTON:
                                SceneTransition.open(this.game, 380);
                                this.game.state = 1000;
                                break;
                            // Button 10 and the house button both leave for home.
                            case 10:
                            case GameUtils.HOUSE_BUTTON:
                                this.game.playDecideSe();
                                this.game.changeScene(GameUtils.HOME, 0, 4);
                                this.game.leavePages();
                                this.game.clearInput();
                                break;
                        }
                    }
                }
                return false;
            case 102:
                for (int i5 = 0; i5 < this.game.pageCount; i5++) {
                    this.game.pageTouched[i5] = false;
                }
                // Close is mapped to button 10 so both ways of closing share the branch below. It
                // fades the overlay out and returns to 100, which clears selectedPage and rebuilds
                // the buttons.
                if (this.game.isClosePressed()) {
                    this.game.pressedButton = 10;
                }
                switch (this.game.pressedButton) {
                    case 10:
                        this.game.playCancelSe();
                        this.game.overlay.fadeTo(2, 0, 64);
                        this.game.state = 100;
                        break;
                }
                return false;
            // Returns the transition's own result while it runs; once it has closed, state 100
            // rebuilds the screen.
            case 1000:
                boolean running = SceneTransition.update(this.game);
                if (!SceneTransition.isOpen(this.game)) {
                    this.game.state = 100;
                }
                return running;
            default:
                return false;
        }
    }

    final void draw() {
        this.game.drawBackground(304);
        int titleX = -this.graphics.margin + 3;
        GameUtils gameUtils = this.game;
        Sprite titleBar = this.game.getSprite(303);
        gameUtils.drawTitleBar(titleBar, titleX, 0);
        int clipX = this.pageRect[0];
        int clipY = this.pageRect[1];
        int clipW = this.pageRect[2];
        int clipH = this.pageRect[3];
        this.graphics.setClip(clipX, clipY, clipW, clipH);
        // Pages are laid out in rows of four; the last row is filled with empty tiles
        int tileNum = (this.game.pageCount + 3) / 4 * 4;
        int top = this.pageRect[1];
        int scrollOffset = (int) this.scroller.offset;
        int barY = top - scrollOffset;
        GameUtils.log("tileNum:" + tileNum);
        int scrollHeight = computeContentHeight();
        drawScrollBar(barY, scrollHeight);
        int tileW = this.game.spriteWidth(300);
        int tileH = this.game.spriteHeight(300);
        int stepX = tileW + 6;
        int stepY = tileH + 8;
        // With 10 pages tileNum is 12, so tiles 10 and 11 draw the empty sprite 300.
        for (int i2 = 0; i2 < tileNum; i2++) {
            int col = i2 % 4;
            int row = i2 / 4;
            int px = this.pageRect[0] + 20 + (col * stepX);
            int py = (this.pageRect[1] + 24) + (row * stepY) - ((int) this.scroller.offset);
            // Tiles lying wholly outside the clip rectangle are skipped.
            if (CommonUtil.rectsIntersect(clipX, clipY, clipX + clipW, clipY + clipH, px, py, px + tileW, py + tileH)) {
                if (this.game.pageCount <= i2) {
                    Graphics gfx2 = this.graphics;
                    Sprite emptyTile = this.game.getSprite(300);
                    gfx2.drawSprite(emptyTile, px, py, 0);
                } else {
                    // The tint is set before a touched tile and reset after it, so neighbouring
                    // tiles stay untinted.
                    if (this.game.pageTouched[i2]) {
                        this.graphics.setColor(0.8f, 0.8f, 0.95f);
                    }
                    if (this.game.isPageUnlocked(i2)) {
                        Graphics gfx3 = this.graphics;
                        Sprite openTile = this.game.getSprite(299);
                        gfx3.drawSprite(openTile, px, py, 0);
                        Sprite spr = this.game.getPageSprite(i2);
                        if (spr != null) {
                            int cx = spr.width / 2;
                            int cy = spr.height / 2;
                            int cx2 = px + (this.game.spriteWidth(299) / 2);
                            int cy2 = py + (this.game.spriteHeight(299) / 2);
                            Graphics gfx4 = this.graphics;
                            // The page sprite is drawn centred on the tile at half its own width
                            // and height.
                            gfx4.drawScaled(spr, cx2, cy2, cx, cy, 3);
                        }
                    } else {
                        Graphics gfx5 = this.graphics;
                        Sprite lockedTile = this.game.getSprite(301);
                        gfx5.drawSprite(lockedTile, px, py, 0);
                    }
                    if (this.game.pageTouched[i2]) {
                        this.graphics.resetColor();
                    }
                }
            }
        }
        this.graphics.resetClip();
        // Draws a second bar from the Scroller's bar position and its content and view heights, 20
        // px right of the bar x.
        ItemGrid.drawScrollBar(this.game, this.scroller.barX + 20, this.scroller.barY, this.scroller.barHeight, this.scroller.contentHeight, this.scroller.viewHeight);
        this.game.overlay.draw(2);
        // The card is drawn last, above the overlay, and only for a valid selectedPage; its icon
        // is looked up through pageIndexes and then pageIconIds.
        if (GameUtils.isValidIndex(this.game.selectedPage)) {
            drawPage(this.game.selectedPage);
            Graphics gfx6 = this.graphics;
            Sprite icon = this.game.getIcon(this.game.pageIconIds[this.game.pageIndexes[this.game.selectedPage]]);
            gfx6.drawSprite(icon, 420.0f, 200.0f, 3);
        }
    }

    /**
     * Multiplies the number of rows by the row height (tile sprite height plus 8) and adds 40 px;
     * 10 pages give 3 rows.
     */
    private int computeContentHeight() {
        int tileNum = (this.game.pageCount + 3) / 4;
        int tileCount = tileNum * (this.game.spriteHeight(300) + 8);
        return tileCount + 40;
    }
}

/*
 * Runs a spoon picker as an overlay inside another scene. enter() opens it, select() shows its
 * buttons and page tiles, handleTouch() applies taps, and draw() shows the current spoon next to
 * its base sprite. The chosen index is kept in saveValues[19], which both sprite lookups and the
 * button numbers read. selectState records whether the picker is open, and the static helpers
 * reach the shared instance.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.core.Graphics;
import jp.co.cymevan.engine.core.Sprite;

public final class SpoonSelectScene extends Scene {
    private static SpoonSelectScene instance;
    int selectState;
    /**
     * Nine pairs of a base sprite id and a tile value. The first column equals getBaseSpriteId
     * (157 + index), and the second equals 700 + index.
     */
    private int[][] spoonTiles = {new int[]{157, 700}, new int[]{158, 701}, new int[]{159, 702}, new int[]{160, 703}, new int[]{161, 704}, new int[]{162, 705}, new int[]{163, 706}, new int[]{164, 707}, new int[]{165, 708}};

    private SpoonSelectScene() {
    }

    static boolean isActive(GameUtils game) {
        return obtain(game).isSelecting();
    }

    static Sprite getSpoonSprite(GameUtils game) {
        return obtain(game).getSpoonSprite();
    }

    static SpoonSelectScene obtain(GameUtils game) {
        if (instance == null) {
            instance = new SpoonSelectScene();
        }
        instance.attach(game);
        return instance;
    }

    /**
     * selectState is 0 when closed. enter() sets it to 100, select() increments it and closing
     * resets it to 0.
     */
    private boolean isSelecting() {
        return this.selectState != 0;
    }

    /**
     * The index must be 0 to 8. getSpoonSprite indexes a nine-entry table with it, and the
     * buttons are numbered 50 + index.
     */
    private int getSpoonIndex() {
        return this.game.saveValues[19];
    }

    private Sprite getSpoonSprite() {
        int idx = getSpoonIndex();
        // Index 0 to 8 maps to sprites 284 to 292.
        int[] sprIds = {284, 285, 286, 287, 288, 289, 290, 291, 292};
        return this.game.getSprite(sprIds[idx]);
    }

    final int getBaseSpriteId() {
        return this.game.saveValues[19] + 157;
    }

    final void enter() {
        SceneTransition.reset(this.game);
        this.selectState = 100;
    }

    final void draw() {
        GameUtils gameUtils = this.game;
        int titleW = gameUtils.spriteWidth(173);
        int titleH = gameUtils.spriteHeight(173);
        int x = gameUtils.graphics.centerX(titleW);
        int y = gameUtils.graphics.centerY(titleH) + 70;
        Graphics gfx = gameUtils.graphics;
        Sprite title = gameUtils.getSprite(173);
        gfx.drawSprite(title, x, y, 0);
        if (!SceneTransition.isClosing(gameUtils)) {
            gameUtils.drawHighlight(x, y, titleW, titleH);
        }
        this.game.buttons.draw(5);
        int boxW = this.game.spriteWidth(171) - 60;
        int boxX = this.graphics.centerX(boxW);
        this.game.drawWindow(boxX, 135, boxW, 140);
        this.game.drawHighlight(boxX, 135, boxW, 140);
        int x2 = (this.graphics.width / 2) + 80;
        this.graphics.drawSprite(getSpoonSprite(), x2, 205.0f, 3);
        int x3 = (this.graphics.width / 2) - 100;
        Graphics gfx2 = this.graphics;
        Sprite base = this.game.getSprite(getBaseSpriteId());
        gfx2.drawSprite(base, x3, 205.0f, 3);
    }

    /**
     * Called after enter(); moves selectState from 100 to 101 and fades overlay layer 1 up, which
     * closing later fades back to 0.
     */
    final boolean select() {
        SceneTransition.reset(this.game);
        this.game.buttons.clear();
        this.game.buttons.show(5);
        this.game.setCloseButton(1);
        // The current spoon is passed as 700 + index, matching the second column of spoonTiles.
        SceneTransition.openPages(this.game, this.spoonTiles, getSpoonIndex() + 700);
        this.game.overlay.fadeTo(1, 128, 32);
        this.selectState++;
        return true;
    }

    final boolean handleTouch() {
        if (isSelecting()) {
            // Both checks are always evaluated
            if (this.game.isClosePressed() | this.game.isBackPressed()) {
                this.game.playCancelSe();
                this.selectState = 0;
                // Closing clears selectState and turns off the modal state.
                this.game.setModal(false);
                this.game.overlay.fadeTo(1, 0, 32);
            } else {
                for (int i = 0; i < 9; i++) {
                    int checkSpoon = i + 50;
                    // Buttons 50 to 58 stand for spoons 0 to 8, and pressing the current spoon's
                    // button changes nothing.
                    if (this.game.isButtonDown(checkSpoon)) {
                        int currentSpoon = getSpoonIndex() + 50;
                        if (checkSpoon != currentSpoon) {
                            GameUtils.log("spoon touched:" + checkSpoon);
                            this.game.playSelectSe();
                            // Storing the new index changes both sprites on the next draw.
                            this.game.saveValues[19] = checkSpoon - 50;
                            // The chosen spoon's button is disabled, the previous one enabled again
                            this.game.buttons.enabled[checkSpoon] = false;
                            this.game.buttons.enabled[currentSpoon] = true;
                            // Returns after the first change, so a single call switches at most
                            // one spoon; the result is false on every path.
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }
}

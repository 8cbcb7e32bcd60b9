/*
 * Keeps one menu panel in static fields, so every scene shares it. open places the panel at the
 * screen's bottom and adds its buttons. update slides it by at most 96 pixels a frame and handles
 * its buttons. reset hides it by setting y to -1 and showing button layer 0 again. A scene calls
 * update each frame while isOpen holds, and draw after its own drawing.
 */
package jp.co.cymevan.spoonpetatsume;

/**
 * The menu panel, which slides in over a screen with a button for each screen of this program and
 * a close, and the tile pages of a picker.
 */
final class SceneTransition {
    /** Home, the pet list, the page grid and the house backgrounds, and their buttons' sprites. */
    private static final int[] SCENES = {GameUtils.HOME, GameUtils.PET_LIST, GameUtils.PAGES, GameUtils.HOUSE_BG};
    private static final int[] SPRITES = {11, 17, 18, 19};
    private static final int LAYER = 6;
    private static final int FIRST_BUTTON = 80;
    /** The panel's top, or -1 while it is closed. */
    private static int y = -1;
    private static int targetY;
    private static boolean closing;

    private SceneTransition() {
    }

    static void reset(GameUtils game) {
        y = -1;
        closing = false;
        game.buttons.show(0);
    }

    /** Slides the panel in from the bottom until its top is at top (-1: 300). */
    static void open(GameUtils game, int top) {
        // E.g. with bottom 960 and top 300, the climb of 660 takes seven frames: six of 96 and one
        // of 84.
        targetY = top < 0 ? 300 : top;
        y = game.graphics.getBottom();
        closing = false;
        game.buttons.show(LAYER);
        for (int i = 0; i < SCENES.length; i++) {
            game.addButton(FIRST_BUTTON + i, SPRITES[i]);
        }
        game.addButton(GameUtils.CLOSE_BUTTON, 12);
        place(game);
    }

    private static void place(GameUtils game) {
        for (int i = 0; i <= SCENES.length; i++) {
            // Index SCENES.length is the close button, so the four screen buttons sit at y + 30, y
            // + 110, y + 190 and y + 270, and close sits at y + 350.
            game.setButtonPosition(i < SCENES.length ? FIRST_BUTTON + i : GameUtils.CLOSE_BUTTON, 270, y + 30 + i * 80);
        }
    }

    /** Runs the panel for a frame: a screen's button opens it, close or back slides the panel out. */
    static boolean update(GameUtils game) {
        if (y < 0) {
            return false;
        }
        if (!closing) {
            // Buttons are ignored while closing, so a tap during the slide-out can't change the
            // screen.
            for (int i = 0; i < SCENES.length; i++) {
                if (game.isButtonReleased(FIRST_BUTTON + i)) {
                    game.playDecideSe();
                    reset(game);
                    // reset runs first, so the panel is gone and layer 0 shows before the new
                    // scene starts.
                    game.changeScene(SCENES[i], 0, 4);
                    return false;
                }
            }
            if (game.isClosePressed() || game.isBackPressed()) {
                game.playCancelSe();
                closing = true;
            }
        }
        int target = closing ? game.graphics.getBottom() : targetY;
        // Moves toward the target by at most 96 pixels, landing exactly on it once it is closer
        // than that.
        y += Math.max(-96, Math.min(96, target - y));
        place(game);
        boolean moving = y != target;
        // The panel resets only after sliding back to the bottom, which then makes isOpen false.
        if (closing && !moving) {
            reset(game);
        }
        return moving;
    }

    static boolean isOpen(GameUtils game) {
        return y >= 0;
    }

    static boolean isClosing(GameUtils game) {
        return closing;
    }

    static void draw(GameUtils game) {
        if (y >= 0) {
            game.drawWindow(170, y, 300, 440);
            game.buttons.draw(LAYER);
        }
    }

    /** Makes button 50 + i of tiles[i][0] (its sprite) for each row, disabled where tiles[i][1] is current. */
    static void openPages(GameUtils game, int[][] tiles, int current) {
        for (int i = 0; i < tiles.length; i++) {
            int id = 50 + i;
            game.addButton(id, tiles[i][0]);
            // Step is the button's width plus a 20 pixel gap. E.g. width 100 gives a step of 120
            // and a row 340 wide, so tile 4 lands in column 1 of row 1, at y 440.
            int step = game.buttons.widths[id] + 20;
            game.setButtonPosition(id, game.graphics.centerX(3 * step - 20) + i % 3 * step, 320 + i / 3 * step);
            game.buttons.enabled[id] = tiles[i][1] != current;
        }
    }
}

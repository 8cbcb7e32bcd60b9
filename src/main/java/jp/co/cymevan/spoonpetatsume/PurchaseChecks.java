/*
 * Holds the two steps of a background change in the house backgrounds scene. State 400 applies
 * selectedBg, plays the sound, posts a message and moves to 401. State 401 waits until the message
 * is dismissed, then returns to 100.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.core.Sprite;

/** States 400 and 401 of the house backgrounds scene: an owned background becomes the house's. */
final class PurchaseChecks {
    private PurchaseChecks() {
    }

    static boolean updateBgChange(GameUtils game) {
        game.currentBg = game.selectedBg;
        game.markChanged(false);
        game.playDecideSe();
        game.setSystemMessage(game.format("屋子的样式%%r变更为【%s】了！", game.itemData.names[game.selectedBg]));
        game.state = 401;
        return true;
    }

    static boolean finishBgChange(GameUtils game) {
        if (game.messageShowing) {
            return false;
        }
        game.state = 100;
        return true;
    }

    static Sprite getBgThumbnail(GameUtils game, int id) {
        return game.getSprite(420 + id);
    }
}

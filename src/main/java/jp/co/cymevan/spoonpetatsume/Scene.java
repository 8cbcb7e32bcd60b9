/*
 * Gives each scene the game, its graphics and its touch view; these stay null until attach has
 * run, so the obtain methods attach before use.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.engine.core.GameView;
import jp.co.cymevan.engine.core.Graphics;

/** Base of the scenes: the game they run in, its graphics and its view's touch. */
abstract class Scene {
    GameUtils game;
    Graphics graphics;
    GameView touch;

    final void attach(GameUtils game) {
        this.game = game;
        this.graphics = game.graphics;
        this.touch = game.view;
    }
}

/*
 * Runs the home screen as a per-frame state machine on game.state: 0 sets the screen up, 100
 * rebuilds the buttons and HUD, 101 waits for input, and 1000 drives the SceneTransition menu
 * panel until it closes. While game.modal is set, the SpoonSelectScene picker takes every touch.
 * draw layers the background, the chosen spoon, the overlay and then the picker.
 */
package jp.co.cymevan.spoonpetatsume;

/** Home (scene 300): the house and the chosen spoon, the menu button and the spoon picker. */
final class HomeScene extends Scene {
    private static final int SPOON_BUTTON = 20;
    private static HomeScene instance;

    private HomeScene() {
    }

    /**
     * The one instance is reused, but attach runs on every call, so its game, graphics and touch
     * always belong to the caller's game.
     */
    static HomeScene obtain(GameUtils game) {
        if (instance == null) {
            instance = new HomeScene();
        }
        instance.attach(game);
        return instance;
    }

    final void update() {
        // Fetched every frame so the picker is bound to this game before case 101 hands it
        // touches.
        SpoonSelectScene picker = SpoonSelectScene.obtain(this.game);
        switch (this.game.state) {
            case 0:
                this.game.setupScreen(2);
                this.game.state = 100;
                break;
            case 100:
                this.game.clearInput();
                this.game.buttons.clear();
                SceneTransition.reset(this.game);
                this.game.hud.show();
                this.game.setMenuButton(0);
                this.game.addButton(SPOON_BUTTON, 16);
                this.game.setButtonPosition(SPOON_BUTTON, 530, 850);
                this.game.state = 101;
                break;
            case 101:
                // While the picker is up, it alone runs; its choice is saved when it closes.
                if (this.game.modal) {
                    picker.handleTouch();
                    if (!SpoonSelectScene.isActive(this.game)) {
                        this.game.markChanged(false);
                        this.game.state = 100;
                    }
                } else if (this.game.isMenuPressed()) {
                    // With -1 the panel stops with its top at 300; state 1000 then moves it each
                    // frame.
                    SceneTransition.open(this.game, -1);
                    this.game.state = 1000;
                } else if (this.game.isButtonReleased(SPOON_BUTTON)) {
                    this.game.playDecideSe();
                    this.game.setModal(true);
                    // Modal goes on before the picker opens, so from the next frame the first
                    // branch above takes every touch and the other buttons are ignored.
                    picker.enter();
                    picker.select();
                }
                break;
            case 1000:
                SceneTransition.update(this.game);
                // A screen button in the panel also calls reset, which makes isOpen false, so that
                // path returns to 100 as well.
                if (!SceneTransition.isOpen(this.game)) {
                    this.game.state = 100;
                }
                break;
            default:
                break;
        }
    }

    final void draw() {
        this.game.drawBackground(400 + this.game.getCurrentBg());
        this.graphics.drawSprite(SpoonSelectScene.getSpoonSprite(this.game), this.graphics.width / 2, 620, 3);
        this.game.overlay.draw(1);
        if (SpoonSelectScene.isActive(this.game)) {
            SpoonSelectScene.obtain(this.game).draw();
        }
    }
}

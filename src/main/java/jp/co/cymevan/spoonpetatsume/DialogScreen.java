/*
 * A single shared scene that shows the selected pet's dialog over the current screen and closes it
 * on a tap or back. It reads the pet and the selection state from GameUtils and clears them on
 * close.
 */
package jp.co.cymevan.spoonpetatsume;

/** The dialog of the pet chosen in the pet list: its icon, name and count, and a close button. */
final class DialogScreen extends Scene {
    private static DialogScreen instance;

    private DialogScreen() {
    }

    static DialogScreen getInstance(GameUtils game) {
        if (instance == null) {
            instance = new DialogScreen();
        }
        // The same instance is reused, but attach runs on every call with whichever game is
        // passed.
        instance.attach(game);
        return instance;
    }

    /** Runs the dialog for a frame; close or back closes it. */
    final boolean isFinished() {
        // The 100 x 60 area at 270, 620 matches where draw places sprite 12.
        if (this.touch.isTapped(270, 620, 100, 60) || this.game.isBackPressed()) {
            this.game.playCancelSe();
            close();
        }
        // Finished once hasSelection is false, whether it was cleared here or elsewhere.
        return !this.game.hasSelection;
    }

    final void close() {
        this.game.hasSelection = false;
        this.game.menuResult = 1000;
    }

    final void draw() {
        int pet = this.game.selectedPet;
        this.game.drawWindow(120, 280, 400, 420);
        // Anchor 3 centres the icon and the text on x 320, the middle of the window (120 + 400 /
        // 2).
        this.graphics.drawSprite(this.game.getItemIcon(pet), 320, 400, 3);
        this.graphics.setColor(0, 0, 0);
        this.graphics.drawText(this.game.itemData.names[pet], 320, 500, 3);
        this.graphics.drawText(this.game.getOwnedCount(pet) + "/" + this.game.getMaxCount(pet), 320, 560, 3);
        this.graphics.drawSprite(this.game.getSprite(12), 270, 620, 0);
    }
}

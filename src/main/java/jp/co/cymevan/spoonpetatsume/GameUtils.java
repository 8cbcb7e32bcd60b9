/*
 * Holds the central game state and runs the frame loop. It loads save data from shared preferences
 * and page rows from assets, caches sprites by id, and tracks buttons, overlays, modal messages
 * and a timer. It dispatches update and draw to the current scene by its id. Each update applies
 * any pending scene change, reads the tapped button, lets an open message take the frame's input,
 * advances fades and the timer, runs the scene and ends the view's tap. draw, run by the view as
 * its painter, renders the scene, buttons, coins, transition, pet dialog, modal message and, last,
 * the fade layer.
 */
package jp.co.cymevan.spoonpetatsume;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.cymevan.engine.core.GameView;
import jp.co.cymevan.engine.core.Graphics;
import jp.co.cymevan.engine.core.Sprite;

/**
 * The game: its save data, item and page data, sprites, input, buttons, modal parts (system
 * message, yes/no) and the frame loop that runs them, then the scene's update, then its draw.
 */
public final class GameUtils {
    /**
     * Scene ids. update and draw send any id other than PET_LIST, PAGES and HOUSE_BG to the home
     * scene.
     */
    static final int HOME = 300;
    static final int PET_LIST = 310;
    static final int PAGES = 320;
    static final int SHOP = 1400;
    static final int HOUSE_BG = 1410;
    /**
     * Button ids index the 100-entry Buttons arrays, so they must stay below 100.
     */
    static final int MENU_BUTTON = 0;
    static final int HOUSE_BUTTON = 90;
    static final int CLOSE_BUTTON = 91;

    final GActivity activity;
    final GameView view;
    final Graphics graphics;
    final Buttons buttons = new Buttons();
    final Overlay overlay = new Overlay();
    final Hud hud = new Hud();
    final Flags flags = new Flags();
    final ItemData itemData = new ItemData();
    ShopController store;

    int scene;
    int state;
    int drawMode;
    int nextState;
    int menuResult;
    /**
     * The id of the button tapped this frame, or -1; set at the start of every update.
     */
    int pressedButton = -1;
    int selectedBg;
    /**
     * -1 means no page or pet is selected.
     */
    int selectedPage = -1;
    int selectedPet = -1;
    int selectedProduct;
    boolean hasSelection;
    boolean messageShowing;
    boolean yesNoShowing;
    boolean purchasing;
    boolean returnToShop;
    boolean modal;
    boolean backPressed;
    private boolean yesSelected;
    String dialogText;
    private int frameCount;
    /**
     * A scene change waiting for the next update, or -1 when there is none.
     */
    private int pendingScene = -1;
    private int pendingState;

    /** Saved: saveValues[19] is the spoon, saveValues[20] the number of pages unlocked. */
    final int[] saveValues = new int[32];
    int coins;
    int currentBg;
    /** Item id + 50 for each item owned. */
    final Set<Integer> itemRegistry = new HashSet<>();
    /** Each item's 30 slots, -1 where empty; the owned count is the filled slots. */
    final int[][] itemSlots = new int[100][30];
    /**
     * 1 where unlockItem has run, otherwise 0; saved under u plus the id.
     */
    final int[] unlockedItems = new int[100];
    /**
     * The item ids that ItemData names as pets.
     */
    final int[] petIds = {20, 21, 22, 23, 24, 25};

    int pageCount;
    String[] pageTitles;
    String[] pageDescriptions;
    int[] pageSprites;
    int[] pageIndexes;
    int[] pageIconIds;
    boolean[] pageTouched;

    /**
     * A single countdown, lowered by one per update and never below 0.
     */
    private final int[] timers = new int[1];
    /**
     * Grids by group: setupScreen fills group 6 for the pet list and group 0 for the house scene.
     */
    private final ItemGrid[][] grids = new ItemGrid[8][1];
    /**
     * Icons use the key -1 - id, so they never clash with sprite ids of 0 and up.
     */
    private final Map<Integer, Sprite> sprites = new HashMap<>();
    private final SharedPreferences save;
    /**
     * Volume 60 out of 100, on the music stream.
     */
    private final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);

    GameUtils(GActivity activity, GameView view) {
        this.activity = activity;
        this.view = view;
        this.graphics = view.graphics;
        this.save = activity.getSharedPreferences("save", Context.MODE_PRIVATE);
        // Marks every button slot unused before the first scene.
        buttons.clear();
        load();
        loadPages();
        // From here on the view calls draw on every onDraw.
        view.painter = this::draw;
        // Home at state 0 with a 16-frame fade-in; the change takes effect on the first update.
        changeScene(HOME, 0, 16);
    }

    // ---- save data ----

    private void load() {
        coins = save.getInt("coins", 0);
        currentBg = save.getInt("bg", 0);
        for (int i = 0; i < saveValues.length; i++) {
            // Keys that are not saved yet read as 0.
            saveValues[i] = save.getInt("v" + i, 0);
        }
        for (int i = 0; i < flags.bits.length; i++) {
            flags.bits[i] = save.getInt("f" + i, 0) != 0;
        }
        for (int id = 0; id < itemSlots.length; id++) {
            int count = save.getInt("item" + id, 0);
            for (int s = 0; s < 30; s++) {
                // Only the count is saved, so the first count slots are refilled with 0 and the
                // rest set to -1. A saved 3 fills slots 0 to 2, and a count above 30 fills all 30.
                itemSlots[id][s] = s < count ? 0 : -1;
            }
            if (count > 0) {
                // Ownership is rebuilt from the count: any item with a count above 0 is owned.
                itemRegistry.add(id + 50);
            }
            unlockedItems[id] = save.getInt("u" + id, 0);
        }
    }

    /** Writes the save data; at once where sync, else in the background. */
    void markChanged(boolean sync) {
        // Every call writes the whole state, not only what changed.
        SharedPreferences.Editor e = save.edit().putInt("coins", coins).putInt("bg", currentBg);
        for (int i = 0; i < saveValues.length; i++) {
            e.putInt("v" + i, saveValues[i]);
        }
        for (int i = 0; i < flags.bits.length; i++) {
            e.putInt("f" + i, flags.bits[i] ? 1 : 0);
        }
        for (int id = 0; id < itemSlots.length; id++) {
            // Owned items store their filled-slot count and others store 0, which is what load
            // needs to rebuild both the slots and the ownership.
            e.putInt("item" + id, isItemOwned(id) ? getOwnedCount(id) : 0).putInt("u" + id, unlockedItems[id]);
        }
        if (sync) {
            // commit writes before it returns; apply returns at once and writes in the background.
            e.commit();
        } else {
            e.apply();
        }
    }

    boolean isHouseExpanded() {
        return flags.isSet(21);
    }

    int getCurrentBg() {
        return currentBg;
    }

    void addCoins(int amount) {
        coins += amount;
    }

    boolean isItemOwned(int id) {
        // The registry stores ids offset by 50, so the lookup uses the same offset.
        return itemRegistry.contains(id + 50);
    }

    int getOwnedCount(int id) {
        int count = 0;
        for (int slot : itemSlots[id]) {
            // Counts every slot that is not -1, wherever it sits, not only a leading run.
            count += slot == -1 ? 0 : 1;
        }
        return count;
    }

    int getMaxCount(int id) {
        return itemData.maxCounts[id];
    }

    /** One more of the item, up to its limit. */
    void grantItem(int id) {
        int count = getOwnedCount(id);
        // The count is the next free slot, because slots fill from 0 upward. At the limit nothing
        // is added, e.g. a pet already at 3 of 3 stays at 3.
        if (count < getMaxCount(id)) {
            itemSlots[id][count] = 0;
        }
        // Runs even at the limit; the set ignores duplicates.
        itemRegistry.add(id + 50);
    }

    void unlockItem(int id) {
        unlockedItems[id] = 1;
    }

    String getTakaraName(int id, boolean bracketed) {
        String name = itemData.names[id];
        return bracketed ? "【" + name + "】" : name;
    }

    // ---- pages (assets/pages.txt: sprite, icon, title and description, tab-separated) ----

    private void loadPages() {
        List<String[]> rows = new ArrayList<>();
        // Read line by line as UTF-8. If the asset cannot be opened or read, start-up stops with
        // an IllegalStateException.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(activity.getAssets().open("pages.txt"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // Each line becomes one page. A blank line, or a row with fewer than four fields
                // or non-numeric ids, throws in the loop below.
                rows.add(line.split("\t"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pageCount = rows.size();
        pageSprites = new int[pageCount];
        pageIconIds = new int[pageCount];
        pageIndexes = new int[pageCount];
        pageTitles = new String[pageCount];
        pageDescriptions = new String[pageCount];
        pageTouched = new boolean[pageCount];
        for (int p = 0; p < pageCount; p++) {
            String[] row = rows.get(p);
            pageSprites[p] = Integer.parseInt(row[0]);
            pageIconIds[p] = Integer.parseInt(row[1]);
            pageTitles[p] = row[2];
            pageDescriptions[p] = row[3];
            // Pages start in file order.
            pageIndexes[p] = p;
        }
    }

    /** Pages open in order: the first saveValues[20]. */
    boolean isPageUnlocked(int page) {
        // With saveValues[20] at 3, pages 0, 1 and 2 are open.
        return page < saveValues[20];
    }

    String getPageTitle(int page, boolean numbered) {
        // Numbered titles count from 1, so page 0 titled A gives 1.A.
        return numbered ? (page + 1) + "." + pageTitles[page] : pageTitles[page];
    }

    Sprite getPageSprite(int page) {
        return getSprite(pageSprites[page]);
    }

    /** Frees the page pictures on leaving the pages. */
    void leavePages() {
        for (int id : pageSprites) {
            // Once removed from the cache, a page picture is loaded from its file again on the
            // next getPageSprite.
            sprites.remove(id);
        }
    }

    // ---- sprites (assets/sprites/ID.png, assets/icons/ID.png) ----

    private Sprite load(String path, int key) {
        // Each file is decoded once, then served from the cache until it is removed or the cache
        // is cleared.
        Sprite sprite = sprites.get(key);
        if (sprite == null) {
            try (InputStream in = activity.getAssets().open(path)) {
                sprite = new Sprite(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                // If the file cannot be opened, this throws with the path as the message.
                throw new IllegalStateException(path, e);
            }
            sprites.put(key, sprite);
        }
        return sprite;
    }

    Sprite getSprite(int id) {
        return load("sprites/" + id + ".png", id);
    }

    Sprite getIcon(int id) {
        // Icon id 0 maps to key -1 and id 5 to key -6.
        return load("icons/" + id + ".png", -1 - id);
    }

    /** An item's icon is the icon of its id. */
    Sprite getItemIcon(int id) {
        return getIcon(id);
    }

    int spriteWidth(int id) {
        return getSprite(id).width;
    }

    int spriteHeight(int id) {
        return getSprite(id).height;
    }

    static int widthOf(Sprite sprite) {
        return sprite.width;
    }

    static int heightOf(Sprite sprite) {
        return sprite.height;
    }

    /** Starts the screen with an empty sprite cache. */
    void prepareScreen() {
        // Every cached sprite, including those of buttons and pages, is loaded again on its next
        // use.
        sprites.clear();
    }

    /** Loads the item's picture before it is drawn. */
    void prepareItem(int id) {
        PurchaseChecks.getBgThumbnail(this, id);
    }

    // ---- drawing ----

    void drawBackground(int id) {
        // Anchor 1 centres the sprite on x 320, the logical middle, with its top at 0.
        graphics.drawSprite(getSprite(id), graphics.width / 2, 0, 1);
    }

    void drawTitleBar(Sprite sprite, int x, int y) {
        graphics.drawSprite(sprite, x, y, 0);
    }

    /** Covers the whole view, margins included, in argb. */
    private void fillScreen(int argb) {
        // Starts at -margin and widens by two margins so it also covers the bands on both sides,
        // down to getBottom.
        graphics.drawRect(-graphics.margin, 0, graphics.width + 2 * graphics.margin, graphics.getBottom(), argb, true);
    }

    void drawWindow(int x, int y, int w, int h) {
        // A nearly opaque fill with a 4-unit border drawn over it.
        graphics.drawRect(x, y, w, h, 0xF0FFFBEA, true);
        graphics.drawRect(x, y, w, h, 0xFF8B5A2B, false);
    }

    void drawHighlight(int x, int y, int w, int h) {
        // The rectangle sits 2 units outside the area. With the 4-unit stroke, the highlight
        // covers from 4 units outside the edge up to the edge.
        graphics.drawRect(x - 2, y - 2, w + 4, h + 4, 0xFFFFD54F, false);
    }

    void drawBusyIndicator() {
        drawWindow(220, 440, 200, 80);
        graphics.setColor(0, 0, 0);
        // Adds one dot every 10 frames and cycles from 0 to 3 dots: frame 25 shows 2.
        graphics.drawText("通信中" + "...".substring(0, frameCount / 10 % 4), 320, 480, 3);
    }

    int layoutX(int w) {
        return graphics.centerX(w);
    }

    void setSmallFont() {
        graphics.setFontSize(22);
    }

    void setNormalFont() {
        graphics.setFontSize(32);
    }

    void setTextFont() {
        graphics.setFontSize(26);
    }

    void setPriceFont() {
        graphics.setFontSize(24);
    }

    /** The script of the locale's own name for its language. */
    private Character.UnicodeScript localeScript() {
        Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
        // Reads the first character of the language's name in its own language, so the check
        // follows the script the locale writes in.
        return Character.UnicodeScript.of(locale.getDisplayLanguage(locale).codePointAt(0));
    }

    boolean isLatinLocale() {
        return localeScript() == Character.UnicodeScript.LATIN;
    }

    boolean isCjkLocale() {
        Character.UnicodeScript script = localeScript();
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HANGUL;
    }

    /** The text, with args put in by String.format where there are any. */
    String format(String text, Object... args) {
        // With no args the text is returned unchanged, so a lone % in plain text never reaches
        // String.format.
        return args.length == 0 ? text : String.format(text, args);
    }

    static void log(Object message) {
        Log.d("spoonpetatsume", String.valueOf(message));
    }

    static boolean isValidIndex(int i) {
        // Rejects only negatives and sets no upper bound.
        return i >= 0;
    }

    // ---- sound ----

    void playDecideSe() {
        tone.startTone(ToneGenerator.TONE_PROP_ACK, 80);
    }

    void playCancelSe() {
        tone.startTone(ToneGenerator.TONE_PROP_NACK, 80);
    }

    void playErrorSe() {
        tone.startTone(ToneGenerator.TONE_SUP_ERROR, 200);
    }

    void playSelectSe() {
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 50);
    }

    // ---- input and buttons ----

    void addButton(int id, int spriteId) {
        buttons.add(id, spriteId);
    }

    void setButtonPosition(int id, int x, int y) {
        // Sets the position directly; call it after addButton, which does not set a position.
        buttons.x[id] = x;
        buttons.y[id] = y;
    }

    /** A button at slot 0 to 5 of the bottom row. */
    private void addSlotButton(int id, int spriteId, int slot) {
        addButton(id, spriteId);
        // Slots are 106 units apart starting at x 10, all at y 850, so slot 5 sits at x 540.
        setButtonPosition(id, 10 + slot * 106, 850);
    }

    void setMenuButton(int slot) {
        // The menu, house and close buttons use sprites 10, 11 and 12.
        addSlotButton(MENU_BUTTON, 10, slot);
    }

    void setHouseButton(int slot) {
        addSlotButton(HOUSE_BUTTON, 11, slot);
    }

    void setCloseButton(int slot) {
        addSlotButton(CLOSE_BUTTON, 12, slot);
    }

    boolean isButtonDown(int id) {
        // Checked against the live touch, so this is true on every frame the finger rests on the
        // button.
        return buttons.at(true) == id;
    }

    boolean isButtonReleased(int id) {
        // True only for a tap finished in this frame, as recorded in pressedButton.
        return pressedButton == id;
    }

    boolean isMenuPressed() {
        return pressedButton == MENU_BUTTON;
    }

    boolean isHomePressed() {
        return pressedButton == HOUSE_BUTTON;
    }

    boolean isClosePressed() {
        return pressedButton == CLOSE_BUTTON;
    }

    boolean isBackPressed() {
        return backPressed;
    }

    void clearInput() {
        pressedButton = -1;
        backPressed = false;
        // Also ends the view's tap, so nothing else in this frame sees it.
        view.endFrame();
    }

    void clearSelection() {
        hasSelection = false;
    }

    void closeMenus() {
        SceneTransition.reset(this);
    }

    void setModal(boolean modal) {
        this.modal = modal;
    }

    void setSystemMessage(String text) {
        dialogText = text;
        messageShowing = true;
    }

    void setYesNo(String text) {
        dialogText = text;
        // Starts as no, so closing the dialog with back answers no.
        yesSelected = false;
        yesNoShowing = true;
    }

    boolean isYesSelected() {
        return yesSelected;
    }

    /** x of the dialog's button k: yes and no, or OK. */
    private int dialogButtonX(int k) {
        // When asking, yes is at 200 and no at 340; otherwise a single OK is at 270. update's hit
        // test and draw both use these places.
        return yesNoShowing ? 200 + k * 140 : 270;
    }

    // ---- screens ----

    void setCountDownFrameTimer(int frames) {
        // Sets the only timer; update counts it down each frame.
        timers[0] = frames;
    }

    boolean isTimerDone(int i) {
        // Takes an index, but only 0 is in range.
        return timers[i] <= 0;
    }

    /** The screen fades in from black over frames frames. */
    void setAnimation(int frames) {
        // Sets layer 0 to full black at once, then fades it to clear over the given number of
        // frames.
        overlay.alpha[0] = 255;
        overlay.fadeTo(0, 0, frames);
    }

    /** Clears overlay layers 1 to last at once. */
    private void clearOverlay(int last) {
        // Leaves layer 0, the fade-in, alone. Both alpha and target are zeroed so the cleared
        // layers do not fade back.
        Arrays.fill(overlay.alpha, 1, last + 1, 0);
        Arrays.fill(overlay.target, 1, last + 1, 0);
    }

    void hideOverlay() {
        clearOverlay(3);
    }

    /**
     * Opens scene id at state, with no buttons, from the next frame on (1400, the shop, is not in
     * this program: home).
     */
    void changeScene(int id, int state, int frames) {
        // Only records the change. update applies it and clears the buttons at the start of the
        // next frame, so the current frame finishes on the old scene.
        pendingScene = id == SHOP ? HOME : id;
        pendingState = state;
        setAnimation(frames);
    }

    /** Clears overlay layers 1 to layers and builds the scene's grids. */
    void setupScreen(int layers) {
        clearOverlay(layers);
        // Only these two scenes build grids; for any other scene this only clears the overlay.
        if (scene == PET_LIST) {
            grids[6][0] = PetListScreen.getInstance(this).buildList(selectedPet);
            PetListScreen.updateEnabled(this, grids[6][0]);
        } else if (scene == HOUSE_BG) {
            grids[0][0] = HousePurchaseScene.obtain(this).createItemGrid();
        }
    }

    ItemGrid getGrid(int group, int i) {
        return grids[group][i];
    }

    void update() {
        if (pendingScene >= 0) {
            scene = pendingScene;
            state = pendingState;
            pendingScene = -1;
            // The old scene's buttons are dropped, so the new scene must add its own.
            buttons.clear();
        }
        // Read once per frame, before anything else, so every check in the frame sees the same
        // tap.
        pressedButton = buttons.at(false);
        if (messageShowing || yesNoShowing) {
            int answer = -1;
            for (int k = 0; k < (yesNoShowing ? 2 : 1); k++) {
                // A later button would overwrite an earlier one, but the buttons do not overlap,
                // so at most one answers.
                answer = view.isTapped(dialogButtonX(k), 580, 100, 60) ? k : answer;
            }
            // Back also closes the message. yesSelected is true only when button 0 of a yes/no was
            // tapped.
            if (answer >= 0 || backPressed) {
                yesSelected = yesNoShowing && answer == 0;
                messageShowing = false;
                yesNoShowing = false;
            }
            // Clears the tap, the pressed button and back before the scene runs, so the scene
            // cannot react to input made on the dialog.
            clearInput();
        }
        overlay.update();
        // Counts down to 0 and stays there.
        timers[0] = Math.max(0, timers[0] - 1);
        frameCount++;
        switch (scene) {
            case PET_LIST:
                PetListScreen.getInstance(this).updateState();
                break;
            case PAGES:
                PageGridScene.obtain(this).update();
                break;
            case HOUSE_BG:
                HousePurchaseScene.obtain(this).update();
                break;
            default:
                HomeScene.obtain(this).update();
        }
        // Ends the tap even if the scene never read it, so a release never carries into the next
        // frame.
        view.endFrame();
        backPressed = false;
    }

    void draw() {
        switch (scene) {
            case PET_LIST:
                PetListScreen.getInstance(this).draw();
                break;
            case PAGES:
                PageGridScene.obtain(this).draw();
                break;
            case HOUSE_BG:
                HousePurchaseScene.obtain(this).draw();
                break;
            default:
                HomeScene.obtain(this).draw();
        }
        // Only layer 0 buttons are drawn here.
        buttons.draw(0);
        hud.draw();
        SceneTransition.draw(this);
        if (hasSelection) {
            DialogScreen.getInstance(this).draw();
        }
        if (messageShowing || yesNoShowing) {
            // Dims the whole view, margins included, at half alpha behind the window.
            fillScreen(0x80000000);
            drawWindow(40, 300, 560, 360);
            graphics.setColor(0, 0, 0);
            graphics.resetFont();
            // Lines are 44 units apart from y 360, centred on x 320 by anchor 1.
            view.drawWrappedText(graphics, dialogText, graphics.width / 2, 360, 44, 1);
            for (int k = 0; k < (yesNoShowing ? 2 : 1); k++) {
                // Sprites 13 and 14 are the yes and no buttons; sprite 15 is the OK button.
                graphics.drawSprite(getSprite(yesNoShowing ? 13 + k : 15), dialogButtonX(k), 580, 0);
            }
        }
        // Drawn last, so the fade covers everything, dialogs included.
        overlay.draw(0);
    }

    /** Buttons by id (0 to 99), each with its sprite, place and layer; only those of the shown layer answer. */
    final class Buttons {
        final boolean[] enabled = new boolean[100];
        final int[] widths = new int[100];
        private final int[] heights = new int[100];
        private final int[] spriteIds = new int[100];
        private final int[] layers = new int[100];
        private final int[] x = new int[100];
        private final int[] y = new int[100];
        private int layer;

        void clear() {
            // A sprite id of -1 marks a slot unused. The other arrays keep their old values until
            // add overwrites them.
            Arrays.fill(spriteIds, -1);
            // Resets to layer 0 for the next scene's buttons.
            layer = 0;
        }

        /** Buttons added from now on go on layer, the one that answers. */
        void show(int layer) {
            this.layer = layer;
        }

        void add(int id, int spriteId) {
            spriteIds[id] = spriteId;
            layers[id] = layer;
            enabled[id] = true;
            // The size comes from the sprite, which is loaded if needed, so the hit area matches
            // the picture.
            widths[id] = spriteWidth(spriteId);
            heights[id] = spriteHeight(spriteId);
        }

        /** Draws the buttons of layer, the disabled ones faded. */
        void draw(int layer) {
            for (int id = 0; id < spriteIds.length; id++) {
                if (spriteIds[id] >= 0 && layers[id] == layer) {
                    // Disabled buttons are drawn at 40% opacity. Alpha is reset after each button
                    // so other sprites are not affected.
                    graphics.setAlpha(enabled[id] ? 1 : 0.4f);
                    graphics.drawSprite(getSprite(spriteIds[id]), x[id], y[id], 0);
                    graphics.resetAlpha();
                }
            }
        }

        /** The enabled button of the shown layer that is held (held) or tapped in this frame, or -1. */
        int at(boolean held) {
            // Where buttons overlap, the lowest id wins.
            for (int id = 0; id < spriteIds.length; id++) {
                if (spriteIds[id] >= 0 && layers[id] == layer && enabled[id]
                        && (held ? view.isTouching(x[id], y[id], widths[id], heights[id]) : view.isTapped(x[id], y[id], widths[id], heights[id]))) {
                    return id;
                }
            }
            return -1;
        }
    }

    /** Black layers over the screen that fade to an alpha; layer 0 is the screen's fade-in. */
    final class Overlay {
        private final int[] alpha = new int[4];
        private final int[] target = new int[4];
        private final int[] step = new int[4];

        void fadeTo(int layer, int alpha, int frames) {
            target[layer] = alpha;
            // The per-frame step is at least 1. Fading from 255 to 0 over 16 frames gives a step
            // of 15, so it reaches 0 after 17 frames.
            step[layer] = Math.max(1, Math.abs(alpha - this.alpha[layer]) / Math.max(1, frames));
        }

        void update() {
            for (int l = 0; l < alpha.length; l++) {
                // Moves at most one step toward the target and lands exactly on it.
                alpha[l] += Math.max(-step[l], Math.min(step[l], target[l] - alpha[l]));
            }
        }

        void draw(int layer) {
            if (alpha[layer] > 0) {
                // Shifting alpha into the top byte gives black at that opacity, e.g. 128 gives
                // 0x80000000.
                fillScreen(alpha[layer] << 24);
            }
        }
    }

    /** The coins, at the top right while shown. */
    final class Hud {
        private boolean shown;

        void show() {
            shown = true;
        }

        void hide() {
            shown = false;
        }

        void draw() {
            if (shown) {
                drawWindow(430, 10, 200, 56);
                graphics.setColor(0, 0, 0);
                graphics.resetFont();
                // Centred at x 530, the middle of the window that runs from 430 to 630.
                graphics.drawText("金汤匙 " + coins, 530, 38, 3);
            }
        }
    }

    static final class Flags {
        final boolean[] bits = new boolean[64];

        boolean isSet(int i) {
            // bits has 64 entries, so i must be 0 to 63.
            return bits[i];
        }
    }

    /** Item names and limits: the pets of petIds, item 99 and the house backgrounds 5, 7 and 8. */
    static final class ItemData {
        /**
         * Ids that the constructor does not set have a null name and a limit of 0, so grantItem
         * never fills a slot for them.
         */
        final String[] names = new String[100];
        final int[] maxCounts = new int[100];

        ItemData() {
            String[] pets = {"小猫", "小狗", "兔子", "仓鼠", "小鸟", "企鹅"};
            for (int i = 0; i < pets.length; i++) {
                names[20 + i] = pets[i];
                // Each pet can be held up to 3 times, item 99 up to 10 times and each house once.
                maxCounts[20 + i] = 3;
            }
            names[99] = "宠物蛋";
            maxCounts[99] = 10;
            names[5] = "花园的屋子";
            names[7] = "海边的屋子";
            names[8] = "森林的屋子";
            maxCounts[5] = 1;
            maxCounts[7] = 1;
            maxCounts[8] = 1;
        }
    }
}

/*
 * Drives a shop screen that sells house background styles. update() runs a state machine keyed on
 * game.state, and draw() renders what the drawMode set by that machine allows. On entry a store
 * controller is created and polled until its status settles; an error shows the store's message
 * and returns home, otherwise the product grid becomes interactive. Tapping a product applies an
 * owned background through PurchaseChecks or asks to buy an unowned one, then polls the purchase
 * status. Button 10 passes a connection check before reaching the restore question that button 11
 * opens directly, and the menu runs a SceneTransition overlay before the grid screen is rebuilt.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Rect;
import jp.co.cymevan.engine.core.Graphics;
import jp.co.cymevan.engine.core.Sprite;
import jp.co.cymevan.spoonpetatsume.billing.Inventory;

public final class HousePurchaseScene extends Scene {
    /**
     * One instance serves every visit; obtain() creates it lazily.
     */
    private static HousePurchaseScene instance;

    private HousePurchaseScene() {
    }

    /**
     * Creates the instance on the first call and attaches the given game on every call, so later
     * visits reuse the same object with the current game.
     */
    static HousePurchaseScene obtain(GameUtils game) {
        if (instance == null) {
            instance = new HousePurchaseScene();
        }
        instance.attach(game);
        return instance;
    }

    /**
     * game.state is the state machine's position; setState jumps to a case, while advanceState
     * steps to the next number.
     */
    private void setState(int state) {
        this.game.state = state;
    }

    /**
     * The hint is set only while the house is not expanded. State 101 sends the player back to the
     * shop once such a message has been dismissed.
     */
    private void setExpandHintIfLimited() {
        if (!this.game.isHouseExpanded()) {
            this.game.setSystemMessage(this.game.format("扩展屋子后%r即可购买"));
        }
    }

    private void advanceState() {
        this.game.state++;
    }

    /**
     * Runs one step per call. result is true only in the steps that set it, and its meaning lies
     * with the caller.
     */
    final boolean update() {
        boolean result = false;
        switch (this.game.state) {
            case 0:
                this.game.setupScreen(2);
                this.game.clearInput();
                this.game.buttons.clear();
                SceneTransition.reset(this.game);
                this.game.prepareScreen();
                // A new ShopController is built on each entry and asked to refresh its inventory;
                // state 1 then waits on its status.
                this.game.store = new ShopController(this.game);
                this.game.store.refreshInventory();
                // Timeout for the store query, checked through isTimerDone(0) in state 1.
                this.game.setCountDownFrameTimer(400);
                // In drawMode 1, draw() skips the grid; state 100 switches to mode 2 to show it.
                this.game.drawMode = 1;
                advanceState();
                break;
            case 1:
                // Gives up waiting for the store once the timer has run out
                if (this.game.isTimerDone(0)) {
                    // Marking the store failed gives it a non-zero status, so state 50 reports its
                    // errorMessage.
                    this.game.store.setStatus(1);
                    setState(50);
                    break;
                }
                // The status is read only after the activity stops being busy. Status 0 opens the
                // grid, and any other value takes the error path.
                if (!this.game.activity.busy) {
                    switch (this.game.store.getStatus()) {
                        case 0:
                            setState(100);
                            setExpandHintIfLimited();
                            break;
                        default:
                            setState(50);
                            break;
                    }
                    result = true;
                }
                break;
            // Error path: plays the error sound and shows the store's message, and state 51 waits
            // for it to close before returning home.
            case 50:
                this.game.playErrorSe();
                this.game.setSystemMessage(this.game.format(this.game.store.errorMessage));
                advanceState();
                result = true;
                break;
            case 51:
                if (!this.game.messageShowing) {
                    this.game.changeScene(GameUtils.HOME, 0, 4);
                    advanceState();
                }
                break;
            // Rebuilds the grid screen's buttons. It is re-entered after a cancel, a failed
            // purchase, a restore question, a failed connection or a closed menu, so the button
            // set is fresh each time.
            case 100:
                this.game.clearInput();
                this.game.buttons.clear();
                SceneTransition.reset(this.game);
                this.game.setMenuButton(0);
                this.game.setHouseButton(5);
                // Button 10 is added only for non-Latin locales. It is centred horizontally from
                // its own width and placed at y 820.
                if (!this.game.isLatinLocale()) {
                    this.game.addButton(10, 333);
                    int buttonX = this.graphics.centerX(this.game.buttons.widths[10]);
                    this.game.setButtonPosition(10, buttonX, 820);
                }
                this.game.drawMode = 2;
                advanceState();
                result = true;
                break;
            case 101: {
                // Back returns to the shop when returnToShop is set and clears the flag, so the
                // detour applies once; otherwise it goes home.
                if (this.game.isBackPressed()) {
                    this.game.playDecideSe();
                    this.game.closeMenus();
                    this.game.clearInput();
                    if (this.game.returnToShop) {
                        this.game.returnToShop = false;
                        this.game.changeScene(GameUtils.SHOP, 0, 4);
                        break;
                    }
                    this.game.changeScene(GameUtils.HOME, 0, 4);
                    break;
                }
                if (this.game.isHomePressed()) {
                    this.game.playDecideSe();
                    this.game.closeMenus();
                    this.game.clearInput();
                    this.game.changeScene(GameUtils.HOME, 0, 4);
                    break;
                }
                // The menu opens the transition overlay; state 1000 runs it and comes back to 100
                // once it has closed.
                if (this.game.isMenuPressed()) {
                    SceneTransition.open(this.game, -1);
                    setState(1000);
                    result = true;
                    break;
                }
                // Once the entry hint is gone and the house is still not expanded, the player is
                // sent back to the shop, so a house that is not expanded never reaches the grid
                // handling below.
                if (!this.game.messageShowing && !this.game.isHouseExpanded()) {
                    this.game.changeScene(GameUtils.SHOP, 0, 4);
                    break;
                }
                if (this.game.isButtonReleased(11)) {
                    setState(150);
                    break;
                }
                if (this.game.isButtonReleased(10)) {
                    this.game.playDecideSe();
                    setState(500);
                    break;
                }
                ItemGrid grid = this.game.getGrid(0, 0);
                if (grid != null) {
                    grid.update(this.touch);
                    // A touched cell is handled only when the house is expanded; otherwise the
                    // expand hint is shown again.
                    if (grid.getTouchedIndex(this.touch) >= 0) {
                        if (!this.game.isHouseExpanded()) {
                            setExpandHintIfLimited();
                            break;
                        }
                        // The selected cell's value is used as the index into store.catalog.skus
                        // and the store's item getters.
                        int product = grid.getSelectedValue();
                        ShopController store = this.game.store;
                        boolean owned;
                        // Without a loaded inventory nothing counts as owned, so each tap leads to
                        // the purchase question.
                        if (store.inventory == null) {
                            owned = false;
                        } else {
                            Inventory inventory = store.inventory;
                            String sku = store.catalog.skus[product];
                            owned = inventory.purchaseMap.containsKey(sku);
                        }
                        // Already bought items are applied directly instead of being purchased again
                        if (owned) {
                            this.game.selectedBg = this.game.store.getItemId(product);
                            // Only a background that differs from the current one starts the
                            // change in state 400; tapping the current one does nothing.
                            if (this.game.selectedBg != this.game.getCurrentBg()) {
                                setState(400);
                            }
                            break;
                        }
                        this.game.playDecideSe();
                        // Kept for the purchase call in state 102 and the result message in state
                        // 103.
                        this.game.selectedProduct = grid.getSelectedValue();
                        this.game.setYesNo(this.game.format("【%s】确定要%%r购买吗？",
                                new Object[]{this.game.store.getItemName(this.game.selectedProduct)}));
                        advanceState();
                    }
                }
                break;
            }
            case 102:
                // The answer is read only after the yes/no dialog has closed.
                if (!this.game.yesNoShowing) {
                    if (this.game.isYesSelected()) {
                        // A false result from purchase() plays the cancel sound and returns to the
                        // grid; true moves to 103 to poll the outcome.
                        if (this.game.store.purchase(this.game.selectedProduct)) {
                            this.game.playDecideSe();
                            advanceState();
                            break;
                        }
                        this.game.playCancelSe();
                        setState(100);
                        break;
                    }
                    this.game.playCancelSe();
                    setState(100);
                }
                break;
            case 103: {
                // purchasing stays true while getStatus() is negative; any status of 0 or more
                // ends the wait.
                this.game.purchasing = true;
                int purchaseResult = this.game.store.getStatus();
                if (purchaseResult >= 0) {
                    this.game.purchasing = false;
                    // Success sets nextState 0, so state 104 restarts the scene from setup and
                    // reloads the store. A failure shows errorMessage and returns to the grid at
                    // 100.
                    switch (purchaseResult) {
                        case 0:
                            this.game.setSystemMessage(this.game.format("【%s】已经%%r购买了！",
                                    new Object[]{this.game.store.getItemName(this.game.selectedProduct)}));
                            this.game.nextState = 0;
                            break;
                        default:
                            this.game.setSystemMessage(this.game.format(this.game.store.errorMessage));
                            this.game.nextState = 100;
                            break;
                    }
                    advanceState();
                }
                break;
            }
            case 104:
                if (!this.game.messageShowing) {
                    setState(this.game.nextState);
                }
                break;
            case 110:
                if (!this.game.messageShowing) {
                    this.game.changeScene(GameUtils.HOME, 0, 4);
                }
                break;
            // Restore question. Yes re-queries the inventory, and either answer returns to the
            // grid.
            case 150:
                this.game.setYesNo(this.game.format("要将本页面购买的%r【样式变更】进行复原吗？"));
                advanceState();
                result = true;
                break;
            case 151:
                if (!this.game.yesNoShowing) {
                    if (this.game.isYesSelected()) {
                        this.game.store.refreshInventory();
                    }
                    setState(100);
                }
                break;
            // The background change runs through PurchaseChecks in states 400 and 401, and their
            // return value is passed through as the result.
            case 400:
                result = PurchaseChecks.updateBgChange(this.game);
                break;
            case 401:
                result = PurchaseChecks.finishBgChange(this.game);
                break;
            case 500:
                // Connection state 2 fails at once with the connection message. Any other value
                // moves to 501, which polls until the connection stops running.
                if (this.game.activity.getConnectionState() == 2) {
                    this.game.setSystemMessage(this.game.format("通信失败了%r请确认信号情况或终端设定%r情况后再试"));
                    setState(510);
                } else {
                    advanceState();
                }
                result = true;
                break;
            case 501:
                this.game.activity.pollConnection();
                if (!this.game.activity.connection.running) {
                    if (this.game.activity.connection.failed) {
                        this.game.setSystemMessage(this.game.format("通信失败了%r请确认信号情况或终端设定%r情况后再试"));
                        setState(510);
                        break;
                    }
                    advanceState();
                }
                break;
            // The connection succeeded, so the flow continues to the restore question.
            case 502: {
                setState(150);
                break;
            }
            // After a connection failure, waits for the message to close and then rebuilds the
            // grid screen.
            case 510:
                if (!this.game.messageShowing) {
                    setState(100);
                }
                break;
            // Runs the menu transition each frame until it reports closed, then rebuilds the grid
            // screen in 100.
            case 1000:
                result = SceneTransition.update(this.game);
                if (!SceneTransition.isOpen(this.game)) {
                    setState(100);
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Draws the background, a header sprite raised above the top margin, the grid in drawMode 2, a
     * busy indicator while the activity is busy, and a footer sprite at 80% size.
     */
    final void draw() {
        this.game.drawBackground(180);
        int x = this.graphics.width / 2;
        this.graphics.drawSprite(this.game.getSprite(256), x, (-this.graphics.margin) - 3, 1);
        switch (this.game.drawMode) {
            case 2:
                ItemGrid grid = this.game.getGrid(0, 0);
                if (grid != null) {
                    grid.updateScroll();
                    grid.applyClip();
                    // Each visible cell draws the thumbnail of its product's item. When the house
                    // is not expanded the cell is drawn at 70% alpha.
                    for (int i = 0; i < grid.cellCount; i++) {
                        if (grid.isCellVisible(i)) {
                            Rect rect = grid.getCellRect(i, false);
                            if (rect != null) {
                                int x0 = rect.left;
                                int y0 = rect.top;
                                int w = rect.width();
                                int h = rect.height();
                                // The cell value is the product index used for both the item id
                                // and the price.
                                int page = grid.getValue(i);
                                int iId = this.game.store.getItemId(page);
                                this.game.prepareItem(iId);
                                if (!this.game.isHouseExpanded()) {
                                    this.graphics.setAlpha(0.7f);
                                }
                                Graphics gfx = this.graphics;
                                Sprite thumbnail = PurchaseChecks.getBgThumbnail(this.game, iId);
                                gfx.drawSprite(thumbnail, x0, y0, 0);
                                // Items not owned yet show a price tag
                                if (!this.game.isItemOwned(iId)) {
                                    this.graphics.drawSprite(this.game.getSprite(100), x0 + 80, y0 + 25, 0);
                                    // The price tag anchor is 13 px in from the cell's right edge
                                    // and 8 px up from its bottom; a cell at x0 100 with width 160
                                    // gives x2 = 100 + 160 - 15 + 2 = 247.
                                    int x2 = ((x0 + w) - 15) + 2;
                                    int y2 = ((y0 + h) - 10) + 2;
                                    this.graphics.drawSprite(this.game.getSprite(254), x2, y2, 12);
                                    this.game.setPriceFont();
                                    // The price text starts left of the anchor by half the tag
                                    // sprite's width and above it by half its height less 2.
                                    int x3 = x2 - (this.game.spriteWidth(254) / 2);
                                    int y3 = y2 - ((this.game.spriteHeight(254) / 2) - 2);
                                    String priceStr = this.game.store.getPriceAt(page);
                                    Graphics gfx2 = this.graphics;
                                    gfx2.drawOutlinedText(priceStr, x3, y3, 3, 32, 32, 16, 16, 16, 0);
                                }
                                if (!this.game.isHouseExpanded() || !this.game.flags.isSet(21)) {
                                    this.graphics.resetAlpha();
                                }
                            }
                        }
                    }
                    this.graphics.resetClip();
                    break;
                }
                break;
        }
        if (this.game.activity.busy) {
            this.game.drawBusyIndicator();
        }
        Sprite sprite = this.game.getSprite(253);
        int x4 = this.graphics.width / 2;
        int y4 = this.graphics.getBottom() - 5;
        // Scales the footer to 80% with integer division; a 201-px wide sprite becomes 160 px.
        int w2 = (GameUtils.widthOf(sprite) * 80) / 100;
        int h2 = (GameUtils.heightOf(sprite) * 80) / 100;
        Graphics gfx3 = this.graphics;
        gfx3.drawScaled(sprite, x4, y4, w2, h2, 9);
    }

    /**
     * Builds the scrolling product grid with one cell per entry of ShopItems.productIndexes, laid
     * out in three columns with wrapping, and selects the first cell.
     */
    final ItemGrid createItemGrid() {
        ItemGrid grid = new ItemGrid(this.game, 100, 3);
        grid.setPosition(26, 120);
        grid.setSize(520, 214);
        grid.setLayout(3, 1);
        grid.columns = 3;
        grid.setSpacing(12, 12);
        grid.scrollStart = 0;
        // Each cell stores its product index as its value, which update() and draw() read back
        // with getSelectedValue and getValue.
        for (int product : ShopItems.productIndexes) {
            grid.setValue(grid.addCell(null), product);
        }
        grid.scrollable = true;
        grid.wrap = true;
        grid.build();
        grid.select(0);
        grid.animFrames = 60;
        return grid;
    }
}

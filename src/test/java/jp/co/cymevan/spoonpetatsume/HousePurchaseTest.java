/*
 * Exercises buying a house background through GameHost and StoreStandIn: a paid buy, an unpaid
 * buy, the hint shown without the f21 save value, a failed host setup, and picking a background
 * that the store already lists as bought.
 */
package jp.co.cymevan.spoonpetatsume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HousePurchaseTest {
    private static final Map<String, Integer> EXPANDED = Map.of("f21", 1);

    /**
     * Reads the saved preferences directly, with -1 as the default, so that a missing key is not
     * mistaken for a stored 0.
     */
    private static int savedInt(GameHost host, String key) {
        return host.activity.getSharedPreferences("save", Context.MODE_PRIVATE).getInt(key, -1);
    }

    @Test
    public void paidBuyOwnsTheBackground() {
        GameHost host = new GameHost(EXPANDED, true);
        host.store.paid = true;
        host.open(GameUtils.HOUSE_BG);
        // The pixel at (244, 300) changes from 0xFFFFE066 to 0xFF3FA9D6 once item 7 is owned, so
        // this checks that the drawing follows ownership.
        assertEquals(0xFFFFE066, host.shot().getPixel(244, 300));
        host.tap(280, 230);
        assertTrue(host.game.yesNoShowing);
        host.tap(250, 610);
        assertTrue(host.game.dialogText.contains("已经"));
        host.tap(320, 610);
        host.frames(10);
        assertEquals(101, host.game.state);
        assertTrue(host.game.isItemOwned(7));
        assertEquals(1, savedInt(host, "item7"));
        assertEquals(0xFF3FA9D6, host.shot().getPixel(244, 300));
    }

    @Test
    public void unpaidBuyShowsTheErrorAndReturnsToTheList() {
        GameHost host = new GameHost(EXPANDED, true).open(GameUtils.HOUSE_BG);
        host.tap(280, 230);
        host.tap(250, 610);
        // When unpaid, finishBuy answers RESPONSE_CODE 1, and the host shows this failure text.
        assertEquals("购买失败", host.game.dialogText);
        host.tap(320, 610);
        assertEquals(101, host.game.state);
        assertFalse(host.game.isItemOwned(7));
    }

    @Test
    public void notExpandedShowsTheHintThenLeavesForTheShop() {
        GameHost host = new GameHost(Map.of(), true).open(GameUtils.HOUSE_BG);
        assertTrue(host.game.dialogText.startsWith("扩展屋子后"));
        host.tap(320, 610);
        assertEquals(300, host.game.scene);
    }

    @Test
    public void setupFailureShowsTheErrorThenGoesHome() {
        GameHost host = new GameHost(EXPANDED, false).open(GameUtils.HOUSE_BG);
        assertEquals(51, host.game.state);
        assertTrue(host.game.dialogText.startsWith("道具清单获得失败"));
        host.tap(320, 610);
        assertEquals(300, host.game.scene);
    }

    @Test
    public void ownedBackgroundBecomesTheHouses() {
        GameHost host = new GameHost(EXPANDED, true);
        // The purchase of spoonpetatsume_12 is recorded before open, so it is already listed and
        // item 7 counts as owned. Tapping that item then sets and saves background 7 instead of
        // starting a buy.
        host.store.addPurchase("spoonpetatsume_12");
        host.open(GameUtils.HOUSE_BG);
        host.tap(280, 230);
        assertEquals(401, host.game.state);
        assertEquals(7, host.game.getCurrentBg());
        assertEquals(7, savedInt(host, "bg"));
        host.tap(320, 610);
        assertEquals(101, host.game.state);
    }
}

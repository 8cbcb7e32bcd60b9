/*
 * Checks the shop against StoreStandIn: a refresh that consumes a pending purchase and credits its
 * gold, message formatting with and without name tables, and catalog lookups by sku.
 */
package jp.co.cymevan.spoonpetatsume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    @Test
    public void refreshAppliesPurchasesAndTakesBackUnboughtItems() {
        GameHost host = new GameHost(Map.of("coins", 10, "item7", 1), true);
        host.store.addPurchase("spoonpetatsume_2");
        host.game.store = new ShopController(host.game);
        host.game.store.refreshInventory();
        host.until(() -> host.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        host.frames(1);
        assertEquals(0, host.game.store.getStatus());
        // 130 is the saved 10 coins plus the 120 gold that the catalog gives for spoonpetatsume_2.
        assertEquals(130, host.game.coins);
        assertTrue(host.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        // Item 7 was saved as owned, but the store lists no purchase for it, so after the refresh
        // it is no longer owned.
        assertFalse(host.game.isItemOwned(7));
        assertEquals(-1, host.game.itemSlots[7][0]);
        assertEquals("¥120", host.game.store.getPriceAt(5));
    }

    @Test
    public void formatPutsInNamesWhereTablesAreSet() {
        GameHost host = new GameHost(Map.of(), true);
        MessageFormatter formatter = new MessageFormatter();
        String message = "%pet %drawn %lucky %item %takara %bg";
        // Without name tables, every placeholder prints its number. The arguments map to pet 20,
        // item 5, takara 23, bg 7, lucky 21 and drawn 22.
        assertEquals("20 22 21 5 23 7", formatter.format(host.game, message, 20, 5, 23, 7, 21, 22));
        formatter.petNames = host.game.itemData.names;
        formatter.itemNames = host.game.itemData.names;
        formatter.takaraNames = host.game.itemData.names;
        formatter.bgNames = host.game.itemData.names;
        assertEquals("小猫 兔子 小狗 花园的屋子 仓鼠 海边的屋子", formatter.format(host.game, message, 20, 5, 23, 7, 21, 22));
        // Ids 0 and 1 for pet and lucky still print as numbers, even with the tables set.
        assertEquals("0 兔子 1 花园的屋子 仓鼠 海边的屋子", formatter.format(host.game, message, 0, 5, 23, 7, 1, 22));
    }

    @Test
    public void indexOfSkuRejectsEmptyAndUnknownSkus() {
        Catalog catalog = new Catalog();
        assertEquals(-1, catalog.indexOfSku(""));
        assertEquals(-1, catalog.indexOfSku(null));
        assertEquals(-1, catalog.getGoldAmount("spoonpetatsume_3"));
        assertEquals(120, catalog.getGoldAmount("spoonpetatsume_2"));
    }
}

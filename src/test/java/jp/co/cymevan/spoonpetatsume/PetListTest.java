/*
 * Checks the pet list built from saved item counts: which pets it shows and enables, the dialog
 * that a tapped pet opens, and a rebuilt list that leaves one pet out.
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
public class PetListTest {
    private static GameHost openList() {
        // Saves item20 with count 1 and item21 with count 3. From these, the list gets three
        // cells, with 99 in the first and pet 20 in the second.
        return new GameHost(Map.of("item20", 1, "item21", 3), true).open(GameUtils.PET_LIST);
    }

    @Test
    public void listsOwnedPetsAndOpensTheirDialog() {
        GameHost host = openList();
        ItemGrid grid = host.game.getGrid(6, 0);
        assertEquals(3, grid.cellCount);
        assertEquals(99, grid.getValue(0));
        assertEquals(20, grid.getValue(1));
        assertTrue(grid.enabled[1]);
        assertFalse(grid.enabled[2]);
        host.shot();
        host.tap(300, 265);
        assertEquals(201, host.game.state);
        assertEquals(20, host.game.selectedPet);
        host.shot();
        host.tap(320, 650);
        assertFalse(host.game.hasSelection);
        assertEquals(101, host.game.state);
        host.back();
        assertEquals(300, host.game.scene);
    }

    @Test
    public void fullPetsAreDisabledAndTheLastChosenIsLeftOut() {
        GameHost host = openList();
        host.tap(300, 362);
        assertEquals(101, host.game.state);
        // buildList(21) leaves pet 21 out, which gives two cells, and pet 20 is still second.
        ItemGrid grid = PetListScreen.getInstance(host.game).buildList(21);
        assertEquals(2, grid.cellCount);
        assertEquals(20, grid.getValue(1));
        host.game.grantItem(20);
        // The enabled flags are read again through updateEnabled after each grant. After one grant
        // of item 20, cell 1 stays enabled; after a second grant, it is disabled.
        PetListScreen.updateEnabled(host.game, grid);
        assertTrue(grid.enabled[1]);
        host.game.grantItem(20);
        PetListScreen.updateEnabled(host.game, grid);
        assertFalse(grid.enabled[1]);
    }
}

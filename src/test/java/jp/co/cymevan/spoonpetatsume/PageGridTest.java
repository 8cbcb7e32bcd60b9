/*
 * Checks that a tap on the page grid selects the page under it, both before and after a scroll,
 * and that CommonUtil.countOf counts occurrences of a marker.
 */
package jp.co.cymevan.spoonpetatsume;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import jp.co.cymevan.engine.core.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageGridTest {
    private static GameHost openPages() {
        return new GameHost(Map.of("v20", 10), true).open(GameUtils.PAGES);
    }

    @Test
    public void tappedPageOpensItsDetail() {
        GameHost host = openPages();
        host.tap(224, 320);
        assertEquals(5, host.game.selectedPage);
        assertEquals(102, host.game.state);
        host.shot();
        host.tap(60, 880);
        assertEquals(-1, host.game.selectedPage);
        host.tap(92, 560);
        assertEquals(-1, host.game.selectedPage);
        assertEquals(101, host.game.state);
    }

    @Test
    public void scrollingMovesTheHitGridWithTheTiles() {
        GameHost host = openPages();
        // After a drag of 200 pixels upward, the tap at (224, 240) selects page 9. Before any
        // scroll, the tap at (224, 320) selects page 5, so the hit areas follow the scrolled
        // tiles.
        host.drag(300, 700, 300, 500);
        host.tap(224, 240);
        assertEquals(9, host.game.selectedPage);
        assertEquals(2, CommonUtil.countOf("a%rb%rc", "%r"));
        assertEquals(0, CommonUtil.countOf("abc", "%r"));
    }
}

/*
 * Checks the host's starting scene and state, that picking a spoon sets save value 19 and stores
 * it, and that a menu tap can reach the PAGES scene.
 */
package jp.co.cymevan.spoonpetatsume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void startsAtHome() {
        GameHost host = new GameHost(Map.of(), true);
        assertEquals(300, host.game.scene);
        assertEquals(101, host.game.state);
        assertNotNull(host.shot());
    }

    @Test
    public void spoonPickerSavesTheChosenSpoon() {
        GameHost host = new GameHost(Map.of(), true);
        host.tap(580, 880);
        assertTrue(SpoonSelectScene.isActive(host.game));
        host.shot();
        host.tap(200, 490);
        assertEquals(3, host.game.saveValues[19]);
        assertFalse(host.game.buttons.enabled[53]);
        assertTrue(host.game.buttons.enabled[50]);
        // Tapping the spoon that is already chosen must leave both the value and the disabled
        // button 53 unchanged.
        host.tap(200, 490);
        assertEquals(3, host.game.saveValues[19]);
        assertFalse(host.game.buttons.enabled[53]);
        host.tap(160, 880);
        assertFalse(SpoonSelectScene.isActive(host.game));
        // The choice reaches the activity's save preferences under v19, the same index as
        // saveValues[19]. Reading the default 0 would show that it was never written.
        assertEquals(3, host.activity.getSharedPreferences("save", Context.MODE_PRIVATE).getInt("v19", 0));
    }

    @Test
    public void menuOpensAnotherScreen() {
        GameHost host = new GameHost(Map.of(), true);
        host.tap(60, 880);
        host.frames(10);
        host.shot();
        host.tap(320, 490);
        assertEquals(GameUtils.PAGES, host.game.scene);
    }
}

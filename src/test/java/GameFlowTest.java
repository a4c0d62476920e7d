import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The user's jobs in the order a player meets them, each driven through the keys of the running
 * game. Every step starts from the state the previous one left, so a failure early stops the rest.
 */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, LSK = -6, RSK = -7;

    @Test
    public void j1StartShowsSplashThenBootLoaderThenSoundPrompt() {
        assertTrue("sound prompt not reached, states " + Emu.STATES, Emu.await(4, 25000));
        int splash = Emu.STATES.indexOf(new Integer(2));
        int loader = Emu.STATES.indexOf(new Integer(5));
        assertTrue("states " + Emu.STATES, splash >= 0 && loader > splash
                && Emu.STATES.indexOf(new Integer(4)) > loader);
        assertEquals(39, Emu.i("lastCommandId"));
    }

    @Test
    public void j2SoundPromptYesSavesMusicAndEffectsOn() throws Exception {
        Emu.await(4, 25000);
        Emu.key(UP);
        assertEquals("UP selects the first answer", 1, Emu.i("lastCommandResult"));
        Emu.key(FIRE);
        assertTrue(Emu.await(6, 3000));
        byte[] o = Emu.record("IM2O");
        assertEquals(1, o[0]);
        assertEquals(1, o[1]);
    }

    @Test
    public void j3TitleFireOpensMainMenu() {
        assertTrue(Emu.await(6, 3000));
        Emu.key(FIRE);
        assertTrue(Emu.await(7, 3000));
    }

    @Test
    public void j4MainMenuCursorWrapsAndSkipsLockedRow() {
        assertTrue(Emu.await(7, 3000));
        int locked = -1;
        int[] rows = (int[]) Emu.get("menuItems");
        for (int i = 0; i < Emu.i("visibleCount"); i++) {
            if (rows[i] < 0) {
                locked = i;
            }
        }
        assertEquals("row 176 is locked before progress", 176, rows[locked] & 0xfffffff);
        Emu.key(UP);
        assertEquals(Emu.i("visibleCount") - 1, Emu.i("selectedIndex"));
        Emu.key(DOWN);
        assertEquals(0, Emu.i("selectedIndex"));
        for (int i = 1; i < locked; i++) {
            Emu.key(DOWN);
        }
        assertEquals(locked - 1, Emu.i("selectedIndex"));
        Emu.key(DOWN);
        assertEquals(locked + 1, Emu.i("selectedIndex"));
        Emu.key(UP);
        assertEquals(locked - 1, Emu.i("selectedIndex"));
    }

    @Test
    public void j5OptionsMusicOffIsSaved() throws Exception {
        assertTrue(Emu.await(7, 3000));
        while (Emu.row() != 69) {
            Emu.key(DOWN);
        }
        Emu.key(FIRE);
        assertTrue("options", Emu.await(8, 3000));
        Emu.key(FIRE);
        assertTrue("music on/off", Emu.await(9, 3000));
        assertEquals("cursor starts on the current value, on", 0, Emu.i("selectedIndex"));
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertTrue(Emu.await(8, 3000));
        byte[] o = Emu.record("IM2O");
        assertEquals("music off", 0, o[0]);
        assertEquals("effects kept", 1, o[1]);
        Emu.key(RSK);
        assertTrue(Emu.await(7, 3000));
    }

    @Test
    public void j6NewGameLoadsToFullThenFireStartsLevel() {
        assertTrue(Emu.await(7, 3000));
        Emu.key(DOWN);
        Emu.key(UP);
        assertEquals("new game", 66, Emu.row());
        Emu.key(FIRE);
        assertTrue("level loader", Emu.await(5, 5000));
        for (int i = 0; i < 300 && Emu.get("done") == Boolean.FALSE; i++) {
            Emu.sleep(50);
        }
        assertEquals(100, 100 * Emu.i("progress") / Emu.i("loadingStepCount"));
        Emu.sleep(300);
        assertEquals("waits for FIRE", 5, GameCanvas.currentState);
        Emu.key(FIRE);
        assertTrue(Emu.await(13, 3000));
    }

    @Test
    public void j7QuitFromPauseMenuEndsMidlet() throws Exception {
        assertTrue(Emu.await(13, 3000));
        Emu.sleep(600);
        Emu.key(LSK);
        assertTrue("pause menu", Emu.await(10, 3000));
        Emu.key(UP);
        assertEquals(74, Emu.row());
        Emu.key(FIRE);
        Emu.sleep(600);
        assertEquals(43, Emu.i("lastCommandId"));
        Emu.key(UP);
        Emu.key(FIRE);
        for (int i = 0; i < 40 && Emu.currentMidlet() == GloftIRO2.instance; i++) {
            Emu.sleep(50);
        }
        assertEquals(-1, GameCanvas.threadState);
        assertFalse(Emu.currentMidlet() == GloftIRO2.instance);
    }
}

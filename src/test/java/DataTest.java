import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The built string tables and level pack, read through the game's own loaders. Those share the
 * pack reader and level statics with the game loop, so the loop is held paused meanwhile.
 */
@RunWith(Emu.class)
public class DataTest {
    /**
     * Whether the loop ran before holdGame paused it, so releaseGame resumes only a loop it
     * stopped itself.
     */
    private static boolean paused;

    @BeforeClass
    public static void holdGame() {
        paused = hold();
    }

    @AfterClass
    public static void releaseGame() {
        release(paused);
    }

    /** Waits for boot loading to end (or the game to have ended), then pauses the loop. */
    static boolean hold() {
        // Polls up to 500 times 50 ms, 25 s in all, until Emu.watch has seen state 4 or the game
        // thread reports -1. On timeout it pauses anyway.
        for (int i = 0; i < 500 && !Emu.STATES.contains(new Integer(4)) && GameCanvas.threadState != -1; i++) {
            Emu.sleep(50);
        }
        // Taken before pausing, so it reflects the game's own state rather than this pause.
        boolean wasRunning = Emu.get("appPaused") == Boolean.FALSE;
        GameCanvas.pauseGame();
        // Leaves the loop time to notice the pause before tests touch the statics it shares.
        Emu.sleep(200);
        return wasRunning;
    }

    /** Drops any level a test loaded, as a new game does, and resumes the loop if it ran. */
    static void release(boolean wasRunning) {
        // Runs even when the loop was not running, so no level a test loaded stays behind.
        call("clearAllState");
        if (wasRunning) {
            GameCanvas.instance.resumeGame();
        }
    }

    /** Calls a private static GameCanvas method whose parameters are int, boolean, byte[] or InputStream. */
    static Object call(String name, Object... args) {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            // Matches on name and argument count only, and the first such method found is invoked.
            // Arguments arrive boxed, so an int parameter takes an Integer.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    // The cause of an InvocationTargetException is the game's own exception, so
                    // failing with it shows where the game threw.
                    throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static void set(String name, Object value) throws ReflectiveOperationException {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Level 0 the way a new game loads it: shape sets from entry 9 of "/3", then the level. */
    static void loadLevel0() {
        loadLevel(0);
    }

    static void loadLevel(int level) {
        call("clearAllState");
        GameCanvas.openFile("/3");
        // readEntry reads from the file openFile just opened, so the order of these two calls
        // matters.
        byte[] shapes = GameCanvas.readEntry(9);
        call("loadLevel", level, false, shapes);
    }

    @Test
    public void languageTableReadsBackThroughTheCache() {
        call("clearStringCache");
        GameCanvas.openFile("/EN");
        call("seekEntry", 0);
        // This is the stream that seekEntry left positioned at entry 0.
        call("readStringTable", (InputStream) Emu.get("dataStream"));
        call("releaseBuffer");
        call("buildStringCache");
        assertTrue(Emu.i("stringCount") > 1);
        String s = (String) call("getStringAt", 1);
        assertNotNull(s);
        assertFalse(s.length() == 0);
    }

    @Test
    public void systemTableReadsBack() throws Exception {
        set("stringTableBytes", null);
        call("loadStringTable", "/1");
        assertFalse(GameCanvas.getString(42).length() == 0);
    }

    /** The wave of "/0": a drop starts at its spawn point (0 at angleEast), radial lines go all round. */
    @Test
    public void waveTableIsACosineAllRound() {
        call("loadCosineTable", "/0", new Integer(176), new Integer(0));
        for (int a = -256; a <= 256; a++) {
            // A full turn is 256 angle units and the table scales to 256, so a = 64 should give 0
            // and a = 128 should give -256. The range covers two turns, negative angles included,
            // and the tolerance of 1 allows for integer rounding.
            assertEquals("angle " + a, 256 * Math.cos(a * Math.PI / 128), GameCanvas.cosineOf(a), 1.0);
        }
    }

    @Test
    public void everyLevelParsesIntoObjectsRoadAndPlayer() {
        for (int level = 8; level >= 0; level--) {
            // Cleared so the assertion below proves this load made a player, rather than finding
            // the one from the previous level.
            GameObject.player = null;
            loadLevel(level);
            assertTrue("records of level " + level, GameObject.objectTypes.length > 0);
            assertTrue("road pieces of level " + level, GameCanvas.roadPieceCount > 0);
            assertNotNull("player of level " + level, GameObject.player);
            // The per-object arrays run in step: there is one X for each type record.
            assertEquals(GameObject.objectTypes.length, GameObject.objectX.length);
        }
    }
}

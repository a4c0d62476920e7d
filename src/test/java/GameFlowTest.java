/*
 * Drives the running game through its real key handlers, one player job per test, and checks the
 * result in GameCanvas and GameObject statics read by reflection and in the saved record stores.
 * NAME_ASCENDING fixes the run order, so each test begins with an Emu.await on the state number
 * the previous test left, and a failed wait stops that test at once. Tests sharing a prefix sort
 * by the next letter: "j13Checkpoint" runs before "j13Fall" and "j22Hard" before "j22Scenery". The
 * small helpers below bundle the key sequences and polling loops that many of the steps repeat.
 */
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
 * Where a job sits far into a level, a step may move the player or set a field to get there
 * quickly; the job itself still runs through the game's own code.
 */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    /**
     * Key codes passed straight to keyPressed and keyReleased; the digit and '*' keys are sent as
     * their character codes instead, such as 53, 42 and 48 plus a digit.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /** Writes a GameCanvas static field; most are private. */
    static void set(String name, Object value) {
        // Any reflection failure becomes an AssertionError, so a renamed field fails the calling
        // test instead of forcing every step to declare a checked exception.
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the menu cursor onto the row with string id and confirms it. */
    static void pick(int id) {
        // The DOWN and UP pair leaves the cursor on the same row; the menu has handled two key
        // presses before the search below reads the row.
        Emu.key(DOWN);
        Emu.key(UP);
        // At most 12 DOWN presses; because the cursor wraps (see j04), this reaches any row of a
        // menu up to 13 rows long. If the id is never found, the assert reports the row where the
        // search stopped.
        for (int i = 0; i < 12 && Emu.row() != id; i++) {
            Emu.key(DOWN);
        }
        assertEquals(id, Emu.row());
        Emu.key(FIRE);
    }

    /** Answers the popup on screen (checked by id) with yes. */
    static void yes(int popup) {
        // The popup needs time to open before its text id can be read. UP selects the first answer
        // (j02 shows it sets dialogChoice to 1), and that answer is taken as yes.
        Emu.sleep(600);
        assertEquals(popup, Emu.i("dialogTextId"));
        Emu.key(UP);
        Emu.key(FIRE);
    }

    /** From the level loader: waits for 100 %, then FIRE starts the level. */
    static void play() {
        // State 5 is the level loader. The flag loop then waits up to 300 × 50 ms = 15 s for
        // loading to finish, the same wait j09 uses.
        assertTrue("level loader", Emu.await(5, 8000));
        Emu.sleep(200);
        for (int i = 0; i < 300 && Emu.get("loadingDone") == Boolean.FALSE; i++) {
            Emu.sleep(50);
        }
        Emu.sleep(300);
        Emu.key(FIRE);
        // State 13 is the level in play; the sleep afterwards lets it run a few frames before the
        // caller moves on.
        assertTrue("level", Emu.await(13, 3000));
        Emu.sleep(600);
    }

    static void pause() {
        // LSK during play opens the pause menu, state 10.
        Emu.key(LSK);
        assertTrue("pause menu", Emu.await(10, 3000));
    }

    /** Holds a key until the player is the given whole units ahead, or ms run out. */
    static void hold(int code, int y, long ms) {
        // The key stays pressed while the loop polls. y << 8 turns whole units into posY's scale
        // with 8 fraction bits, so y 500 means posY 128000. The step reports neither a reached
        // goal nor a timeout; callers assert on the position or its effects themselves.
        GameCanvas.instance.keyPressed(code);
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end
                && GameObject.player.posY < y << 8; ) {
            Emu.sleep(20);
        }
        GameCanvas.instance.keyReleased(code);
        Emu.sleep(120);
    }

    /** Steers left off the road and waits until the fall ends in a respawn or game over. */
    static void fall() {
        // Player state 0 is taken as normal driving. Steering left is held for up to 100 × 30 ms =
        // 3 s until the state leaves 0, meaning the player has left the road.
        GameCanvas.instance.keyPressed(LEFT);
        for (int i = 0; i < 100 && GameObject.player.state == 0; i++) {
            Emu.sleep(30);
        }
        GameCanvas.instance.keyReleased(LEFT);
        // The next wait lasts up to 5 s, until the player is back in state 0 with the fade
        // finished (a respawn) or runEnded is set (game over).
        for (int i = 0; i < 100 && (GameObject.player.state != 0 || Emu.i("fadeAmount") > 0)
                && !GameCanvas.runEnded; i++) {
            Emu.sleep(50);
        }
    }

    /** Waits up to ms for a quick-time event to start (want true) or end (want false). */
    static boolean qte(boolean want, long ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Emu.sleep(10)) {
            // qteType is negative when no event runs, so comparing "is running" with want serves
            // both waiting for a start and waiting for an end.
            if ((Emu.i("qteType") >= 0) == want) {
                return true;
            }
        }
        return false;
    }

    static void teleport(int y) {
        // Jumps the player straight to a road position in the same fixed-point scale, skipping
        // everything in between.
        GameObject.player.posY = y << 8;
    }


    @Test
    public void j01StartShowsSplashThenBootLoaderThenSoundPrompt() {
        // Emu.watch records each distinct state from start-up, and indexOf finds the first time
        // each one appeared. The order must be splash (2), then loader (5), then sound prompt (4).
        assertTrue("sound prompt not reached, states " + Emu.STATES, Emu.await(4, 25000));
        int splash = Emu.STATES.indexOf(new Integer(2));
        int loader = Emu.STATES.indexOf(new Integer(5));
        assertTrue("states " + Emu.STATES, splash >= 0 && loader > splash
                && Emu.STATES.indexOf(new Integer(4)) > loader);
        // The prompt on screen must be text id 39.
        assertEquals(39, Emu.i("dialogTextId"));
    }

    @Test
    public void j02SoundPromptYesSavesMusicAndEffectsOn() throws Exception {
        // The result is not asserted again, because j01 already checked that state 4 was reached.
        Emu.await(4, 25000);
        Emu.key(UP);
        assertEquals("UP selects the first answer", 1, Emu.i("dialogChoice"));
        Emu.key(FIRE);
        assertTrue(Emu.await(6, 3000));
        // In record IM2O, byte 0 holds the music flag and byte 1 the effects flag, as the j05
        // messages name them.
        byte[] o = Emu.record("IM2O");
        assertEquals(1, o[0]);
        assertEquals(1, o[1]);
    }

    @Test
    public void j03TitleFireOpensMainMenu() {
        assertTrue(Emu.await(6, 3000));
        // FIRE on the title (state 6) opens the main menu (state 7).
        Emu.key(FIRE);
        assertTrue(Emu.await(7, 3000));
    }

    @Test
    public void j04MainMenuCursorWrapsAndSkipsLockedRow() {
        assertTrue(Emu.await(7, 3000));
        // A locked row has a negative entry (the sign bit is set); masking with 0xfffffff removes
        // the flag bits and leaves the string id. The loop keeps the last locked index it finds.
        int locked = -1;
        int[] rows = (int[]) Emu.get("menuItems");
        for (int i = 0; i < Emu.i("menuLength"); i++) {
            if (rows[i] < 0) {
                locked = i;
            }
        }
        assertEquals("row 176 is locked before progress", 176, rows[locked] & 0xfffffff);
        // UP from row 0 wraps to the last row, and DOWN from there wraps back to 0.
        Emu.key(UP);
        assertEquals(Emu.i("menuLength") - 1, Emu.i("selectedIndex"));
        Emu.key(DOWN);
        assertEquals(0, Emu.i("selectedIndex"));
        // From row 0, locked − 1 presses reach the row above the locked one, and one more DOWN
        // jumps over it. With locked 3, the presses reach row 2, then DOWN lands on row 4 and UP
        // returns to row 2.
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
    public void j05OptionsMusicOffIsSaved() throws Exception {
        assertTrue(Emu.await(7, 3000));
        // Row 69 opens the options screen, state 8; FIRE there opens the music on/off list, state
        // 9.
        while (Emu.row() != 69) {
            Emu.key(DOWN);
        }
        Emu.key(FIRE);
        assertTrue("options", Emu.await(8, 3000));
        Emu.key(FIRE);
        assertTrue("music on/off", Emu.await(9, 3000));
        // In the on/off list, index 0 means on, so one DOWN and FIRE choose off and save the
        // record.
        assertEquals("cursor starts on the current value, on", 0, Emu.i("selectedIndex"));
        Emu.key(DOWN);
        Emu.key(FIRE);
        assertTrue(Emu.await(8, 3000));
        byte[] o = Emu.record("IM2O");
        assertEquals("music off", 0, o[0]);
        assertEquals("effects kept", 1, o[1]);
        // The next start clears both before it reads the record back.
        GameCanvas.musicOn = false;
        GameCanvas.effectsOn = false;
        DataTest.call("loadOptions");
        assertFalse("music read back off", GameCanvas.musicOn);
        assertTrue("effects read back on", GameCanvas.effectsOn);
        // RSK backs out of options into the main menu.
        Emu.key(RSK);
        assertTrue(Emu.await(7, 3000));
    }


    @Test
    public void j06HelpTurnsFiveWrappingPagesAndGoesBack() {
        assertTrue(Emu.await(7, 3000));
        // Help is state 19. The pages wrap modulo 5: five RIGHT presses from page 0 give pages 1,
        // 2, 3, 4 and then 0.
        pick(70);
        assertTrue("help", Emu.await(19, 3000));
        assertEquals(0, Emu.i("helpPage"));
        for (int i = 1; i <= 5; i++) {
            Emu.key(RIGHT);
            assertEquals(i % 5, Emu.i("helpPage"));
        }
        Emu.key(LEFT);
        assertEquals("left wraps to the last page", 4, Emu.i("helpPage"));
        Emu.key(RSK);
        assertTrue("back to the main menu", Emu.await(7, 3000));
    }

    @Test
    public void j07CreditsScrollAndGoBack() {
        assertTrue(Emu.await(7, 3000));
        pick(72);
        assertTrue("credits", Emu.await(14, 3000));
        // During credits, progress holds the text position and falls as the text scrolls up.
        // creditsSpeed is read while DOWN is still held.
        int y = Emu.i("progress");
        Emu.sleep(500);
        assertTrue("text scrolls up", Emu.i("progress") < y);
        GameCanvas.instance.keyPressed(DOWN);
        Emu.sleep(500);
        assertEquals("DOWN speeds it up", 5, Emu.i("creditsSpeed"));
        GameCanvas.instance.keyReleased(DOWN);
        Emu.key(RSK);
        assertTrue(Emu.await(7, 3000));
    }

    @Test
    public void j08PromotionMenusOpenAndComeBack() {
        assertTrue(Emu.await(7, 3000));
        // Each of the two promotion screens (states 23 and 24) returns to the main menu on FIRE.
        pick(67);
        assertTrue("MenuA screen", Emu.await(23, 3000));
        Emu.key(FIRE);
        assertTrue(Emu.await(7, 3000));
        pick(209);
        assertTrue("Menu screen", Emu.await(24, 3000));
        Emu.key(FIRE);
        assertTrue(Emu.await(7, 3000));
    }
    @Test
    public void j09NewGameLoadsToFullThenFireStartsLevel() {
        assertTrue(Emu.await(7, 3000));
        // After j08 the DOWN and UP pair must leave the cursor on row 0, which here is the new
        // game row, 66.
        Emu.key(DOWN);
        Emu.key(UP);
        assertEquals("new game", 66, Emu.row());
        Emu.key(FIRE);
        assertTrue("level loader", Emu.await(5, 5000));
        Emu.sleep(200); // await can return before the loader's entry has reset done and progress
        for (int i = 0; i < 300 && Emu.get("loadingDone") == Boolean.FALSE; i++) {
            Emu.sleep(50);
        }
        // The percentage uses integer division, so it equals 100 only when progress has reached
        // loadingStepCount. With 7 steps and progress 7, 100 × 7 / 7 gives 100.
        assertEquals(100, 100 * Emu.i("progress") / Emu.i("loadingStepCount"));
        Emu.sleep(300);
        // After loading ends, the game stays in the loader until FIRE is pressed; it does not move
        // on by itself.
        assertEquals("waits for FIRE", 5, GameCanvas.currentState);
        Emu.key(FIRE);
        assertTrue(Emu.await(13, 3000));
    }


    @Test
    public void j10UpMovesPlayerForwardAndCameraFollows() {
        assertTrue(Emu.await(13, 3000));
        Emu.sleep(300);
        // Speed, position and camera are captured as a baseline. UP is then held until the player
        // is 500 units ahead, or for at most 1 s.
        int d = GameObject.player.forwardSpeed, y = GameObject.player.posY, cam = Emu.i("cameraPosY");
        hold(UP, 500, 1000);
        assertTrue("faster than cruising", GameObject.player.forwardSpeed > d);
        assertTrue("forward", GameObject.player.posY > y);
        assertTrue("camera follows", Emu.i("cameraPosY") > cam);
    }

    @Test
    public void j11SuspendAndResumeComesBackPaused() {
        assertTrue(Emu.await(13, 3000));
        // hideNotify and showNotify are the MIDP callbacks for the canvas being hidden and shown.
        // While hidden, the player must not move; on showing, the game comes back in the pause
        // menu, not straight into play.
        GameCanvas.instance.hideNotify();
        int y = GameObject.player.posY;
        Emu.sleep(400);
        assertEquals("frozen while hidden", y, GameObject.player.posY);
        GameCanvas.instance.showNotify();
        assertTrue("pause menu after resume", Emu.await(10, 3000));
    }

    @Test
    public void j12PauseMenuResumeOptionsHelpAndRestart() {
        assertTrue(Emu.await(10, 3000));
        // FIRE on the pause menu resumes play. The steps after it walk pause, then options (11),
        // then on/off (12), backing out with RSK each time, then help, which must return to pause
        // rather than to the main menu.
        Emu.key(FIRE);
        assertTrue("resume", Emu.await(13, 3000));
        Emu.sleep(600);
        pause();
        pick(69);
        assertTrue("in-game options", Emu.await(11, 3000));
        Emu.key(FIRE);
        assertTrue("in-game on/off", Emu.await(12, 3000));
        Emu.key(RSK);
        assertTrue(Emu.await(11, 3000));
        Emu.key(RSK);
        assertTrue(Emu.await(10, 3000));
        pick(70);
        assertTrue("help", Emu.await(19, 3000));
        Emu.key(RSK);
        assertTrue("help goes back to pause", Emu.await(10, 3000));
        int y = GameObject.player.posY;
        // Row 94 is restart, confirmed through popup 242. The player must end up behind the old
        // position and within 300 units of the start.
        pick(94);
        yes(242);
        assertTrue(Emu.await(13, 3000));
        Emu.sleep(300);
        assertTrue("restarted at the start", GameObject.player.posY < y && GameObject.player.posY < 300 << 8);
    }

    @Test
    public void j13CheckpointThenCutsceneSkippedWithRightSoftKey() {
        assertTrue(Emu.await(13, 3000));
        // GameObject.progress counts checkpoints passed. Driving to 1000 passes the one at 900
        // units, so checkpointY becomes 900 << 8.
        int n = GameObject.progress;
        hold(UP, 1000, 8000);
        assertEquals("checkpoint passed", n + 1, GameObject.progress);
        assertEquals(900 << 8, GameCanvas.checkpointY);
        for (int i = 0; i < 100 && !GameCanvas.cutsceneActive; i++) {
            Emu.sleep(20);
        }
        assertTrue("level 0 cues a cutscene at 1000", GameCanvas.cutsceneActive);
        // The test lets the cutscene run for 1 s, then skips it with RSK.
        Emu.sleep(1000);
        Emu.key(RSK);
        for (int i = 0; i < 100 && GameCanvas.cutsceneActive; i++) {
            Emu.sleep(20);
        }
        assertFalse("skipped before its 5 s caption ends", GameCanvas.cutsceneActive);
    }

    @Test
    public void j13FallAfterCheckpointRespawnsThere() {
        // This runs after the checkpoint test because C sorts before F, so checkpointY is still
        // 900 units here.
        assertTrue(Emu.await(13, 3000));
        Emu.sleep(300);
        int h = GameObject.player.health;
        fall();
        assertTrue("back at the checkpoint", Math.abs(GameObject.player.posY - GameCanvas.checkpointY) < 40 << 8);
        // Integer division: with a maxHealth of 100, a fall would take 25.
        assertEquals("a fall costs a quarter", h - GameObject.player.maxHealth / 4, GameObject.player.health);
    }

    @Test
    public void j14GameOverRetriesFromCheckpointThenBackToMenu() {
        assertTrue(Emu.await(13, 3000));
        // Health 1 makes the fall's damage end the run, so the game-over screen appears.
        GameObject.player.health = 1;
        fall();
        assertTrue("game over", GameCanvas.runEnded);
        // On game over, LSK retries: play resumes near the checkpoint with full health. RSK
        // instead returns to the main menu.
        Emu.key(LSK);
        Emu.sleep(300);
        assertFalse("retry", GameCanvas.runEnded);
        assertTrue("from the checkpoint", Math.abs(GameObject.player.posY - (900 << 8)) < 100 << 8);
        assertEquals(GameObject.player.maxHealth, GameObject.player.health);
        Emu.sleep(300);
        GameObject.player.health = 1;
        fall();
        assertTrue("game over", GameCanvas.runEnded);
        Emu.key(RSK);
        assertTrue("main menu", Emu.await(7, 5000));
    }

    @Test
    public void j15NewGameBecomesContinueWithProgress() {
        assertTrue(Emu.await(7, 3000));
        // Now that the level has progress, row 0 reads continue (92) instead of new game (66).
        // Because level 0 was never cleared, continuing loads level 0 again.
        assertEquals("continue", 92, ((int[]) Emu.get("menuItems"))[0] & 0xfffffff);
        pick(92);
        play();
        assertEquals(0, GameCanvas.currentLevel);
    }

    @Test
    public void j16CrateQuickTimeEventMashWinsNoPressHurts() {
        assertTrue(Emu.await(13, 3000));
        // At 1600 units a crate starts a quick-time event.
        teleport(1600);
        assertTrue("crate starts it", qte(true, 5000));
        int h = GameObject.player.health;
        int[] k = {FIRE, 53};
        // Even rounds press FIRE and odd rounds press 53, 50 ms apart, each round releasing the
        // other key, for at most 80 rounds (about 4 s).
        for (int i = 0; i < 80 && Emu.i("qteType") >= 0; i++) {
            GameCanvas.instance.keyPressed(k[i & 1]);
            Emu.sleep(50);
            GameCanvas.instance.keyReleased(k[(i + 1) & 1]);
        }
        // Both keys are released so that neither stays held into the following steps.
        GameCanvas.instance.keyReleased(FIRE);
        GameCanvas.instance.keyReleased(53);
        assertTrue("won", Emu.get("qteSucceeded") == Boolean.TRUE);
        Emu.sleep(300);
        assertEquals("no damage", h, GameObject.player.health);
        // The level is restarted and the same event is met again, this time with no key pressed.
        // It must run out within 8 s and cost exactly 5 health.
        pause();
        pick(94);
        yes(242);
        assertTrue(Emu.await(13, 3000));
        Emu.sleep(600);
        teleport(1600);
        assertTrue("crate starts it", qte(true, 5000));
        h = GameObject.player.health;
        assertTrue("runs out", qte(false, 8000));
        Emu.sleep(300);
        assertTrue("lost", Emu.get("qteSucceeded") == Boolean.FALSE);
        assertEquals("damage", h - 5, GameObject.player.health);
    }

    @Test
    public void j17GoalCompletesLevelAndUnlocksNext() throws Exception {
        assertTrue(Emu.await(13, 3000));
        // The player is moved close to the goal, then drives past it at 2400 units. FIRE on the
        // clear screen leads to the upgrade hints, state 16.
        teleport(2250);
        hold(UP, 2400, 5000);
        assertTrue("level clear", GameCanvas.levelCleared);
        Emu.sleep(1500);
        Emu.key(FIRE);
        assertTrue("upgrade hints", Emu.await(16, 8000));
        byte[] g = Emu.record("IM2G");
        // In record IM2G, byte 16 holds the current level and byte 17 the highest level reached.
        assertEquals("level", 1, g[16]);
        assertEquals("highest", 1, g[17]);
    }

    @Test
    public void j18UpgradeMenuSpendsRefundsAndStartsNextLevel() {
        assertTrue(Emu.await(16, 3000));
        Emu.key(RSK);
        assertTrue("upgrade menu", Emu.await(17, 3000));
        // At least one point must be available to spend. Field.set unboxes the Integer into the
        // int field.
        if (Emu.i("upgradePoints") == 0) {
            set("upgradePoints", new Integer(1));
        }
        int points = Emu.i("upgradePoints"), row = Emu.i("selectedIndex");
        int pips = ((int[]) Emu.get("upgradeLevels"))[row];
        // RIGHT spends one point to raise the selected row's level, and LEFT takes it back. FIRE
        // then asks popup 45, and yes loads level 1.
        Emu.key(RIGHT);
        assertEquals("spent", points - 1, Emu.i("upgradePoints"));
        assertEquals(pips + 1, ((int[]) Emu.get("upgradeLevels"))[row]);
        Emu.key(LEFT);
        assertEquals("refunded", points, Emu.i("upgradePoints"));
        assertEquals(pips, ((int[]) Emu.get("upgradeLevels"))[row]);
        Emu.key(FIRE);
        yes(45);
        play();
        assertEquals(1, GameCanvas.currentLevel);
    }

    @Test
    public void j19LevelSelectListsUnlockedLevelsAndLoadsChoice() {
        assertTrue(Emu.await(13, 3000));
        // Pause, row 65 and yes on popup 95 quit to the main menu. Row 76 opens level select
        // (state 15), which lists only unlocked levels, and its second row (58) is level 1.
        pause();
        pick(65);
        yes(95);
        assertTrue("main menu", Emu.await(7, 5000));
        pick(76);
        assertTrue("level select", Emu.await(15, 3000));
        assertEquals("levels 0 and 1 only", 2, Emu.i("menuLength"));
        Emu.key(DOWN);
        assertEquals(58, Emu.row());
        Emu.key(FIRE);
        play();
        assertEquals(1, GameCanvas.currentLevel);
    }

    @Test
    public void j20CheatCodeUnlocksAllLevels() {
        assertTrue(Emu.await(13, 3000));
        pause();
        pick(65);
        yes(95);
        assertTrue("main menu", Emu.await(7, 5000));
        // Typing these six keys on the main menu turns on debugMenuOn and sets highestLevel, a
        // Byte, to 6. After that, level select lists six rows and no main-menu row stays locked.
        int[] code = {54, 55, 51, 54, 55, 51};
        for (int i = 0; i < code.length; i++) {
            Emu.key(code[i]);
        }
        assertTrue(Emu.get("debugMenuOn") == Boolean.TRUE);
        assertEquals(6, ((Byte) Emu.get("highestLevel")).intValue());
        pick(76);
        assertTrue(Emu.await(15, 3000));
        assertEquals("levels 0-5", 6, Emu.i("menuLength"));
        Emu.key(RSK);
        assertTrue(Emu.await(7, 3000));
        int[] rows = (int[]) Emu.get("menuItems");
        for (int i = 0; i < Emu.i("menuLength"); i++) {
            assertTrue("no locked row", rows[i] >= 0);
        }
    }

    @Test
    public void j21BonusLevelsShowThreeWithSavedScores() throws Exception {
        assertTrue(Emu.await(7, 3000));
        // Bonus levels (state 21) list rows 202 to 204.
        pick(176);
        assertTrue("bonus levels", Emu.await(21, 3000));
        assertEquals(3, Emu.i("menuLength"));
        int[] rows = (int[]) Emu.get("menuItems");
        byte[] s = Emu.record("IM2S");
        short[] best = (short[]) Emu.get("bonusBestScores");
        for (int i = 0; i < 3; i++) {
            assertEquals(202 + i, rows[i] & 0xfffffff);
            // Each score in IM2S takes two bytes with the low byte first. Bytes 0x2C and 0x01 give
            // 44 | 256 = 300. A negative high byte makes the result negative, just as in the short
            // array.
            assertEquals("score from IM2S", (s[2 * i] & 0xff) | s[2 * i + 1] << 8, best[i]);
        }
        Emu.key(RSK);
        assertTrue(Emu.await(7, 3000));
    }

    @Test
    public void j22HardDifficultyIsSaved() throws Exception {
        assertTrue(Emu.await(7, 3000));
        pick(76);
        assertTrue(Emu.await(15, 3000));
        // Five DOWN presses from row 0 reach level 5. Choosing it opens difficulty (state 20), and
        // row 171 sets hard, saved as byte 18 of IM2G before the loader appears.
        for (int i = 0; i < 5; i++) {
            Emu.key(DOWN);
        }
        assertEquals("level 5", 62, Emu.row());
        Emu.key(FIRE);
        assertTrue("difficulty", Emu.await(20, 3000));
        pick(171);
        assertTrue(Emu.await(5, 3000));
        assertEquals("hard saved", 1, Emu.record("IM2G")[18]);
        play();
        assertEquals(5, GameCanvas.currentLevel);
    }

    /** Level 5 has scenery type 3; the coin ahead at y 300 must still act when the player drives to it. */
    @Test
    public void j22SceneryTypeThreeCoinAheadIsPickedUp() {
        assertTrue(Emu.await(13, 3000));
        // This test runs in level 5 right after j22Hard, since H sorts before S. Driving to 400
        // units must raise the coin count by exactly one.
        int coins = GameObject.coinCount;
        hold(UP, 400, 5000);
        assertEquals("coin picked up", coins + 1, GameObject.coinCount);
    }

    /** Holds '*' and a digit together, the debug chord. */
    static void chord(int digit) {
        // '*' goes down first and stays held. The digit is pressed 100 ms later, held 300 ms, and
        // released before '*'.
        GameCanvas.instance.keyPressed(42);
        Emu.sleep(100);
        GameCanvas.instance.keyPressed(48 + digit);
        Emu.sleep(300);
        GameCanvas.instance.keyReleased(48 + digit);
        GameCanvas.instance.keyReleased(42);
        Emu.sleep(120);
    }

    @Test
    public void j23CheatInLevelDebugChordsThenEndingAfterLevelFive() {
        assertTrue(Emu.await(13, 3000));
        // Every level load clears the flag (resetRenderState), so the code is typed again here.
        int[] code = {54, 55, 51, 54, 55, 51};
        for (int i = 0; i < code.length; i++) {
            Emu.key(code[i]);
        }
        assertTrue(Emu.get("debugMenuOn") == Boolean.TRUE);
        // Chord 3 switches the FPS display on, and chord 5 clears the level.
        chord(3);
        assertEquals("FPS display", 1, Emu.i("debugDisplayMode"));
        chord(5);
        assertTrue("cleared", GameCanvas.levelCleared);
        Emu.sleep(1500);
        // After level five the flow goes through credits (14), then RSK to 25, LSK to 23 and FIRE.
        // The final screen may be 22, which LSK leaves; the 10 ms check only looks once after the
        // 3 s wait for 7 fails.
        Emu.key(FIRE);
        assertTrue("credits", Emu.await(14, 8000));
        Emu.key(RSK);
        assertTrue(Emu.await(25, 3000));
        Emu.key(LSK);
        assertTrue(Emu.await(23, 3000));
        Emu.key(FIRE);
        assertTrue(Emu.await(7, 3000) || Emu.await(22, 10));
        if (GameCanvas.currentState == 22) {
            Emu.key(LSK);
            assertTrue(Emu.await(7, 3000));
        }
    }

    @Test
    public void j24ResetProgressClearsRecordsAndBringsBackNewGame() throws Exception {
        assertTrue(Emu.await(7, 3000));
        // Options, row 79 and yes on popup 86 reset progress; FIRE then closes the screen that
        // follows.
        pick(69);
        assertTrue(Emu.await(8, 3000));
        pick(79);
        yes(86);
        Emu.sleep(600);
        Emu.key(FIRE);
        Emu.sleep(600);
        byte[] g = Emu.record("IM2G");
        // After a reset, IM2G bytes 16 and 17 are 0, byte 19 is −1, and every byte of IM2S is 0,
        // so row 0 of the main menu offers new game again.
        assertEquals(0, g[16]);
        assertEquals(0, g[17]);
        assertEquals(-1, g[19]);
        byte[] s = Emu.record("IM2S");
        for (int i = 0; i < s.length; i++) {
            assertEquals(0, s[i]);
        }
        Emu.key(RSK);
        assertTrue(Emu.await(7, 3000));
        assertEquals("new game again", 66, ((int[]) Emu.get("menuItems"))[0] & 0xfffffff);
        pick(66);
        play();
        assertEquals(0, GameCanvas.currentLevel);
    }

    @Test
    public void j99QuitFromPauseMenuEndsMidlet() throws Exception {
        // Sorting puts this test last, because it ends the MIDlet.
        assertTrue(Emu.await(13, 3000));
        Emu.sleep(600);
        Emu.key(LSK);
        assertTrue("pause menu", Emu.await(10, 3000));
        // UP from row 0 wraps to the last pause row, 74. FIRE asks popup 43, and yes quits.
        Emu.key(UP);
        assertEquals(74, Emu.row());
        Emu.key(FIRE);
        Emu.sleep(600);
        assertEquals(43, Emu.i("dialogTextId"));
        Emu.key(UP);
        Emu.key(FIRE);
        // The test waits up to 40 × 50 ms = 2 s for the emulator's current MIDlet to change. A
        // threadState of −1 means the game loop has stopped, which DataTest.hold also treats as
        // the game having ended.
        for (int i = 0; i < 40 && Emu.currentMidlet() == GloftIRO2.instance; i++) {
            Emu.sleep(50);
        }
        assertEquals(-1, GameCanvas.threadState);
        assertFalse(Emu.currentMidlet() == GloftIRO2.instance);
    }
}

/*
 * Checks level objects against live level 0 data: player speed under a swapped-in key array, a
 * pooled effect's countdown, box overlap and standing tests, and a write/read round trip of the
 * player record. Setup holds the loop and sets play globals once for the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Level objects on the real level 0 tables, with the game loop held paused. The checkpoint test
 * moves the player off its start, so it runs last.
 */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameObjectTest {
    /**
     * Whatever hold returned, handed back to release after the class so the loop ends up as it
     * was.
     */
    private static boolean paused;

    @BeforeClass
    public static void loadLevel() {
        paused = DataTest.hold();
        DataTest.loadLevel0();
        // What the level start sets for play (resetRenderState, not run here: it saves).
        GameObject.paused = false;
        GameObject.setControlMode(0);
        GameObject.speedScale = 15360;
        GameObject.starSpeedBonus = 0;
        GameCanvas.fadeAmount = 0;
    }

    @AfterClass
    public static void releaseGame() {
        DataTest.release(paused);
    }

    @Test
    public void playerCruisesThenSpeedsUpUnderTheUpKey() throws Exception {
        Object held = Emu.get("keySnapshot");
        Object edges = Emu.get("keyState");
        // Index 1 is what this test treats as the up key; all zero means no key is held.
        byte[] keys = new byte[24];
        DataTest.set("keySnapshot", keys);
        DataTest.set("keyState", new byte[24]);
        // The finally puts the game's own key arrays back even when an assertion fails, so later
        // tests and the resumed loop see their real keys.
        try {
            GameObject p = GameObject.player;
            p.forwardSpeed = 0;
            int y = p.posY;
            for (int i = 0; i < 3; i++) {
                p.stepType20();
            }
            // Speed climbs 32 a frame from 0, giving 32, 64, 96; posY adds each new speed, so y +
            // 32 + 64 + 96 = y + 192.
            assertEquals("no key: +32 a frame towards cruise", 96, p.forwardSpeed);
            assertEquals(y + 32 + 64 + 96, p.posY);
            keys[1] = 1;
            p.stepType20();
            // With up held the step adds 64: 96 + 64 = 160, and newPos is the earlier y + 192 plus
            // 160.
            assertEquals("up: +64 a frame", 160, p.forwardSpeed);
            assertEquals(y + 192 + 160, p.newPos);
            assertEquals("box follows", p.posY, p.bounds[4]);
            assertEquals("still on the road", 0, p.state);
        } finally {
            DataTest.set("keySnapshot", held);
            DataTest.set("keyState", edges);
        }
    }

    @Test
    public void pooledEffectRisesCountsDownAndLeavesThePool() {
        GameObject e = new GameObject(-1, 68, -1, 0);
        // A timer of 2 lets the first update leave the object active and pooled; the second ends
        // it and drops the pool count by one.
        e.timer = 2;
        assertTrue(GameCanvas.addPooled(e));
        int pooled = Emu.i("poolCount");
        e.updateType68();
        assertEquals(512, e.posZ);
        assertTrue(e.active);
        assertEquals(pooled, Emu.i("poolCount"));
        e.updateType68();
        assertFalse(e.active);
        assertEquals(pooled - 1, Emu.i("poolCount"));
    }

    @Test
    public void touchingNeedsOverlappingBoxes() {
        GameObject p = GameObject.player;
        p.updateBounds();
        GameObject o = new GameObject(-1, 118, -1, 0);
        // Centres exactly halfWidth + halfWidth apart, so the boxes share an edge, which counts as
        // touching; one more step in x does not.
        o.posX = p.posX + p.halfWidth + o.halfWidth;
        o.posY = p.posY;
        o.posZ = p.posZ;
        o.updateBounds();
        assertTrue("edges meet", GameObject.isTouching(o));
        o.posX += 1;
        o.updateBounds();
        assertFalse("one step apart", GameObject.isTouching(o));
        assertFalse("not itself", GameObject.isTouching(p));
        int[] box = o.bounds;
        // The box's own values pass, while one past box[3] or one before box[1] fails.
        assertTrue(GameObject.canStandAt(box[3], box[1], box));
        assertFalse(GameObject.canStandAt(box[3] + 1, box[1], box));
        assertFalse(GameObject.canStandAt(box[0], box[1] - 1, box));
    }

    @Test
    public void zCheckpointRecordRestoresPlayer() {
        GameObject p = GameObject.player;
        p.posX = 1234;
        p.posY = 56789;
        p.posZ = -300;
        p.ammo = 7;
        p.health = 60;
        GameObject.coinCount = 12;
        byte[] buf = new byte[40];
        int n = p.write(buf, 0);
        // Cleared so the check below shows that read restores the coin count.
        GameObject.coinCount = 0;
        // The record opens with two shorts that feed the constructor; read takes the rest from
        // offset 4 and returns the bytes it used, n - 4.
        GameObject q = new GameObject(-1, ByteUtil.readShort(buf, 0), ByteUtil.readShort(buf, 2), 0);
        assertEquals(n - 4, q.read(buf, 4));
        assertEquals(p.type, q.type);
        assertEquals(1234, q.posX);
        assertEquals(56789, q.posY);
        assertEquals(-300, q.posZ);
        assertEquals(p.state, q.state);
        assertEquals(7, q.ammo);
        assertEquals(60, q.health);
        assertEquals("coins", 12, GameObject.coinCount);
        assertEquals("box at the restored spot", 56789, q.bounds[4]);
        assertEquals("checkpoint moves with it", 56789, GameCanvas.checkpointY);
    }
}

import static org.junit.Assert.assertArrayEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The pack reader (openFile/readEntry) on the built packs, read by the game's own loader. The
 * reader's position is shared with the game loop, so the loop is held paused around these tests.
 */
@RunWith(Emu.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PackReaderTest {
    private static boolean paused;

    @BeforeClass
    public static void holdGame() {
        // Boot loading reads packs across ticks; wait until it is over (or the game has ended).
        paused = DataTest.hold();
    }

    @AfterClass
    public static void releaseGame() {
        // Resume only if holdGame was the one that paused it.
        if (paused) {
            GameCanvas.instance.resumeGame();
        }
    }

    /** A file in target/classes, where the packs are built and the game's loader looks. */
    private static File classesDir(String name) {
        // Surefire runs in the project folder.
        return new File("target/classes", name);
    }

    /** Entry i of a one-section pack file: the bytes after its tag byte, as build.py lays them out. */
    private static byte[] expected(String pack, int i) throws Exception {
        File f = classesDir(pack);
        byte[] d = new byte[(int) f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        in.readFully(d);
        in.close();
        // Entry offsets are little-endian u32s from byte 6; +1 skips the tag byte. In the short
        // pack below, offsets 14 and 114 give bytes 15..113, 99 bytes.
        int start = u32(d, 6 + 4 * i) + 1;
        byte[] e = new byte[u32(d, 6 + 4 * (i + 1)) - start];
        System.arraycopy(d, start, e, 0, e.length);
        return e;
    }

    private static int u32(byte[] d, int o) {
        // & 255 stops sign extension of bytes above 127.
        return (d[o] & 255) | (d[o + 1] & 255) << 8 | (d[o + 2] & 255) << 16 | (d[o + 3] & 255) << 24;
    }

    @Test
    public void entriesReadInAnyOrderMatchThePack() throws Exception {
        // Entry 57, then 60 (a skip forward), then 3 (behind the reader, so it must reopen).
        GameCanvas.openFile("/7");
        assertArrayEquals(expected("7", 57), GameCanvas.readEntry(57));
        // The string table is read from its own stream in between; the pack keeps its place.
        DataTest.set("stringTableBytes", null);
        DataTest.call("loadStringTable", "/1");
        assertArrayEquals("forward skip", expected("7", 60), GameCanvas.readEntry(60));
        assertArrayEquals("backward reopen", expected("7", 3), GameCanvas.readEntry(3));
        GameCanvas.openFile("/9");
        assertArrayEquals("another pack", expected("9", 0), GameCanvas.readEntry(0));
    }

    /** A pack cut short inside an entry must end the read somehow, not spin for ever. */
    @Test(timeout = 3000)
    public void zShortPackDoesNotHang() throws Exception {
        File f = classesDir("short");
        FileOutputStream out = new FileOutputStream(f);
        // One entry, one section at 0, offsets 14 and 114, but only 4 bytes of the entry follow.
        out.write(new byte[] {1, 0, 1, 0, 0, 0, 14, 0, 0, 0, 114, 0, 0, 0, 0, 1, 2, 3});
        out.close();
        f.deleteOnExit();
        try {
            GameCanvas.openFile("/short");
            // The result is ignored; only ending before the timeout matters.
            GameCanvas.readEntry(0);
        } catch (RuntimeException e) {
            // Any failure is acceptable; hanging is not.
        }
    }
}

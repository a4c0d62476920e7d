import java.io.File;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * JUnit runner that starts MicroEmulator headless in this JVM (in-memory record stores) with
 * GloftIRO2 as the MIDlet, then runs the test class loaded by the MIDlet's own class loader, so
 * the tests share the running game's GameCanvas statics. That loader rewrites the game's
 * getResourceAsStream calls to find the data packs, which plain class loading on Java 9+ does not.
 * The game starts once per JVM, whichever test class comes first.
 */
public class Emu extends BlockJUnit4ClassRunner {
    /**
     * Set once by start(), and null until the emulator runs in this JVM.
     */
    private static ClassLoader gameLoader;

    /** Distinct values of GameCanvas.currentState in the order seen since start-up. */
    static final Vector STATES = new Vector();

    public Emu(Class c) throws InitializationError, ReflectiveOperationException {
        // The runner works on the copy of the test class that the game's loader defines, not the
        // class it was handed.
        super(start(c.getName()));
    }

    /** The one instance of the test class; its steps keep their state in statics anyway. */
    private Object test;

    /**
     * Makes the test instance once: after 15 reflective calls of one constructor the JVM
     * generates an accessor class, which the MIDlet's loader cannot link (IllegalAccessError).
     */
    protected Object createTest() throws Exception {
        if (test == null) {
            test = super.createTest();
        }
        return test;
    }

    /**
     * Synchronized so that runners created together cannot start the emulator twice.
     */
    private static synchronized Class start(String testClass) throws ReflectiveOperationException {
        start();
        return gameLoader.loadClass(testClass);
    }

    private static void start() throws ReflectiveOperationException {
        if (gameLoader == null) {
            // The directory the test classes came from, e.g. target/test-classes. The game's
            // classes sit beside it, in target/classes.
            String tests = new File(Emu.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
            String classes = new File(new File(tests).getParentFile(), "classes").getPath();
            // Silences the emulator's logging before it starts.
            org.microemu.log.Logger.removeAllAppenders();
            org.microemu.app.Headless.main(new String[] {"--quiet", "--appclassloader", "relaxed",
                    "-appcp", classes, "-appcp", tests, "GloftIRO2"});
            gameLoader = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // The loader defines even JUnit's classes itself unless told not to; the annotations
            // must be the runner's own for it to find the tests.
            String[] shared = {"Test", "Test$None", "runner.RunWith", "FixMethodOrder", "runners.MethodSorters",
                "BeforeClass", "AfterClass", "Before", "After"};
            for (int i = 0; i < shared.length; i++) {
                ((MIDletClassLoader) gameLoader).disableClassPreporcessing("org.junit." + shared[i]);
            }
            // Called through the game loader's copy of Emu, so the watcher reads that loader's
            // GameCanvas and fills the STATES the tests see. This class's own STATES stays empty.
            gameLoader.loadClass("Emu").getDeclaredMethod("watch").invoke(null);
        }
    }

    /** Runs in the game's loader: records every state change. */
    public static void watch() {
        Thread t = new Thread() {
            public void run() {
                // A start value of -99 makes the first state read count as a change.
                int last = -99;
                while (true) {
                    int s = GameCanvas.currentState;
                    if (s != last) {
                        // Adds on every change, so a state entered again is listed again. indexOf
                        // finds only its first visit.
                        STATES.addElement(new Integer(s));
                        last = s;
                    }
                    // A state that lasts under about 2 ms can go unrecorded.
                    Emu.sleep(2);
                }
            }
        };
        // Daemon, so the endless loop does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that test helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits up to ms for the game to be in state s with no change pending and its entry message
     * handled (the loop clears isActive before it sends message 0, and counts frames after);
     * false on timeout.
     */
    static boolean await(int s, long ms) {
        int seen = 0;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(10)) {
            if (GameCanvas.currentState == s && get("stateChangePending") == Boolean.FALSE && get("stateEnterPending") == Boolean.FALSE
                    && GameCanvas.frameCounter > 0) {
                // Needs two matching polls in a row, about 10 ms apart. Any miss in between starts
                // the count again.
                if (++seen == 2) {
                    return true;
                }
            } else {
                seen = 0;
            }
        }
        return false;
    }

    /** Presses and releases a key, each held for two frames so the loop cannot miss it. */
    static void key(int code) {
        GameCanvas.instance.keyPressed(code);
        sleep(120);
        GameCanvas.instance.keyReleased(code);
        sleep(120);
    }

    /** A GameCanvas static field; most are private. */
    static Object get(String name) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int i(String name) {
        return ((Integer) get(name)).intValue();
    }

    /** The string id of the menu row under the cursor, without the flag bits. */
    static int row() {
        // The mask keeps the low 28 bits. A set sign bit marks a locked row, which j04 tests with
        // rows[i] < 0.
        return ((int[]) get("menuItems"))[i("selectedIndex")] & 0xfffffff;
    }

    /** The MIDlet MicroEmulator runs now; its bridge must be the one the emulator loaded. */
    static Object currentMidlet() throws ReflectiveOperationException {
        return Class.forName("org.microemu.MIDletBridge", true, ClassLoader.getSystemClassLoader())
                .getMethod("getCurrentMIDlet").invoke(null);
    }

    static byte[] record(String name) throws Exception {
        // With false, the store must already exist or openRecordStore throws. Only record 1 is
        // read.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}

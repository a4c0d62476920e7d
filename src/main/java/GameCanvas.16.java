import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {
    private static int menuState;
    public static int currentState;
    private static int nextState;
    private static boolean isBusy;
    private static boolean isActive;
    public static int frameCounter;
    private static int timer;
    public static int cameraY;
    private static String statusText;
    private static Image backBuffer;
    private static int menuIndex;
    private static int menuCount;
    private static boolean dirty2;
    private static int fadeAction;
    private static boolean confirmed;
    private static int[] menuIdsB;
    private static int[] menuIdsC;
    private static boolean gameRunning;
    private static boolean inputPending;
    private static int cursorTicks;
    private static int lastCommandId;
    private static int lastCommandResult;
    private static boolean hasBonus;
    private static int dialogId;
    private static int messageOffset;
    static int actorCount;
    private static GameObject[] bitmapsB;
    private static short[] lookupShorts;
    private static byte[] dataBytes;
    private static int[] bodyY;
    private static short[][] frames;
    static GameObject[] commandQueue;
    private static int[][] animFrames;
    private static int[][] gridB;
    static boolean soundOn;
    private static Image[] images;
    private static short[] frameTable2;
    private static short[] frameIndex;
    private boolean exitRequested;
    static boolean paused2;
    private static SoundPlayer engine;
    private static String[] labels;
    public static boolean isTouchEnabled;
    public static int debugMode2;
    private static Chunk[] fonts;
    private static String currentText;
    private static long accumulator;
    private static boolean needsRepaint;
    private static Sprite[] sprites;
    static Sprite[] resourceCache;
    static int dotPhase;
    private static int fpsFrames;
    private static int fpsValue;
    private static long fpsWindowStart;
    public static Graphics screenGraphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics offscreenGraphics = null;
    static boolean paused3;
    static int threadState;
    private static long frameStartTime;
    private static boolean dirty;
    private static int bottomY = 176;
    static int designHeight = 220;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    private static int frameDelayMs = 50;
    private long lastTickTime;
    private static int fadeStep;
    private static long lastPaintTime;
    private static int totalTime;
    private static int frameCount;
    static GameCanvas instance;
    private static byte[] keyPressedState;
    private static byte[] keyState;
    private static long lastKeyTime;
    private static int messageTimer;
    private static Hashtable keyCodeMap;
    private static Hashtable softKeyMap;
    private static int keyCount = 24;
    private static Random random;
    private static int[] sineTable;
    private static int angleEast = 90 * pixelScale / 360;
    private static int angleSouth = 180 * pixelScale / 360;
    private static int angleWest = 270 * pixelScale / 360;
    private static int angleNorth = 360 * pixelScale / 360;
    private static byte[][] dataBlocks;

    GameCanvas(Object midletRef, Object displayRef) {
        super();
        instance = this;
        threadState = -1;
        // paint does nothing until run clears this flag, so no frame is drawn before the thread
        // has started.
        painting = true;
        midlet = (MIDlet) midletRef;
        display = (Display) displayRef;
        setupDisplay();
        softKeyMap = new Hashtable();
        (keyCodeMap = new Hashtable()).put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        softKeyMap.put(new Integer(-5), new Integer(5));
        softKeyMap.put(new Integer(-1), new Integer(1));
        softKeyMap.put(new Integer(-2), new Integer(2));
        softKeyMap.put(new Integer(-3), new Integer(3));
        softKeyMap.put(new Integer(-4), new Integer(4));
        lastPaintTime = System.currentTimeMillis();
        lastTickTime = lastPaintTime;
        exitRequested = false;
        // These entries replace the earlier ones for the digits 2, 4, 6, 8 and 5, so those keys
        // report 8, 10, 12, 14 and 11.
        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);
        currentState = 1;
        menuState = -1;
        nextState = -1;
        isBusy = false;
        isActive = true;
        frameCounter = 0;
        timer = 0;
    }

    public final void hideNotify() {
        // Clearing keys here means a key held when the canvas was hidden cannot stay pressed if
        // its release never arrives.
        clearKeys();
        stopMusic(0);
        pauseGame();
        handleMessage(5);
    }

    public final void showNotify() {
        clearKeys();
        resumeGame();
        handleMessage(4);
    }

    protected final void startGame() {
        // A running or starting thread keeps threadState at 0 or above, so a second call does not
        // start another loop.
        if (threadState >= 0) {
            return;
        }
        bottomY = 176;
        designHeight = 220;
        // The key arrays exist only from here on; until then the key handlers and clearKeys return
        // without doing anything.
        keyPressedState = new byte[keyCount];
        keyState = new byte[keyCount];
        long lt = System.currentTimeMillis();
        if (random == null) {
            random = new Random(lt);
        } else {
            random.setSeed(lt);
        }
        threadState = 0;
        new Thread(this).start();
    }

    protected static void pauseGame() {
        if (!paused3) {
            paused3 = true;
            SoundPlayer.pauseAll();
        }
    }

    protected final void resumeGame() {
        if (!paused3) {
            return;
        }
        long lt;
        frameStartTime = lt = System.currentTimeMillis();
        lastPaintTime = lt;
        lastTickTime = lt;
        paused3 = false;
        setupDisplay();
        dirty = true;
        if (!painting) {
            repaint();
        }
        clearKeys();
    }

    public final void sizeChanged(int newBottomY, int newDesignHeight) {
        bottomY = newBottomY;
        designHeight = newDesignHeight;
    }

    private void setupDisplay() {
        // setCurrent is called only when another displayable is current.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    public final void run() {
        try {
            setupDisplay();
            painting = false;
            while (threadState >= 0) {
                if (!paused3) {
                    repaint();
                    // serviceRepaints waits for paint, so the key snapshot and fadeStep are
                    // updated before this tick's logic runs.
                    serviceRepaints();
                    // dirty is set by resumeGame and cleared at the end of the tick, so the music
                    // restarts only on the first tick after returning.
                    if (dirty) {
                        if (currentState == 15 || currentState == 6 || currentState == 20 || currentState == 21
                                || currentState == 8 || currentState == 14 || currentState == 19 && menuState != 10
                                || currentState == 7 || currentState == 9) {
                            playMusicTrack(0, true);
                        }
                        if (currentState == 17) {
                            playMusicTrack(0, true);
                        }
                        if (currentState == 13 && paused2) {
                            playMusicTrack(levelGroup(), false);
                        }
                        if (currentState == 16) {
                            if (menuState == 17) {
                                playMusicTrack(0, true);
                            } else {
                                playMusicTrack(levelGroup(), false);
                            }
                        }
                    }
                    startTimer(6);
                    dotPhase++;
                    // Message 3 must reach the state being left while currentState still names it.
                    // Message 0 then reaches the new state in the same tick, with frameCounter and
                    // timer reset.
                    if (isBusy) {
                        handleMessage(3);
                        isBusy = false;
                        isActive = true;
                        // menuState keeps the state that was just left; the music choice above
                        // reads it.
                        menuState = currentState;
                        currentState = nextState;
                        nextState = -1;
                    }
                    if (isActive) {
                        isActive = false;
                        frameCounter = 0;
                        timer = 0;
                        handleMessage(0);
                    }
                    if (gameRunning) {
                        int t = findReleasedKey();
                        if (cursorTicks == 1) {
                            if (dirty) {
                                lastCommandResult = messageOffset;
                                needsRepaint = true;
                            }
                            // Both the direction keys and their digit equivalents switch the
                            // highlighted option between 0 and 1. A value of 2 also moves to 1.
                            if (t == 2 || t == 14 || t == 1 || t == 8) {
                                playTone(8);
                                lastCommandResult = (lastCommandResult + 1) % 2;
                                needsRepaint = true;
                            }
                        }
                        handled:
                        {
                            if (t == 18 || t == 5 || t == 11) {
                                fadeAction = 3;
                                inputPending = true;
                                // Confirming dialog 43 with option 1 ends the application and
                                // skips processDialog for this tick.
                                if (lastCommandId == 43 && lastCommandResult == 1) {
                                    GloftIRO2.mainMidlet.destroyApp(true);
                                    break handled;
                                }
                            }
                            if (cursorTicks == 1 && hasBonus && t == 19) {
                                playTone(7);
                                inputPending = true;
                                fadeAction = 3;
                                lastCommandResult = 2;
                            }
                            processDialog(true);
                        }
                        // If processDialog closed the dialog, the normal update still runs in this
                        // same tick.
                        if (!gameRunning) {
                            handleMessage(1);
                        }
                    } else {
                        handleMessage(1);
                    }
                    frameCounter++;
                    timer += fadeStep;
                    SoundPlayer.update();
                    stopTimer(6);
                    dirty = false;
                    long j = System.currentTimeMillis();
                    // If the clock has gone backwards, lastTickTime is clamped so the elapsed time
                    // is never negative.
                    lastTickTime = Math.min(lastTickTime, j);
                    // Pads each tick to frameDelayMs. A tick that took 12 ms with a delay of 50
                    // sleeps 38 ms. The sleep is never below 1 ms.
                    Thread.sleep(Math.max(1L, frameDelayMs - (j - lastTickTime)));
                    lastTickTime = System.currentTimeMillis();
                    continue;
                }
                lastTickTime = Math.min(lastTickTime, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        } catch (Exception ex) {
            // Any exception ends the loop; the code after it frees the key arrays and data blocks
            // and then destroys the MIDlet.
            threadState = -1;
        }
        keyPressedState = null;
        keyState = null;
        dataBlocks = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        offscreenGraphics = g;
        if (paused3) {
            return;
        }
        // Guards against a second paint starting while one is still running.
        if (painting) {
            return;
        }
        painting = true;
        // Key state: positive values count held frames, negative values mark a release for one frame
        for (int i = 0; i < keyCount; i++) {
            // The snapshot taken here is what isKeyPressed, isKeyHeld and isKeyReleased read, so
            // every check in one tick sees the same key state even if key events arrive in
            // between.
            keyPressedState[i] = keyState[i];
            if (keyState[i] != 0) {
                // A negative value is shown for exactly one snapshot, then cleared.
                if (keyState[i] < 0) {
                    keyState[i] = 0;
                } else if (keyState[i] < 126) {
                    if (keyState[i] == 1) {
                        lastKeyTime = frameStartTime;
                    }
                    keyState[i]++;
                    if (i >= 18) {
                        // Actions 18 and up are flipped to a release right after their first
                        // frame. A press shows as 1 in one snapshot and as a release in the next,
                        // even while the key is still held.
                        keyState[i] = (byte) -keyState[i];
                    }
                }
            }
        }
        if (messageTimer > 0) {
            // Integer.MAX_VALUE keeps the message up with no countdown. Keys are cleared on every
            // frame while a message runs, so input is ignored until it ends.
            if (messageTimer != Integer.MAX_VALUE) {
                messageTimer -= fadeStep;
            }
            clearKeys();
        }
        frameStartTime = System.currentTimeMillis();
        // Frame time is clamped to 0..1000 ms, so a clock jump or a long stall cannot push timers
        // forward by more than one second.
        fadeStep = (int) (frameStartTime - lastPaintTime);
        if (fadeStep < 0) {
            fadeStep = 0;
        }
        if (fadeStep > 1000) {
            fadeStep = 1000;
        }
        lastPaintTime = frameStartTime;
        totalTime = totalTime + fadeStep;
        frameCount++;
        try {
            bufferGraphics = g;
            screenGraphics = g;
            startTimer(8);
            if (gameRunning) {
                if (needsRepaint || dirty) {
                    handleMessage(2);
                    // The subtraction binds before the shift, so the bar is centred. With width
                    // 176 and accumulator 150 the bar is 88 wide at x 44; an accumulator of 300
                    // fills the width.
                    int barWidth = (int) (Screen.width * accumulator / 300L);
                    int barX = Screen.width - barWidth >> 1;
                    setClip(screenGraphics, barX, 0, barWidth, Screen.height);
                    int centerY = Layout.x;
                    int boxHeight = dialogId + 32;
                    if (cursorTicks == 0) {
                        setAlphaColor(-2147483393);
                        // The fill is inset by one pixel on each side, so the border drawn next
                        // frames it without overlap.
                        fillAlphaRect(screenGraphics, Layout.y + 1, Layout.x - (boxHeight >> 1) + 1, Layout.w - 1, boxHeight - 1);
                        screenGraphics.setColor(-1);
                        drawBorder(Layout.y, Layout.x - (boxHeight >> 1), Layout.w, boxHeight);
                        fonts[2].drawSubstring(screenGraphics, currentText, Screen.width >> 1, centerY, 3, 0, currentText.length());
                    } else if (cursorTicks == 1) {
                        if (currentState == 17) {
                            screenGraphics.setColor(0);
                            fillRect(screenGraphics, 0, 0, Screen.width, Screen.height);
                        }
                        // The two-option box is 76 pixels taller than the message-only box.
                        boxHeight += 76;
                        if (currentState != 10) {
                            setAlphaColor(-2147483393);
                            fillAlphaRect(screenGraphics, Layout.y + 1, Layout.x - (boxHeight >> 1) + 1, Layout.w - 1, boxHeight - 1);
                            screenGraphics.setColor(-1);
                            drawBorder(Layout.y, Layout.x - (boxHeight >> 1), Layout.w, boxHeight);
                        }
                        int textY = centerY - (boxHeight >> 1) + 16 + (dialogId >> 1);
                        fonts[2].drawSubstring(screenGraphics, currentText, Screen.width >> 1, textY, 3, 0, currentText.length());
                        int optionY = textY + ((dialogId >> 1) + 16 + 22);
                        screenGraphics.setColor(-1);
                        drawArrow(Screen.width >> 1, optionY - 16, 0, 5);
                        fonts[2].prepareText(getText(20), null);
                        if (lastCommandResult != 2) {
                            if (currentState == 10) {
                                String label;
                                int offset;
                                if (lastCommandResult == 1) {
                                    label = getText(20);
                                    offset = 0;
                                } else {
                                    label = getText(21);
                                    offset = 5;
                                }
                                drawButton(2, 60, label, offset + 75, optionY - 8 + (lastCommandResult == 1 ? 0 : 22), 35, 3, 4, 5);
                            } else {
                                // Centres the cursor frame; the second option sits 22 pixels below
                                // the first.
                                int cursorX = Screen.width - sprites[58].getFrameWidth(1) >> 1;
                                int cursorY = optionY - 11 + (lastCommandResult == 1 ? 0 : 22);
                                sprites[58].drawFrame(screenGraphics, 1, cursorX, cursorY, 0, 0, 0);
                            }
                        }
                        if (currentState != 4 && currentState != 7) {
                            setFontPalette(2, lastCommandResult == 1 ? 3 : 4);
                        } else {
                            setFontPalette(2, lastCommandResult == 1 ? 0 : 1);
                        }
                        fonts[2].drawString(screenGraphics, getText(20), Screen.width >> 1, optionY, 3, true);
                        optionY += 22;
                        if (currentState != 4 && currentState != 7) {
                            setFontPalette(2, lastCommandResult == 0 ? 3 : 4);
                        } else {
                            setFontPalette(2, lastCommandResult == 0 ? 0 : 1);
                        }
                        fonts[2].drawString(screenGraphics, getText(21), Screen.width >> 1, optionY, 3, true);
                        screenGraphics.setColor(-1);
                        drawArrow(Screen.width >> 1, optionY + 16, 1, 5);
                    }
                    // Soft keys of the dialog replace the current ones only while it is drawn
                    int savedIndex = menuIndex;
                    int savedCount = menuCount;
                    boolean savedFlag = dirty2;
                    if (cursorTicks == 1) {
                        if (hasBonus) {
                            setSoftKeys(23, 24, true);
                        } else {
                            setSoftKeys(-1, 24, true);
                        }
                    } else {
                        setSoftKeys(-1, 25, true);
                    }
                    drawSoftKeys();
                    setSoftKeys(savedCount, savedIndex, savedFlag);
                    needsRepaint = false;
                }
            } else {
                handleMessage(2);
                drawSoftKeys();
            }
            stopTimer(8);
            if (debugMode2 == 2) {
                int free = (int) Runtime.getRuntime().freeMemory();
                int total = (int) Runtime.getRuntime().totalMemory();
                if (fonts != null && fonts[1] != null && fonts[1].image != null) {
                    setClip(screenGraphics, 0, 0, Screen.width, Screen.height);
                    setFontPalette(1, 1);
                    fonts[1].drawString(screenGraphics, "HEAP = " + (total - free) + "K / " + total + "K", 1, 1, 20, true);
                }
            }
            if (debugMode2 == 1 || debugMode2 > 0) {
                fpsFrames++;
                long now;
                if ((now = System.currentTimeMillis()) - fpsWindowStart > 1000L) {
                    // Frames per second in tenths
                    fpsValue = 1000 * fpsFrames * 10 / (int) (now - fpsWindowStart);
                    fpsFrames = 0;
                    fpsWindowStart = now;
                }
                if (fonts != null && fonts[1] != null && fonts[1].image != null) {
                    int offsetY = debugMode2 == 2 ? 20 : 0;
                    setClip(screenGraphics, 0, 0, Screen.width, Screen.height);
                    setFontPalette(1, 1);
                    fonts[1].drawString(screenGraphics, "FPS = " + fpsValue / 10 + "." + fpsValue % 10, 1, offsetY + 1, 20, true);
                }
            }
            if ((debugMode2 == 1 || debugMode2 > 0) && fonts != null && fonts[1] != null && fonts[1].image != null) {
                int offsetY = 0 + (debugMode2 == 2 ? 20 : 0);
                setClip(screenGraphics, 0, 0, Screen.width, Screen.height);
                setFontPalette(1, 1);
                fonts[1].drawString(screenGraphics, "frameDT = " + fadeStep, 1, offsetY + 11, 20, true);
                drawProfiler(offsetY + 20);
            }
        } catch (Exception localException) {
            threadState = -1;
        }
        painting = false;
        offscreenGraphics = null;
    }

    protected final void keyPressed(int keyCode) {
        byte b = keyToAction(keyCode);
        if (keyState == null) {
            return;
        }
        if (keyState[b] > 0) {
            return;
        }
        // A press arriving before the previous release was shown drops that release and starts a
        // new count at 1.
        if (keyState[b] < 0) {
            keyState[b] = 0;
        }
        if (keyState[b] < 126) {
            keyState[b]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        byte b = keyToAction(keyCode);
        if (keyState == null) {
            return;
        }
        // Only a held key can be released; a release with no matching press is ignored.
        if (keyState[b] > 0) {
            keyState[b] = (byte) -keyState[b];
        }
    }

    private static void mapKey(boolean alwaysReplace, int keyCode, int action) {
        Integer key = new Integer(keyCode);
        Object value = keyCodeMap.get(key);
        if (value != null) {
            keyCodeMap.remove(key);
        }
        keyCodeMap.put(key, new Integer(action));
    }

    /**
     * Any key code not found in either map becomes action 0, so all unmapped keys share slot 0.
     */
    private static byte keyToAction(int keyCode) {
        Integer key = new Integer(keyCode);
        if (keyCodeMap == null) {
            return 0;
        }
        Object value = keyCodeMap.get(key);
        if (value != null) {
            return ((Integer) value).byteValue();
        }
        value = softKeyMap.get(key);
        if (value != null) {
            return ((Integer) value).byteValue();
        }
        return 0;
    }

    public static void clearKeys() {
        if (keyPressedState == null) {
            return;
        }
        if (keyState == null) {
            return;
        }
        for (int i = 0; i < keyCount; i++) {
            keyPressedState[i] = 0;
            keyState[i] = 0;
        }
    }

    private static void clearKey(int actionIndex) {
        keyPressedState[actionIndex] = 0;
        keyState[actionIndex] = 0;
    }

    public static boolean isKeyHeld(int actionIndex) {
        if (keyPressedState[actionIndex] > 0) {
            return true;
        }
        return false;
    }

    public static int findPressedKey() {
        // Scans from the highest action down, so when several keys qualify the highest index is
        // returned. The same applies to findReleasedKey.
        for (int i = keyCount; --i >= 0; ) {
            if (keyPressedState[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    private static int findReleasedKey() {
        for (int i = keyCount; --i >= 0; ) {
            if (keyPressedState[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isKeyPressed(int actionIndex) {
        if (keyPressedState[actionIndex] == 1) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(int actionIndex) {
        if (keyPressedState[actionIndex] < 0) {
            return true;
        }
        return false;
    }

    private static void loadResources(String localizedFilename, int screenWidth, int fontSize) {
        openFile(localizedFilename);
        sineTable = (int[]) readObject(0);
        readObject(1);
        releaseBuffer();
    }

    /**
     * Returns a value from min up to but not including max; 3 and 7 give 3 to 6. random exists
     * only after startGame.
     */
    static int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }
        int n = random.nextInt();
        if (n < 0) {
            n = -n;
        }
        return min + n % (max - min);
    }

    // The table holds one quarter of the wave; the other quadrants are mirrored from it
    static int sineOf(int angle) {
        if (angle < 0) {
            angle = -angle;
        }
        // Negative angles are folded to their absolute value first. The mask wraps correctly only
        // when angleNorth is a power of two.
        angle &= angleNorth - 1;
        // The table is indexed from 0 up to and including angleEast.
        if (angle <= angleEast) {
            return sineTable[angle];
        }
        if (angle < angleSouth) {
            angle = angleSouth - angle;
            return -sineTable[angle];
        }
        if (angle <= angleWest) {
            angle -= angleSouth;
            return -sineTable[angle];
        }
        angle = angleNorth - angle;
        return sineTable[angle];
    }

    /**
     * Returns cos/sin in 8.8 fixed point, so equal sine and cosine give 256. A zero sine returns
     * Integer.MAX_VALUE instead of dividing.
     */
    private static int cotangentRatio(int angle) {
        int sina = sineOf(angle);
        if (sina == 0) {
            return Integer.MAX_VALUE;
        }
        int cosa = sineOf(angleEast - angle);
        return (cosa << 8) / sina;
    }

    /**
     * Linear search over lowAngle..topAngle-1 for the angle whose ratio range contains endIndex.
     * If none is found, angleEast or angleWest is returned when either bound equals it; otherwise
     * 0.
     */
    private static int findAngleIndex(int lowAngle, int topAngle, int endIndex) {
        int i = lowAngle;
        while (i < topAngle) {
            if (cotangentRatio(i) <= endIndex && endIndex < cotangentRatio(i + 1)) {
                return i;
            }
            i++;
        }
        if (lowAngle == angleEast || topAngle == angleEast) {
            return angleEast;
        }
        if (lowAngle == angleWest || topAngle == angleWest) {
            return angleWest;
        }
        return 0;
    }
}

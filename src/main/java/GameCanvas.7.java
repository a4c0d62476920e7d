import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas. All of its state is static, so every instance shares a single game.
 */
public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {

    public static int currentState;
    private static boolean isBusy;
    private static boolean isActive;
    public static int frameCounter;
    public static int nextState;
    public static int cameraZ;
    private static boolean isLoaded;
    private static boolean done;
    private static String statusText;
    private static Image backBuffer;
    private static Graphics backBuffer3;
    private static byte[] buffer;
    private static boolean dirty2;
    private static int[] itemIds;
    private static int[] colorTable3;
    private static boolean confirmed;
    private static int[] menuIdsB;
    private static int[] menuIdsC;
    private static int[] defaultLevels;
    public static int[] colorTable;
    private static int[] buttonStates;
    public static boolean debugMode;
    private static boolean blinkPhase;
    private static int elapsedTicks;
    private static GameObject[] actorList;
    static short[][][] commandTable;
    static GameObject[] actors;
    static int actorCount;
    private static GameObject[] bitmapsA;
    private static GameObject[] bitmapsB;
    private static int poolCount;
    private static byte[] dataBytes;
    private static short[] shortBuffer;
    private static int[] bodyX;
    private static int[] bodyY;
    private static int[] blockOffsets;
    private static short[] flags2;
    private static short[] heights;
    private static short[] depths;
    static short[][] frameTable;
    private static short[][] frames;
    static GameObject player;
    static GameObject[] commandQueue;
    static int cameraX;
    static int cameraY2;
    private static int[][] animFrames;
    static boolean hardMode;
    static int cameraX2;
    static int cameraY3;
    static int cameraZ2;
    private static int offsetX2;
    private static int offsetY;
    private static int offsetZ;
    static int kills;
    private static int baseX;
    private static int baseY;
    private static int baseZ;
    static int jitterX;
    static int jitterY;
    static int jitterZ;
    private static int accumX;
    static int rotation;
    static int aimX;
    static int tilt;
    private static int accumY;
    private static int accumZ;
    static int lastX;
    static int lastY;
    static int lastZ;
    static int focalLength;
    static int targetY;
    static int centerY;
    static int scaleB;
    static int centerX;
    private static int scaleFactor;
    static int cameraMode;
    private static int anchorIndex;
    private static GameObject currentLayer;
    static int lerpFrames;
    private static int lerpLeft;
    private static int cooldownTicks;
    static int priority;
    private static int shakeAmount;
    static int heatLevel;
    static int bonusTimer;
    private static int offsetV;
    static final int[] charWidths;
    static short[] cellIndices;
    private static short[] frameIndex;
    static byte saveSlot;
    private static byte highestLevel;
    static boolean paused2;
    static boolean flagG;
    private static int clipMargin;
    static int fadeAmount;
    private static int fadeMax;
    static boolean fadeFromTop;
    static int checkpointX;
    static int checkpointY;
    static int checkpointZ;
    private static int hoverIndex;
    private static boolean hudActive;
    static boolean hudSuccess;
    private static int hudPos;
    private static int hudPosFine;
    private static int hudTimer;
    private static int hudLimit;
    private static int hudStep;
    private static int hudDecay;
    private static int hudLow;
    private static int hudHigh;
    private static int hudIndex;
    private static int hudScale;
    private static String[] labels;
    static int[] colorTable2;
    public static boolean isTouchEnabled;
    public static int debugInfo;
    private static boolean settingsChanged;
    private static boolean showEffects;
    private static int[][] gridCells;
    private static int dropMaxLen;
    private static int dropSpeed;
    private static int dropStartY;
    private static int dropEndY;
    private static boolean showDots;
    private static int[][] cellTable;
    private static boolean endingSeen;
    private static boolean finalStagePassed;
    public static boolean fullscreen;
    private static Chunk[] fonts;
    static int currentLevel;
    static boolean busy;
    private static boolean isSkipping;
    static boolean blocked;
    static int exitTicks;
    static int exitDelay;
    public static boolean altLayout;
    private static boolean dirty;
    private static Graphics scratchGraphics = null;
    private static int pixelScale = 256;
    private static String countryCodeDe = "DE";

    /**
     * Advances the game by one frame. The mode is picked from busy, then isSkipping, then blocked,
     * then normal play.
     */
    private void updateFrame() {
        int gCount;
        int releasedKey;
        // Stops at 11 so the counter cannot grow without bound.
        if (elapsedTicks <= 10) {
            elapsedTicks++;
        }
        advanceCheatCode();
        if (busy) {
            // The key found here is reused by the key-18 check below, so a single release is only
            // consumed once.
            if ((releasedKey = findReleasedKey()) == 19) {
                clearKeys();
                if (isWorldType(currentLevel)) {
                    // Indexes with currentLevel - 6, so this path needs a currentLevel of at least
                    // 6 that stays inside frameIndex. The stored value only ever grows.
                    if (cellIndices[currentLevel - 6] > frameIndex[currentLevel - 6]) {
                        frameIndex[currentLevel - 6] = cellIndices[currentLevel - 6];
                    }
                    // Two bytes per entry, written at offset 2 * index. Four entries give an
                    // 8-byte record.
                    byte[] tempBuf = new byte[0 + (frameIndex.length << 1)];
                    gCount = 0;
                    while (gCount < frameIndex.length) {
                        writeShort(tempBuf, 0 + (gCount << 1), frameIndex[gCount]);
                        gCount++;
                    }
                    saveRecord("IM2S", tempBuf);
                    saveOptions();
                }
                restoreSavedFlags();
                playTone(7);
                nextState = 2;
                cameraZ = 7;
                setPendingCommand(5);
                return;
            }
            if (releasedKey == 18 && !isWorldType(currentLevel)) {
                clearKeys();
                clearAllState();
                openFile("/3");
                buffer = readEntry(9);
                // The entry buffer is dropped straight after loadLevel so it does not stay
                // referenced while the level runs.
                loadLevel(0 + currentLevel, saveSlot >= 0, buffer);
                buffer = null;
                releaseBuffer();
                loadState();
                // Copying newPos into oldPos makes both equal after the reload.
                GameObject.mainSprite.oldPos = GameObject.mainSprite.newPos;
                resetRenderState();
                GameObject.stateByte = -1;
                GameObject.cameraSeed = 0;
                busy = false;
                playMusicTrack(levelGroup(), false);
            }
        } else if (isSkipping) {
            elapsedTicks = 0;
            clearAllState();
            resetState();
            openFile("/3");
            buffer = readEntry(9);
            loadLevel(0 + currentLevel, false, buffer);
            buffer = null;
            releaseBuffer();
            GameObject.mainSprite.oldPos = GameObject.mainSprite.newPos;
            resetRenderState();
            GameObject.stateByte = -1;
            GameObject.cameraSeed = 0;
            checkpointZ = 0;
            saveState();
            isSkipping = false;
            dirty = false;
        } else if (blocked) {
            // Input is ignored until more than 23 blocked frames have passed. exitTicks is not
            // reset in this method.
            exitTicks++;
            if (exitTicks > 23 && ((releasedKey = findReleasedKey()) == 18 || releasedKey == 11 || releasedKey == 5)) {
                playTone(7);
                clearKeys();
                clearPending();
                flagG = false;
                currentLevel++;
                // highestLevel only rises. Reaching 6 also sets finalStagePassed.
                if (highestLevel < currentLevel) {
                    highestLevel = (byte) currentLevel;
                    if (highestLevel == 6) {
                        finalStagePassed = true;
                    }
                }
                // A saveSlot of -1 makes the reload path pass false for saveSlot >= 0.
                saveSlot = -1;
                saveSettings();
                if (altLayout) {
                    advanceStage();
                } else {
                    nextState = 2;
                    cameraZ = 17;
                    setPendingCommand(5);
                }
                blocked = false;
                clearKeys();
            }
        } else {
            // flagG only arms while paused2 and clipMargin is at least 40. Together with the loop
            // end, it lets extra passes run in state 13.
            if (paused2 && GameObject.flagSet && clipMargin >= 40 && (isKeyHeld(19) || isKeyPressed(19))) {
                flagG = true;
                playTone(8);
                clearKeys();
            }
            // Fade sequence: fadeAmount counts up to fadeMax. The first time it reaches fadeMax
            // with fadeFromTop set, the player is respawned and the count restarts at 1. The
            // second time it ends at 0. Every frame with fadeAmount above 1 skips the rest of the
            // update.
            if (fadeAmount > 0) {
                if (fadeAmount >= fadeMax) {
                    if (fadeFromTop) {
                        fadeAmount = 1;
                        clearKeys();
                        GameObject.mainSprite.spin = 0;
                        GameObject.cameraShift = 0;
                        GameObject.cameraLocked = false;
                        GameObject.mainSprite.tileX = 0;
                        if (GameObject.useAltCamera) {
                            setBase(13312, -68864, 25600);
                        } else {
                            setBase(0, -59648, 37632);
                        }
                        GameObject.setViewMode(0);
                        centerY = scaleB = aimX;
                        targetY = 182;
                        focalLength = 182;
                        GameObject.mainSprite.state = 0;
                        GameObject.mainSprite.type = 20;
                        resetCamera();
                        player.setAnim(0);
                        GameObject.mainSprite.setFrame(0);
                        GameObject.flags = 0;
                        // Clamps the angle: anything at or above 1500 becomes 1497, so 1600 gives
                        // 1497 and 1499 is kept.
                        GameObject.targetAngle = GameObject.targetAngle < 1500 ? GameObject.targetAngle : 1497;
                        GameObject.mainSprite.stepStage20();
                        // The checkpoint position is written after stepStage20, so it is the
                        // position that remains after this frame's step.
                        GameObject.mainSprite.posX = checkpointX;
                        GameObject.mainSprite.posY = checkpointY;
                        GameObject.mainSprite.posZ = checkpointZ;
                        fadeFromTop = false;
                    } else {
                        fadeAmount = 0;
                    }
                } else {
                    fadeAmount++;
                }
                if (fadeAmount > 1) {
                    return;
                }
            }
            do {
                if (isKeyPressed(16)) {
                    blinkPhase = !blinkPhase;
                }
                // Actors, pooled objects and global effects are skipped while touch is enabled or
                // debugInfo is positive.
                if (!isTouchEnabled && debugInfo <= 0) {
                    int hasA = 0;
                    int hasB = 0;
                    int i = 0;
                    while (i < actorCount) {
                        GameObject obj = actors[i];
                        if (obj == GameObject.targetA) {
                            hasA = 1;
                        }
                        if (obj == GameObject.targetB) {
                            hasB = 1;
                        }
                        // Type 121 actors are never updated here. Other actors update only if
                        // active and less than offsetV screen units below the camera ((posY -
                        // cameraY3) >> 8). Type 7 in state 29 updates regardless of distance.
                        if (obj == null || obj.type != 121) {
                            if (obj != null && obj.active && ((obj.posY - cameraY3) >> 8 < offsetV || (obj.type == 7 && obj.state == 29))) {
                                switch (obj.type) {
                                    case 7:
                                        obj.updateType7();
                                        break;
                                    case 8:
                                        obj.updateType8();
                                        break;
                                    case 9:
                                        obj.updateType9();
                                        break;
                                    case 10:
                                        obj.updateType10();
                                        break;
                                    case 12:
                                        obj.updateType12();
                                        break;
                                    case 13:
                                        obj.updateType13();
                                        break;
                                    case 102:
                                        obj.updateType102();
                                        break;
                                    case 104:
                                        obj.updateType104();
                                        break;
                                    case 105:
                                        obj.updateType105();
                                        break;
                                    case 106:
                                    case 107:
                                    case 110:
                                    case 122:
                                    case 123:
                                    case 125:
                                    case 126:
                                    case 129:
                                        obj.updateGroupA();
                                        break;
                                    case 108:
                                        obj.updateType108();
                                        break;
                                    case 109:
                                        obj.updateType109();
                                        break;
                                    case 111:
                                        obj.updateType111();
                                        break;
                                    case 112:
                                        obj.updateType112();
                                        break;
                                    case 113:
                                        obj.updateType113();
                                        break;
                                    case 116:
                                        obj.updateType116();
                                        break;
                                    case 117:
                                        obj.updateType117();
                                        break;
                                    case 118:
                                        obj.updateType118();
                                        break;
                                    case 119:
                                        obj.updateType119();
                                        break;
                                    case 124:
                                        obj.updateType124();
                                        break;
                                    case 127:
                                        obj.updateType127();
                                        break;
                                    case 128:
                                        obj.updateType128();
                                        break;
                                    case 151:
                                        obj.updateType151();
                                        break;
                                    case 152:
                                    case 154:
                                    case 160:
                                        obj.updateGroupB();
                                        break;
                                    case 161:
                                        obj.updateType161();
                                        break;
                                }
                                // finishUpdate runs for every actor that passed the range check,
                                // including types that have no case above.
                                obj.finishUpdate();
                            } else if (obj != null && (obj.type == 129 || obj.type == 106 || obj.type == 110 || obj.type == 107 || obj.type == 122 || obj.type == 123 || obj.type == 125 || obj.type == 126 || obj.type == 124)) {
                                if (GameObject.targetA == obj) {
                                    GameObject.targetA = null;
                                }
                                if (GameObject.targetB == obj) {
                                    GameObject.targetB = null;
                                }
                            }
                        }
                        i++;
                    }
                    // A target that was not found anywhere in actors this frame is dropped as
                    // well.
                    if (hasA == 0 && GameObject.targetA != null) {
                        GameObject.targetA = null;
                    }
                    if (hasB == 0 && GameObject.targetB != null) {
                        GameObject.targetB = null;
                    }
                    int j = 0;
                    // Only pooled objects of types 60 to 62 and 67 to 69 are updated. Others in
                    // the pool are left untouched.
                    while (j < poolCount) {
                        if (bitmapsB[j] != null && bitmapsB[j].active) {
                            switch (bitmapsB[j].type) {
                                case 60:
                                    bitmapsB[j].updateType60();
                                    break;
                                case 61:
                                    bitmapsB[j].updateType61();
                                    break;
                                case 62:
                                    bitmapsB[j].updateType62();
                                    break;
                                case 67:
                                    bitmapsB[j].updateType67();
                                    break;
                                case 68:
                                    bitmapsB[j].updateType68();
                                    break;
                                case 69:
                                    bitmapsB[j].updateType69();
                                    break;
                            }
                        }
                        j++;
                    }
                    GameObject.updateObjects();
                    GameObject.updateEffects();
                }
                // Key 19 is not in this list. The check on it above still works while paused2, but
                // every other listed key is dropped before the HUD and player read input.
                if (paused2) {
                    clearKey(5);
                    clearKey(6);
                    clearKey(7);
                    clearKey(8);
                    clearKey(9);
                    clearKey(10);
                    clearKey(11);
                    clearKey(12);
                    clearKey(13);
                    clearKey(14);
                    clearKey(15);
                    clearKey(16);
                    clearKey(3);
                    clearKey(4);
                    clearKey(1);
                    clearKey(2);
                    clearKey(17);
                    clearKey(18);
                }
                tickCounter((byte) 5);
                tickCounter((byte) 11);
                // HUD minigames. Every path through cases 5, 7 and 8 ends in a break, so none
                // falls through into case 1.
                if (hudActive) {
                    switch (hoverIndex) {
                        case 5:
                        case 7:
                        case 8:
                            int tileFrame;
                            int tileLen;
                            // Picks the two keys that count for mashing. Where both values are
                            // equal only one key counts, and any hudIndex outside 0 to 9 uses the
                            // same pair as 5.
                            switch (hudIndex) {
                                case 0:
                                    tileFrame = 6;
                                    tileLen = 6;
                                    break;
                                case 1:
                                    tileFrame = 7;
                                    tileLen = 7;
                                    break;
                                case 2:
                                    tileFrame = 8;
                                    tileLen = 1;
                                    break;
                                case 3:
                                    tileFrame = 9;
                                    tileLen = 9;
                                    break;
                                case 4:
                                    tileFrame = 10;
                                    tileLen = 3;
                                    break;
                                case 5:
                                default:
                                    tileFrame = 11;
                                    tileLen = 5;
                                    break;
                                case 6:
                                    tileFrame = 12;
                                    tileLen = 4;
                                    break;
                                case 7:
                                    tileFrame = 13;
                                    tileLen = 13;
                                    break;
                                case 8:
                                    tileFrame = 14;
                                    tileLen = 2;
                                    break;
                                case 9:
                                    tileFrame = 15;
                                    tileLen = 15;
                                    break;
                            }
                            if (isKeyPressed(tileFrame) || isKeyPressed(tileLen)) {
                                // hudPosFine is 8.8 fixed point. A hudStep of 384 adds 1.5 to
                                // hudPos per frame while a key is held.
                                hudPosFine += hudStep;
                            } else {
                                hudPosFine -= hudDecay;
                            }
                            hudPos = hudPosFine >> 8;
                            if (7 == hoverIndex) {
                                // In mode 7 the bar is capped at half of hudLimit plus a
                                // heat-scaled share of the other half. With hudLimit 100, hudScale
                                // 10 and heatValue 4 the cap is 50 + 200/10 = 70. Success is only
                                // reachable once that share fills the other half, and hudScale
                                // must not be zero.
                                int lt = (hudLimit / 2 + ((GameObject.heatValue * (hudLimit / 2)) / hudScale));
                                if (lt > hudLimit) {
                                    lt = hudLimit;
                                }
                                if (hudPos > lt) {
                                    hudPosFine = (hudPos = lt) << 8;
                                }
                            }
                            if (hudPos <= 0) {
                                hudSuccess = false;
                                hudActive = false;
                                hoverIndex = -1;
                                hudPos = 0;
                                break;
                            } else if (hudPos >= hudLimit) {
                                hudSuccess = true;
                                hudActive = false;
                                hoverIndex = -1;
                                hudPos = hudLimit;
                                break;
                            } else {
                                // Mode 8 also fails when hudTimer counts down to 0 before the bar
                                // reaches either end. A hudTimer of 0 means no time limit.
                                if (hoverIndex == 8 && hudTimer > 0) {
                                    hudTimer--;
                                    if (hudTimer == 0) {
                                        hudSuccess = false;
                                        hudActive = false;
                                        hoverIndex = -1;
                                        hudPos = 0;
                                    }
                                }
                                break;
                            }
                        case 1:
                            // Timing mode: a press succeeds only if hudPos is within
                            // hudLow..hudHigh inclusive, and it is judged against last frame's
                            // position. Reaching hudLimit without a press fails.
                            if (isKeyPressed(8) || isKeyPressed(1)) {
                                if (hudPos < hudLow || hudPos > hudHigh) {
                                    hudSuccess = false;
                                    hudActive = false;
                                    hoverIndex = -1;
                                    break;
                                }
                                hudSuccess = true;
                                hudActive = false;
                                hoverIndex = -1;
                                break;
                            } else if (hudPos >= hudLimit) {
                                hudPos = hudLimit;
                                hudSuccess = false;
                                hudActive = false;
                                hoverIndex = -1;
                                break;
                            } else {
                                hudPosFine += hudStep;
                                hudPos = hudPosFine >> 8;
                                break;
                            }
                    }
                }
                switch (GameObject.mainSprite.type) {
                    case 20:
                        GameObject.mainSprite.stepStage20();
                        break;
                    case 24:
                        GameObject.mainSprite.stepStage24();
                        break;
                    case 25:
                        GameObject.mainSprite.stepStage25();
                        break;
                }
                player.updatePlayer();
                // Sorting runs after every position update, so draw order matches this frame.
                sortSprites();
                int gFollow = 0;
                if (settingsChanged) {
                    settingsChanged = false;
                }
                if (debugInfo == 1) {
                    if (isKeyHeld(8)) {
                        baseZ += 256;
                    }
                    if (isKeyHeld(14)) {
                        baseZ -= 256;
                    }
                    if (isKeyHeld(7)) {
                        baseX -= 256;
                    }
                    if (isKeyHeld(9)) {
                        baseX += 256;
                    }
                    if (isKeyHeld(10)) {
                        baseY -= 256;
                    }
                    if (isKeyHeld(12)) {
                        baseY += 256;
                    }
                    if (isKeyHeld(13)) {
                        focalLength--;
                    }
                    if (isKeyHeld(15)) {
                        focalLength++;
                    }
                    if (isKeyHeld(2)) {
                        aimX++;
                    }
                    if (isKeyHeld(1)) {
                        aimX--;
                    }
                    // Resets the camera at the default 182, then restores the edited focal and aim
                    // as lerp targets. lerpLeft is always left at 1, so the edits apply in full
                    // next frame.
                    int savedFocal = focalLength;
                    lerpLeft = 0;
                    focalLength = 182;
                    targetY = 182;
                    resetCamera();
                    int savedAim = aimX;
                    targetY = savedFocal;
                    scaleB = savedAim;
                    int sa = 0;
                    lerpLeft = 0;
                    if (sa < 1) {
                        lerpLeft = 1;
                    }
                    gFollow = 0;
                } else if (debugInfo == 2) {
                    if (isKeyHeld(3)) {
                        rotation -= 256;
                    }
                    if (isKeyHeld(4)) {
                        rotation += 256;
                    }
                    int cx = ((GameObject.mainSprite.posX + offsetX2 + baseX) + distanceOf());
                    // accumX moves 256 per frame toward rotation. It lands exactly on rotation
                    // because rotation only changes in steps of 256.
                    if (accumX < rotation) {
                        accumX += 256;
                    }
                    if (accumX > rotation) {
                        accumX -= 256;
                    }
                    // The screen center shifts against rotation. With Screen.scale 240 and accumX
                    // 512, the shift is 512 * 24 >> 8 = 48, so centerX is 192. focalLength must
                    // not be zero.
                    cx = (cx + (((accumX) * (Screen.scale / 10) * baseY / focalLength) >> 8));
                    centerX = Screen.scale - ((accumX) * (Screen.scale / 10) >> 8);
                    cameraX2 = cx;
                    // gFollow 1 skips the follow block, so this debug mode drives cameraX2
                    // directly.
                    gFollow = 1;
                }
                // 没有跟随目标也没有锚点时跳过整个相机更新
                cameraUpdate:
                if (gFollow == 0) {
                    // The cooldown only counts while no position lerp is running. resetCamera
                    // fires once, on the frame it reaches 0.
                    if (cooldownTicks > 0 && lerpFrames == 0) {
                        cooldownTicks--;
                        if (cooldownTicks == 0) {
                            resetCamera();
                        }
                    }
                    int lx = 0;
                    int ly = 0;
                    int lz = 0;
                    if (currentLayer != null) {
                        lx = ((currentLayer.posX + offsetX2 + baseX));
                        ly = (currentLayer.posY + offsetY + baseY);
                        lz = ((currentLayer.posZ + offsetZ + baseZ));
                        // When following the main sprite, the target is offset by the sprite's aim
                        // values and leads by the current rotation, as in debug mode 2.
                        if (currentLayer == GameObject.mainSprite) {
                            lx = (lx + distanceOf()) - GameObject.targetX;
                            lz += GameObject.targetY;
                            if (accumX < rotation) {
                                accumX += 256;
                            }
                            if (accumX > rotation) {
                                accumX -= 256;
                            }
                            lx = (lx + ((((accumX) >> 8)) * (Screen.scale / 10) * baseY / focalLength));
                            centerX = Screen.scale - ((accumX) * (Screen.scale / 10) >> 8);
                        }
                    } else {
                        if (anchorIndex < 0) {
                            break cameraUpdate;
                        }
                        lx = ((bodyX[anchorIndex] + offsetX2 + baseX));
                        ly = (bodyY[anchorIndex] + offsetY + baseY);
                        lz = ((blockOffsets[anchorIndex] + offsetZ + baseZ));
                    }
                    switch(cameraMode) {
                        // Snap when no lerp is pending or a layer is being followed. Otherwise
                        // move 1/lerpFrames of the remaining gap, so the last frame, with
                        // lerpFrames 1, covers the rest exactly. A gap of 90 over 3 frames moves
                        // 30, then 60/2 = 30, then 30/1 = 30.
                        case 0:
                            if (lerpFrames <= 0 || currentLayer != null) {
                                cameraX2 = lx;
                                cameraY3 = ly;
                                cameraZ2 = lz;
                                break;
                            } else {
                                cameraX2 += (lx - cameraX2) / lerpFrames;
                                cameraY3 += (ly - cameraY3) / lerpFrames;
                                cameraZ2 += (lz - cameraZ2) / lerpFrames;
                                lerpFrames--;
                                break;
                            }
                        case 1:
                            if (lerpFrames <= 0) {
                                cameraX2 += tilt;
                                cameraY3 += accumY;
                                cameraZ2 += accumZ;
                                int vx = tilt - (lx - lastX);
                                int vy = accumY - (ly - lastY);
                                int vz = accumZ - (lz - lastZ);
                                // Mode 1 is a spring. tilt, accumY and accumZ act as camera
                                // velocities, and vx is the camera's velocity relative to the
                                // target. If the spot 4 frames ahead (vx << 2) is still on the
                                // same side of the target, speed up by a quarter of the gap ((d <<
                                // 6) >> 8 == d / 4). Otherwise brake by a quarter of vx. For
                                // example, a gap of 400 with vx 0 adds 100 to tilt. A zero
                                // difference counts as positive.
                                int sug = (((lx - (cameraX2 + (vx << 2))) < 0 ? -1 : 1) == ((lx - cameraX2) < 0 ? -1 : 1) ? ((((lx - cameraX2) << 6)) >> 8) : (-(((vx << 6)) >> 8)));
                                int svg = (((ly - (cameraY3 + (vy << 2))) < 0 ? -1 : 1) == ((ly - cameraY3) < 0 ? -1 : 1) ? ((((ly - cameraY3) << 6)) >> 8) : (-(((vy << 6)) >> 8)));
                                // The << 6 overflows int once a gap or relative velocity reaches
                                // 2^25 in magnitude, so camera and target must stay closer than
                                // that.
                                int strg = (((lz - (cameraZ2 + (vz << 2))) < 0 ? -1 : 1) == ((lz - cameraZ2) < 0 ? -1 : 1) ? ((((lz - cameraZ2) << 6)) >> 8) : (-(((vz << 6)) >> 8)));
                                tilt += sug;
                                accumY += svg;
                                accumZ += strg;
                                break;
                            } else {
                                cameraX2 += (lx - cameraX2) / lerpFrames;
                                cameraY3 += (ly - cameraY3) / lerpFrames;
                                cameraZ2 += (lz - cameraZ2) / lerpFrames;
                                lerpFrames--;
                                break;
                            }
                        case 2:
                            // Mode 2: X keeps drifting by the stored velocity while Y and Z snap
                            // to the target.
                            cameraX2 += tilt;
                            cameraY3 = ly;
                            cameraZ2 = lz;
                            break;
                        default:
                            break;
                    }
                    if (GameObject.mainSprite != null) {
                        // Bit 22 of GameObject.flags cancels the shake amplitude and shortens any
                        // long shake to at most 10 frames.
                        if ((GameObject.flags & 4194304) != 0) {
                            shakeAmount = 0;
                            if (priority > 10) {
                                priority = 10;
                            }
                        }
                    }
                    // 震屏：先撤销上一帧的偏移，再随机生成新偏移
                    if (priority >= 0) {
                        cameraX2 -= jitterX;
                        cameraZ2 -= jitterZ;
                        // priority counts remaining shake frames. At 0 the old offset has already
                        // been removed, so the camera ends unshaken. It then drops to -1, which
                        // stops this block.
                        if (priority > 0) {
                            jitterX = randomRange(-shakeAmount, shakeAmount);
                            jitterZ = randomRange(-shakeAmount, shakeAmount);
                            cameraX2 += jitterX;
                            cameraZ2 += jitterZ;
                        } else {
                            jitterX = 0;
                            jitterY = 0;
                            jitterZ = 0;
                        }
                        priority--;
                    }
                    // Zoom uses the same remaining-gap lerp as position, so lerpLeft 1 jumps
                    // straight to targetY and scaleB.
                    if (lerpLeft > 0) {
                        focalLength += (targetY - focalLength) / lerpLeft;
                        centerY += (scaleB - centerY) / lerpLeft;
                        lerpLeft--;
                    }
                    // scaleFactor is 8.8 fixed point. focalLength 182 gives 256 (1.0), 1274 gives
                    // 512, and values below 182 give less than 256.
                    scaleFactor = ((256 + ((((focalLength - 182) << 8 ) / 1092))));
                    // The target position is kept for mode 1's velocity estimate next frame. It
                    // only changes on frames where this block runs.
                    lastX = lx;
                    lastY = ly;
                    lastZ = lz;
                }
                refreshKeyState((byte) 1);
                refreshKeyState((byte) 8);
                refreshKeyState((byte) 3);
                refreshKeyState((byte) 10);
                refreshKeyState((byte) 4);
                refreshKeyState((byte) 12);
                if (exitDelay > 0) {
                    exitDelay--;
                    // Unpausing happens only on the frame exitDelay reaches 0, and only if
                    // bonusValue is negative at that moment.
                    if (paused2 && exitDelay == 0 && GameObject.bonusValue < 0) {
                        paused2 = false;
                        flagG = false;
                    }
                }
                // Recomputed every pass. While it holds, every grid cell gets a new random x up to
                // pixelScale and y up to 80.
                showEffects = (GameObject.mainSprite != null && ((GameObject.mainSprite.type == 24 && GameObject.mainSprite.distance >= 7680) || (GameObject.mainSprite.type == 20 && GameObject.mainSprite.state == 80)));
                if (showEffects) {
                    gCount = 0;
                    while (gCount < gridCells.length) {
                        gridCells[gCount][0] = randomRange(0, pixelScale);
                        gridCells[gCount][1] = randomRange(0, 80);
                        gCount++;
                    }
                }
                showDots = ((currentLevel == 2 || currentLevel == 3) && GameObject.mainSprite != null && GameObject.mainSprite.type == 20 && GameObject.mainSprite.subType != 12 && GameObject.mainSprite.state != 80 && GameObject.mainSprite.state != 79);
                if (showDots) {
                    gCount = 0;
                    while (gCount < cellTable.length) {
                        // cellTable row layout: [0],[1] current x,y; [4],[5] spawn x,y, where 0,0
                        // marks a free slot; [3] moves toward dropEndY; [6] amplitude; [7] travel
                        // length; [8] frames to travel it; [9] frames elapsed. A drop that spawns
                        // at exactly 0,0 is treated as free and respawned.
                        if (cellTable[gCount][4] == 0 && cellTable[gCount][5] == 0) {
                            cellTable[gCount][0] = (cellTable[gCount][4] = randomRange(0, Screen.width));
                            cellTable[gCount][1] = (cellTable[gCount][5] = randomRange(0, Screen.height));
                            cellTable[gCount][2] = randomRange(35, 40);
                            cellTable[gCount][3] = dropStartY;
                            // The amplitude never exceeds dropMaxLen or the room left below the
                            // spawn point.
                            cellTable[gCount][6] = randomRange(0, Screen.height - cellTable[gCount][5] > dropMaxLen ? dropMaxLen : Screen.height - cellTable[gCount][5]);
                            // The travel length is at least the distance from the spawn point to
                            // the right edge. The drop advances 6 per frame, so it always leaves
                            // the screen.
                            cellTable[gCount][7] = randomRange(Screen.width - cellTable[gCount][4], Screen.width);
                            // Frames to cross [7] at 6 per frame: 120 gives 20. The floor of 1
                            // keeps the division at 810 from being by zero.
                            cellTable[gCount][8] = cellTable[gCount][7] / 6;
                            if (cellTable[gCount][8] <= 0) {
                                cellTable[gCount][8] = 1;
                            }
                            cellTable[gCount][9] = 0;
                        }
                        if (cellTable[gCount][4] != 0 || cellTable[gCount][5] != 0) {
                            if ((cellTable[gCount][0] >= 0 && cellTable[gCount][0] <= Screen.width && cellTable[gCount][1] >= 0 && cellTable[gCount][1] <= Screen.height ? true : false)) {
                                cellTable[gCount][0] += 6;
                                cellTable[gCount][9]++;
                                // The argument falls from 64 at [9] = 0 to 0 at [9] = [8]. The
                                // result is used as an 8.8 factor on the amplitude.
                                int am = sineOf(64 - ((64 * cellTable[gCount][9]) / cellTable[gCount][8]));
                                cellTable[gCount][1] = cellTable[gCount][5] + ((am * cellTable[gCount][6]) >> 8);
                                if (cellTable[gCount][3] < dropEndY) {
                                    cellTable[gCount][3] += dropSpeed;
                                } else if (cellTable[gCount][3] > dropEndY) {
                                    cellTable[gCount][3] = dropEndY;
                                }
                            } else {
                                // All three locals alias the same row. Zeroing [0], [1], [4] and
                                // [5] frees the slot for respawn next frame.
                                int[] iArr2 = cellTable[gCount];
                                int[] iArr3 = cellTable[gCount];
                                int[] iArr4 = cellTable[gCount];
                                cellTable[gCount][5] = 0;
                                iArr4[1] = 0;
                                iArr3[4] = 0;
                                iArr2[0] = 0;
                            }
                        }
                        gCount++;
                    }
                }
                // Only one case loops. When paused2 and flagG are both set in state 13, the whole
                // simulation pass runs again in the same call. A break (busy became true) and a
                // return both end the method.
                if (busy) {
                    break;
                } else if (paused2 && flagG && currentState == 13) {
                } else {
                    return;
                }
            } while (true);
        }
    }

    /**
     * Picks the screen after a level is cleared. The tests run in order, so highestLevel above 5
     * wins over levels 0 to 3. A level above 5 wraps to 0 and marks the ending seen. Caches are
     * cleared only when leaving state 13.
     */
    private static void advanceStage() {
        if (currentLevel > 5) {
            currentLevel = 0;
            endingSeen = true;
            nextState = 2;
            cameraZ = 14;
        } else if (highestLevel > 5 || currentLevel == 4 || currentLevel == 5) {
            nextState = 2;
            cameraZ = 20;
        } else if (currentLevel == 0 || currentLevel == 1 || currentLevel == 2) {
            if (currentState == 13) {
                clearCaches();
            }
            cameraZ = 13;
            nextState = 1;
            altLayout = false;
        } else if (currentLevel == 3) {
            if (currentState == 13) {
                clearCaches();
            }
            cameraZ = 13;
            nextState = 1;
            altLayout = true;
        }
        // Issued on every path, including a currentLevel that matches no branch above.
        setPendingCommand(5);
    }
}

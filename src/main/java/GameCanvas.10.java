import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {
    private static int[] colorTable3;
    private static int[] itemIds;
    private static int[] menuIdsC;
    private static int[] defaultLevels;
    private static int[] buttonStates;
    private static GameObject[] actorList;
    private static int actorPoolSize;
    static short[] commandCounts;
    static short[][][] commandTable;
    static GameObject[] actors;
    static int actorCount;
    private static GameObject[] bitmapsA;
    private static int effectSlotCount;
    private static GameObject[] bitmapsB;
    private static int poolCount;
    private static short[] lookupShorts;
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
    private static int frameTotal;
    static GameObject player;
    static GameObject[] commandQueue;
    static int objectTotal;
    static boolean hardMode;
    static boolean nightMode;
    private static int horizonY;
    static int cameraX2;
    static int cameraY3;
    static int cameraZ2;
    static int aimX;
    static int focalLength;
    static int targetY;
    static int centerY;
    static int scaleB;
    static int centerX;
    private static int farLimit;
    private static int[] laneIndices;
    static short[] cellIndices;
    private static short[] frameTable2;
    private static short[] frameIndex;
    static byte saveSlot;
    static int flashTimer;
    static boolean paused2;
    static boolean flagG;
    private static int hoverIndex;
    private static boolean hudActive;
    static boolean hudSuccess;
    private static int hudPos;
    private static int hudPosFine;
    private static int hudTimer;
    private static int hudLimit;
    private static int overlayX;
    public static int selectedX;
    public static int selectedY;
    private static boolean debugMenuOn;
    private static int[][] gridCells;
    private static int[] gridSize;
    private static int clearColor;
    private static int[][] cellTable;
    private static Chunk[] fonts;
    private static Sprite[] sprites;
    private static Sprite[] bankCache;
    private static boolean[] flags;
    private static boolean[] spriteUsed;
    static int currentLevel;
    private static boolean forceReset;
    static boolean busy;
    static int exitDelay;
    static int messageId;
    public static boolean altLayout;
    public static Graphics screenGraphics = null;

    // Projects the actor's footprint into screen space and tiles it with the current lane sprite.
    private static void drawActor(GameObject actor, int mode) {
        // Bit 4 of flags hides the actor.
        if ((actor.flags & 4) != 0) return;
        // Cull in fixed point: skip actors closer than one unit (256), beyond farLimit units, or
        // more than 3000 units (768000 = 3000 << 8) to either side of the camera.
        if (actor.bounds[4] - cameraY3 < 256 ||
                actor.bounds[1] - cameraY3 > farLimit << 8 ||
                actor.bounds[3] - cameraX2 < -768000 ||
                actor.bounds[0] - cameraX2 > 768000) return;
        // No tiles are drawn until the current level's lane sprite is present in bankCache.
        if (bankCache[laneIndices[currentLevel]] == null) return;
        // posY is shifted back by halfH only for the four lines below and restored at 102. So near
        // is the depth of posY itself and far is 2*halfH smaller. Any return added before 102
        // would leave posY shifted.
        actor.posY -= actor.halfH;
        // Positions carry 8 fractional bits. The shift binds after the additions, so the whole
        // camera-relative difference is converted: (5120 - 256 - 2560) >> 8 = 9.
        int left = actor.posX - actor.halfW - cameraX2 >> 8;
        int right = actor.posX + actor.halfW - cameraX2 >> 8;
        int near = actor.posY + actor.halfH - cameraY3 >> 8;
        int far = actor.posY - actor.halfH - cameraY3 >> 8;
        int height = -actor.posZ + cameraZ2 >> 8;
        actor.posY += actor.halfH;
        int spanX = right - left;
        int spanZ = near - far;
        int scaleK = 1000;
        int frameW = (bankCache[laneIndices[currentLevel]]).frameWidths[0] & 0xFFFF;
        int frameH = (bankCache[laneIndices[currentLevel]]).frameHeights[0] & 0xFFFF;
        // These are saved before the clipping below changes far and the loops change left and
        // near, so tiling still runs to the unclipped extent.
        int endX = right;
        int endZ = far;
        if (mode == 1) {
            // Depths at or below 120 count as behind the near plane. If even the larger depth is
            // there, the whole footprint is skipped.
            if (near <= 120) return;
            // Clip the far edge against the near plane at depth 120.
            if (far <= 120) {
                // This is the fraction of the strip in front of the plane, in thousandths, later
                // passed to warp. Near 300 and far 60 give 1000 * 180 / 240 = 750. spanZ is
                // positive here because far <= 120 < near.
                scaleK = 1000 * (near - 120) / spanZ;
                far = 120;
            }
            int clipZ = far;
            int leftA = left * focalLength / near + centerX;
            int rightA = right * focalLength / near + centerX;
            int rightB = right * focalLength / clipZ + centerX;
            int leftB = left * focalLength / clipZ + centerX;
            int topA = height * focalLength / near + centerY;
            int topB = height * focalLength / clipZ + centerY;
            if (topA < horizonY) topA = horizonY;
            // topB uses the smaller depth, so with a positive height it lies below topA. When only
            // topB is past the bottom edge, a single unclipped row of tiles is drawn at topA.
            if (topB >= Screen.SCREEN_HEIGHT && topA < Screen.SCREEN_HEIGHT) {
                int startX = leftB < leftA ? leftB : leftA;
                int stopX = rightB > rightA ? rightB : rightA;
                if (startX < 0) {
                    // Java's % keeps the sign of the dividend, so the start lies between -2*frameW
                    // and 0 and moves in step with the camera. cameraX2 >> 8 = 100 with frameW 32
                    // gives 4 - 32 = -28.
                    startX = (cameraX2 >> 8) % frameW - frameW;
                }
                for (; startX < stopX; startX += frameW) {
                    (bankCache[laneIndices[currentLevel]]).draw(screenGraphics, 0, startX, topA + frameH, 0, 0, 0);
                }
            } else if (topA < Screen.SCREEN_HEIGHT) {
                int startX = leftB < leftA ? leftB : leftA;
                int stopX = rightB > rightA ? rightB : rightA;
                if (startX < 0) {
                    startX = (cameraX2 >> 8) % frameW - frameW;
                }
                // Drawing is limited to the band between the two edges. The clip is put back to
                // the full screen afterwards so later draws are not cut.
                screenGraphics.setClip(0, topA, Screen.SCREEN_WIDTH, topB - topA);
                for (; startX < stopX; startX += frameW) {
                    (bankCache[laneIndices[currentLevel]]).draw(screenGraphics, 0, startX, (topA + topB + frameH) / 2, 0, 0, 0);
                }
                screenGraphics.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
            } else {
                // The quad width keeps each tile at the frame's aspect ratio: spanZ 64 with a 32 x
                // 16 frame gives 128. frameH must be nonzero.
                int stepX = spanZ * frameW / frameH;
                for (; left < endX; left += stepX) {
                    int stopX = left + stepX;
                    queueQuad(left, stopX, stopX, left, near, near, far, far, height, laneIndices[currentLevel], scaleK);
                }
            }
        } else if (mode == 2) {
            // The strip depth keeps the frame's aspect across the footprint width: spanX 64 with a
            // 32 x 16 frame gives 32.
            int stepZ = spanX * frameH / frameW;
            for (; near > endZ; near -= stepZ) {
                int nextNear = near - stepZ;
                // Strips are walked from the larger depth downwards, so once a strip starts at or
                // below 120, every later one is behind the plane too.
                if (near <= 120) return;
                int scaleNext = 1000;
                if (nextNear <= 120) {
                    // This is the same clip as mode 1, applied to one strip. Near 200 and nextNear
                    // 100 give 1000 * 80 / 100 = 800, and the strip is cut at 120.
                    scaleNext = 1000 * (near - 120) / (near - nextNear);
                    nextNear = 120;
                }
                queueQuad(left, right, right, left, near, near, nextNear, nextNear, height, laneIndices[currentLevel], scaleNext);
            }
        } else if (mode == 0 && near <= 120) {
            return;
        }
    }

    // Perspective-projects four floor corners and draws the sprite warped onto them.
    private static void queueQuad(int x1, int x2, int x3, int x4, int d1, int d2, int d3, int d4, int h, int spriteIdx, int scale) {
        // Each coordinate is divided by its depth, so callers pass depths above 120. scale is the
        // visible fraction in thousandths worked out by drawActor.
        int sx1 = x1 * focalLength / d1 + centerX;
        int sx2 = x2 * focalLength / d2 + centerX;
        int sx3 = x3 * focalLength / d3 + centerX;
        int sx4 = x4 * focalLength / d4 + centerX;
        int sy1 = h * focalLength / d1 + centerY;
        int sy2 = h * focalLength / d2 + centerY;
        int sy3 = h * focalLength / d3 + centerY;
        int sy4 = h * focalLength / d4 + centerY;
        (bankCache[spriteIdx]).warp(0, sx1, sy1, sx2, sy2, sx3, sy3, sx4, sy4, 0, scale);
    }

    /**
     * Folds alternative key codes onto one code each; codes not listed come back unchanged. Rules
     * run in order on the running value, so where a code appears in two rules, as 30 does, the
     * earlier one decides. No result code is the input of a later rule.
     */
    static int normalizeKey(int key) {
        int k = key;
        if (key == 192 || key == 199 || key == 204) k = 190;
        if (k == 9 || k == 31 || k == 210 || k == 121 || k == 122) k = 198;
        if (k == 8) k = 194;
        if (k == 6 || k == 12) k = 7;
        if (k == 193 || k == 207 || k == 226) k = 2;
        if (k == 20 || k == 22 || k == 30) k = 28;
        if (k == 96 || k == 97) k = 93;
        if (k == 27 || k == 30 || k == 37 || k == 39 || k == 42 || k == 50 || k == 51 || k == 53 || k == 54 || k == 1) k = 26;
        if (k == 205 || k == 206 || k == 208) k = 195;
        if (k == 200 || k == 201 || k == 202 || k == 203) k = 209;
        if (k == 242) k = 241;
        if (k == 145) k = 146;
        if (k == 155 || k == 144) k = 154;
        if (k == 159) k = 150;
        if (k == 164) k = 157;
        if (k == 249) k = 160;
        if (k == 163) k = 166;
        return k;
    }

    /**
     * Rebuilds spriteUsed for indices 0 to 69 from the queued objects and the command tables.
     * Every index written, including frameTable values and code-36 arguments, must fit the array.
     * Always returns true.
     */
    private static boolean computeUsedCommands() {
        for (int idx = 0; idx < 70; idx++) {
            spriteUsed[idx] = false;
        }
        for (int idx = objectTotal - 1; idx >= 0; idx--) {
            GameObject obj;
            if ((obj = commandQueue[idx]) != null) {
                // A negative sprite index means the object has none.
                if (obj.spriteA >= 0) {
                    spriteUsed[obj.spriteA] = true;
                }
                if (obj.spriteB >= 0) {
                    spriteUsed[obj.spriteB] = true;
                }
                if (obj.kind == 113) {
                    spriteUsed[47] = true;
                    spriteUsed[46] = true;
                }
                if (obj.kind == 122) {
                    spriteUsed[46] = true;
                }
                if (obj.kind == 9) {
                    switch (obj.params[0]) {
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                            spriteUsed[54] = true;
                            break;
                        case 2:
                            spriteUsed[6] = true;
                            break;
                        case 8:
                            spriteUsed[6] = true;
                            break;
                    }
                }
            }
        }
        // rank is not reset per row, so a command id missing from the switch marks the sprite of
        // the previous match, or 0 before any match.
        short rank = 0;
        // commandFlags and commandArgs are parallel: entry j of a row in one matches entry j of
        // the same row in the other.
        for (int idx = 0; idx < (GameObject.commandFlags).length; idx++) {
            short[] row = (GameObject.commandFlags)[idx];
            short[][] args = (GameObject.commandArgs)[idx];
            int length = row.length;
            for (int j = 0; j < length; j++) {
                // Only code 2 rows whose second argument is not -1 are mapped. Code 36 rows carry
                // the sprite index directly in their first argument.
                if (row[j] == 2 && args[j][1] != -1) {
                    switch (args[j][0]) {
                        case 102:
                            rank = 5;
                            break;
                        case 105:
                            rank = 8;
                            break;
                        case 127:
                            rank = 20;
                            break;
                        case 128:
                            rank = 30;
                            break;
                        case 161:
                            rank = 38;
                            break;
                        case 159:
                            rank = 45;
                            break;
                        case 160:
                            rank = 49;
                            break;
                        case 118:
                            rank = 55;
                            spriteUsed[47] = true;
                            break;
                        case 154:
                            rank = 38;
                            break;
                        case 129:
                            rank = 50;
                            break;
                        case 110:
                        case 122:
                            rank = 11;
                            if (122 == args[j][0]) {
                                spriteUsed[46] = true;
                            }
                            break;
                        case 13:
                            // The sprite index is the first frameTable entry of the referenced
                            // frame.
                            rank = frameTable[args[j][1]][0];
                            break;
                        case 116:
                        case 117:
                            rank = 48;
                            break;
                        case 151:
                            rank = 13;
                            break;
                        case 158:
                            rank = 44;
                            break;
                        case 108:
                            rank = 14;
                            break;
                        case 123:
                            rank = 11;
                            break;
                        case 106:
                            rank = 11;
                            break;
                        case 152:
                            rank = 18;
                            break;
                        case 119:
                            rank = 56;
                            break;
                        case 150:
                            rank = 12;
                            break;
                        case 107:
                            rank = 11;
                            break;
                        case 112:
                            rank = 14;
                            break;
                        case 113:
                            rank = 46;
                            spriteUsed[47] = true;
                            spriteUsed[46] = true;
                            break;
                        case 124:
                            rank = 11;
                            break;
                        case 125:
                            rank = 11;
                            break;
                        case 126:
                            rank = 11;
                            break;
                        case 109:
                            rank = 5;
                            break;
                    }
                    spriteUsed[rank] = true;
                    continue;
                }
                if (row[j] == 36) {
                    spriteUsed[args[j][0]] = true;
                }
            }
        }
        return true;
    }

    /**
     * Loads and prepares the sprite at index unless it is in the skip list below; index 1 is never
     * loaded here.
     */
    private static void initSprite(int index) {
        if (index == 36 || index == 37 || index == 12 || index == 42 || index == 43 || index == 26 || index == 19 || index == 27 || index == 14 || index == 39 || index == 62 || index == 56) return;
        if (index == 1) return;
        switch (index) {
            case 65: {
                Sprite sprite1;
                (sprite1 = loadSprite(index, 1, true, true)).prepare();
                sprites[index] = sprite1;
                break;
            }
            case 66: {
                Sprite sprite1;
                (sprite1 = loadSprite(index, 1, true, false)).prepare();
                sprites[index] = sprite1;
                break;
            }
            case 60: {
                Sprite sprite1;
                sprite1 = loadSprite(index, 1, true, false);
                sprites[index] = sprite1;
                break;
            }
            case 67: {
                Sprite sprite1;
                (sprite1 = loadSprite(index, 1, true, false)).setRange(0, 0, -1, -1);
                sprite1.setFlag(0);
                for (int i = 0; i < sprite1.size(); i++) {
                    sprite1.compactAt(i);
                }
                sprite1.prepare();
                sprites[index] = sprite1;
                break;
            }
            case 55: {
                Sprite sprite1;
                (sprite1 = loadSprite(index, 1, false, false)).finish();
                sprites[index] = sprite1;
                // Sprite 38 is loaded alongside 55 only if absent; an existing one is kept.
                if (null == sprites[38]) {
                    sprites[38] = loadSprite(38, 1, true, false);
                    for (int i = 0; i < sprites[38].size(); i++) {
                        sprites[38].compactAt(i);
                    }
                    sprites[38].prepare();
                }
                break;
            }
            case 0: {
                // Reuses the sprite already in slot 0, which must be loaded beforehand; only its
                // layout settings depend on altLayout.
                Sprite sprite1 = sprites[0];
                if (altLayout) {
                    sprite1.setRange(1, 0, -1, -1);
                    sprite1.setFlag(1);
                    sprite1.setMode(1);
                } else {
                    sprite1.setRange(0, 0, -1, -1);
                    sprite1.setFlag(0);
                    sprite1.setMode(0);
                }
                sprite1.finish();
                sprites[index] = sprite1;
                break;
            }
            case 2:
            case 4:
            case 5:
            case 6:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 19:
            case 20:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 42:
            case 43:
            case 46:
            case 48:
            case 49:
            case 50:
            case 54: {
                Sprite sprite1;
                (sprite1 = loadSprite(index, 1, false, false)).finish();
                sprites[index] = sprite1;
                break;
            }
            case 29: {
                Sprite sprite1;
                (sprite1 = loadSprite(index, 1, true, false)).finish();
                sprites[index] = sprite1;
                break;
            }
            case 3:
            case 7:
            case 16:
            case 34:
            case 47: {
                Sprite sprite1;
                sprite1 = loadSprite(index, 1, true, false);
                for (int i = 0; i < sprite1.size(); i++) {
                    sprite1.compactAt(i);
                }
                sprite1.prepare();
                sprites[index] = sprite1;
                break;
            }
            case 10: {
                Sprite sprite1;
                sprite1 = loadSprite(index, 1, true, true);
                sprites[index] = sprite1;
                break;
            }
            case 17: {
                Sprite sprite1;
                sprite1 = loadSprite(index, 15, true, false);
                sprites[index] = sprite1;
                // Loading sprite 17 also creates a new player object, replacing any previous one.
                player = new GameObject(17, -1, -1, 0);
                break;
            }
            case 11: {
                Sprite sprite1;
                (sprite1 = loadSprite(index, 1, false, false)).setEntry(0, readEntry(21));
                sprite1.setEntry(1, readEntry(22));
                sprite1.setEntry(2, readEntry(23));
                sprite1.setEntry(3, readEntry(24));
                sprite1.setMode(0);
                sprite1.finish();
                sprites[index] = sprite1;
                break;
            }
            case 56: {
                Sprite sprite1;
                (sprite1 = loadSprite(index, 1, false, false)).finish();
                sprites[index] = sprite1;
                if (null == sprites[61]) {
                    sprites[61] = loadSprite(61, 1, false, false);
                    sprites[61].finish();
                    sprites[61].prepare();
                }
                GameObject.menuX = sprites[61].getValue(0);
                GameObject.menuY = sprites[61].getValue(1);
                if (null == sprites[31]) {
                    sprites[31] = loadSprite(31, 1, false, false);
                    sprites[31].finish();
                    sprites[31].prepare();
                }
                GameObject.menuZ = sprites[31].getValue(0);
                break;
            }
        }
    }

    /**
     * Sets flags for every slot referenced by the rows of command cmd. Slots range from 0 to 255,
     * so flags needs 256 entries.
     */
    private static void markCommandSlots(int cmd) {
        int slot = -1;
        short count = commandCounts[cmd];
        for (int j = 0; j < count; j++) {
            short[] row;
            switch ((row = commandTable[cmd][j])[0]) {
                case 0:
                    short flags;
                    if (((flags = row[12]) & 0xF) != 0) {
                        // Type 0 rows count only when the low four bits of row[12] are set. &
                        // binds after +, and row[1] << 16 has no low bits, so this equals row[2] &
                        // 0xFF; row[2] 0x134 gives 0x34.
                        slot = (row[1] << 16) + row[2] & 0xFF;
                    }
                    break;
                case 1:
                    slot = row[1] & 0xFF;
                    break;
            }
            // slot carries over from earlier rows, so a row of another type marks that slot again.
            // It stays -1 until the first matching row.
            if (slot >= 0 && !flags[slot]) {
                flags[slot] = true;
            }
        }
    }

    /**
     * Resets camera, HUD and grid state for a level. View and speed are kept while a save slot is
     * active, unless forceReset is set. GameObject.current must be non-null.
     */
    private static void resetRenderState() {
        GameObject.hudHidden = false;
        debugMenuOn = false;
        busy = false;
        paused2 = false;
        GameObject.pickIndex = -1;
        flagG = false;
        if (saveSlot < 0 || forceReset) {
            GameObject.viewX = 0;
            GameObject.viewMode = 0;
        }
        GameObject.paused = false;
        GameObject.scaleX = 256;
        GameObject.scaleY = 256;
        GameObject.clearFlag = false;
        switch ((GameObject.current).kind) {
            case 20: {
                if (GameObject.fastMode) {
                    setBase(13312, -68864, 25600);
                } else {
                    setBase(0, -59648, 37632);
                }
                GameObject.setState(0);
                aimX = scaleB = centerY = 90;
                targetY = focalLength = 182;
                break;
            }
            case 24: {
                setBase(0, -59648, 37632);
                targetY = 182;
                focalLength = 182;
                // Falls through into case 25, which overwrites every value set here, so kind 24
                // ends in the same state as 25. Kinds not listed keep their previous camera
                // values.
                centerY = scaleB = aimX;
                // falls through
            }
            case 25: {
                setBase(0, -59648, 37632);
                GameObject.setState(0);
                aimX = centerY = scaleB = 90;
                focalLength = targetY = 182;
                break;
            }
        }
        resetCamera();
        player.setAnim(0);
        GameObject.rot = 0;
        hoverIndex = -1;
        hudActive = false;
        hudSuccess = false;
        hudPos = 0;
        hudPosFine = 0;
        hudTimer = 0;
        hudLimit = 82;
        // Centres the 82-pixel bar: a 240-wide screen gives 79.
        overlayX = (Screen.SCREEN_WIDTH - hudLimit) / 2;
        selectedX = -1;
        selectedY = -1;
        gridCells = new int[5][2];
        (gridSize = new int[2])[0] = Screen.GRID_WIDTH;
        gridSize[1] = Screen.GRID_HEIGHT;
        // 0xFFFFFF, white.
        clearColor = 16777215;
        cellTable = new int[20][10];
        GameObject.reset();
        GameObject.lockIdx = -1;
        GameObject.ready = false;
        GameObject.countX = 0;
        GameObject.offY = 0;
        if (saveSlot < 0 || forceReset) {
            GameObject.speedX = 15360;
            GameObject.speedY = 0;
        }
        GameObject.bufA = null;
        GameObject.bufB = null;
        GameObject.bufC = null;
        GameObject.bufD = null;
        if (saveSlot < 0) {
            hardMode = false;
            nightMode = false;
        }
        // A level outside the world range with no save slot yet gets slot 0 and is saved, and only
        // then is cellIndices copied into frameTable2.
        if (!isWorldType(currentLevel)) {
            if (saveSlot < 0) {
                saveSlot = 0;
                saveState();
                restoreSavedFlags();
            }
        }
    }

    /**
     * Drops all level data, then calls System.gc before allocating the fixed-size pools, so old
     * and new arrays need not fit in the heap together. System.gc is only a request.
     */
    private static void clearAllState() {
        Chunk.cache = null;
        flashTimer = 0;
        exitDelay = 0;
        messageId = -1;
        GameObject.frameCounter = 0;
        actorList = null;
        actorPoolSize = 0;
        commandCounts = null;
        commandTable = null;
        commandQueue = null;
        objectTotal = 0;
        GameObject.current = null;
        GameObject.objectCount = 0;
        actors = null;
        actorCount = 0;
        bitmapsA = null;
        effectSlotCount = 0;
        GameObject.offsetG = 0;
        bitmapsB = null;
        poolCount = 0;
        lookupShorts = null;
        GameObject.bytesG = null;
        dataBytes = null;
        GameObject.tableA = null;
        shortBuffer = null;
        GameObject.lookupG = null;
        bodyX = null;
        GameObject.framesG = null;
        bodyY = null;
        GameObject.animG = null;
        blockOffsets = null;
        GameObject.shortsG = null;
        flags2 = null;
        GameObject.gridG = null;
        heights = null;
        GameObject.tableE = null;
        depths = null;
        GameObject.cellsG = null;
        frameTable = null;
        GameObject.rootRef = null;
        frames = null;
        GameObject.queueG = null;
        frameTotal = 0;
        GameObject.commandFlags = null;
        GameObject.commandArgs = null;
        GameObject.iconsG = null;
        GameObject.paintTimeG = null;
        GameObject.dataG = null;
        GameObject.scratchG = null;
        GameObject.bytesH = null;
        GameObject.countryIt = null;
        GameObject.imagesG = null;
        GameObject.countryEs = null;
        GameObject.listG = null;
        GameObject.cellsB = null;
        GameObject.busyG = null;
        GameObject.current = null;
        GameObject.countryBr = null;
        GameObject.offsetG = 0;
        GameObject.gradients = null;
        GameObject.lerpG = 0;
        GameObject.framesA2 = null;
        GameObject.soundOnG = null;
        GameObject.saveG = null;
        GameObject.priorityG = 0;
        System.gc();
        actorList = new GameObject[400];
        actors = new GameObject[1300];
        bitmapsB = new GameObject[150];
        bitmapsA = new GameObject[6];
        GameObject.countryBr = new short[300];
        GameObject.gradients = new short[400];
        GameObject.framesA2 = new int[800][];
        GameObject.soundOnG = new short[800];
        GameObject.saveG = new GameObject[800];
        GameObject.groundColors2 = null;
        GameObject.centerYG = 0;
        GameObject.targetYG = 0;
        GameObject.gradientColors2 = null;
        GameObject.gridCells2 = null;
        GameObject.scaleBG = 0;
        GameObject.groundColors2 = new short[50];
        GameObject.gradientColors2 = new short[50];
        GameObject.gridCells2 = new int[50];
    }

    /**
     * True only for types 6, 7 and 8.
     */
    static boolean isWorldType(int type) {
        if (type >= 6 && type < 9) {
            return true;
        }
        return false;
    }

    /**
     * Copies the first three cellIndices into frameTable2; both arrays need at least three
     * entries.
     */
    static void restoreSavedFlags() {
        for (int i = 0; i < 3; i++) {
            frameTable2[i] = cellIndices[i];
        }
    }

    /**
     * Zeroes the first three entries of both arrays.
     */
    private static void clearSavedFlags() {
        for (int i = 0; i < 3; i++) {
            (frameTable2)[i] = (cellIndices)[i] = 0;
        }
    }

}

import javax.microedition.lcdui.Canvas;

/**
 * Level state is held in static fields, so only one level is loaded at a time, and loadLevel
 * replaces it.
 */
public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {
    private static boolean dirty2;
    private static int[] menuIdsB;
    private static int[] defaultLevels;
    private static GameObject[] actorList;
    private static int actorPoolSize;
    static short[] commandCounts;
    static short[][][] commandTable;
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
    private static int objectTotal;
    static GameObject[] commandQueue;
    static int cameraX;
    private static short[] frameIndex;
    private static Chunk[] fonts;
    private static Sprite[] sprites;
    static Sprite[] resourceCache;
    private static Sprite[] bankCache;

    // Drops the cached sprites, keeping the ones that are shared between levels.
    private static void releaseSprites() {
        beginRelease();
        // Slots 0 to 69 are walked, and every slot except the thirteen listed is set to null.
        for (int index = 0; index < 70; index++) {
            if (index != 57 && index != 59 && index != 58 && index != 0 && index != 7 && index != 67 && index != 3
                    && index != 17 && index != 10 && index != 65 && index != 60 && index != 15 && index != 66) {
                sprites[index] = null;
            }
        }
        // All 255 resource entries and all 20 bank entries are cleared, with no exceptions.
        for (int index = 0; index < 255; index++) {
            resourceCache[index] = null;
        }
        for (int index = 0; index < 20; index++) {
            bankCache[index] = null;
        }
        endRelease();
    }

    /**
     * Reads the level resource and builds the static shape, object, group and route tables,
     * replacing those of any earlier level. Every multi-byte value in both inputs is
     * little-endian. Nothing checks lengths, so a short or inconsistent record throws
     * ArrayIndexOutOfBoundsException partway through. The restoring flag only decides which
     * objects are spawned.
     */
    private static void loadLevel(int level, boolean restoring, byte[] shapeData) {
        byte[] levelData = loadResource(level);
        int pos = 0;
        int shapeSetCount;
        commandCounts = new short[shapeSetCount = shapeData[0] & 0xff | (shapeData[1] & 0xff) << 8];
        commandTable = new short[shapeSetCount][][];
        // These increments account for the two count bytes, which are read by absolute index just
        // below, so the first set index comes from byte 2.
        pos++;
        int usedLow = levelData[0] & 0xff;
        pos++;
        short usedCount = (short) (usedLow + ((levelData[1] & 0xff) << 8));
        for (int used = 0; used < usedCount; used++) {
            short readIndex;
            short requestedIndex = readIndex = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            byte[] data = shapeData;
            short setIndex = requestedIndex;
            int offsetPos = 0;
            offsetPos++;
            int offsetLow = data[0] & 0xff;
            offsetPos++;
            // skip the header and the sizes of all preceding shape sets
            int setStart = 2 + ((short) (offsetLow + ((data[1] & 0xff) << 8)) << 1);
            for (int k = 0; k < setIndex; k++) {
                setStart += (short) ((data[offsetPos++] & 0xff) + ((data[offsetPos++] & 0xff) << 8));
            }
            int cursor = setStart;
            // setIndex must be below the set count in the shape data header. A set listed twice is
            // parsed again and replaces its earlier table.
            short shapeCount = commandCounts[setIndex] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
            commandTable[setIndex] = new short[shapeCount][];
            // Flat and other rewritten triangles keep separate bound histories, fresh for each
            // set. Triangles that end with flag 8 or 4 leave both histories unchanged.
            short[] lastBounds = new short[6];
            short[] lastFlatBounds = new short[6];
            for (int shape = 0; shape < shapeCount; shape++) {
                short header;
                // The header byte holds the shape type in its low nibble and the flags in its high
                // nibble (0 to 15). Types other than 0 and 1 read nothing past the header and
                // leave their slot null.
                short shapeFlags = (short) ((header = (short) (data[cursor++] & 0xff)) >> 4);
                short shapeType;
                switch (shapeType = (short) (header & 0xf)) {
                    case 0:
                        {
                            // triangle: type, colour index, (unused), three x/y/z vertices, flags
                            short[] triangle = new short[13];
                            commandTable[setIndex][shape] = triangle;
                            triangle[0] = shapeType;
                            // This byte is a palette index. Slot [2] stays 0 until colours are
                            // resolved below, which overwrites [1] as well. A triangle takes 19
                            // bytes after its header.
                            triangle[1] = (short) (data[cursor++] & 0xff);
                            triangle[3] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            triangle[4] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            triangle[5] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            triangle[6] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            triangle[7] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            triangle[8] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            triangle[9] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            triangle[10] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            triangle[11] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            triangle[12] = shapeFlags;
                            // Classification runs only for triangles with flag bit 1. If all z are
                            // equal, bit 1 is cleared. Then flag 8 is set when the three x values
                            // differ pairwise, and the vertices are kept. Otherwise flag 2 is set
                            // and the vertices are replaced by bounding corners. All x equal with
                            // pairwise distinct z gives flag 4. Any other case keeps bit 1 and is
                            // rewritten to bounding corners below.
                            if ((triangle[12] & 1) != 0) {
                                if (triangle[5] == triangle[8] && triangle[8] == triangle[11]) {
                                    triangle[12] &= ~1;
                                    if (triangle[3] != triangle[6] && triangle[6] != triangle[9] && triangle[9] != triangle[3]) {
                                        triangle[12] |= 8;
                                        break;
                                    }
                                    triangle[12] |= 2;
                                    short[] previous = lastFlatBounds;
                                    short[] current = triangle;
                                    short maxX = triangle[3] > (current[6] > current[9] ? current[6] : current[9]) ? current[3]
                                            : current[6] > current[9] ? current[6] : current[9];
                                    short minX = current[3] < (current[6] < current[9] ? current[6] : current[9]) ? current[3]
                                            : current[6] < current[9] ? current[6] : current[9];
                                    short maxY = current[4] > (current[7] > current[10] ? current[7] : current[10]) ? current[4]
                                            : current[7] > current[10] ? current[7] : current[10];
                                    short minY = current[4] < (current[7] < current[10] ? current[7] : current[10]) ? current[4]
                                            : current[7] < current[10] ? current[7] : current[10];
                                    short maxZ = current[5] > (current[8] > current[11] ? current[8] : current[11]) ? current[5]
                                            : current[8] > current[11] ? current[8] : current[11];
                                    short minZ = current[5] < (current[8] < current[11] ? current[8] : current[11]) ? current[5]
                                            : current[8] < current[11] ? current[8] : current[11];
                                    // All z are equal here, so maxZ equals minZ. The vertices
                                    // become (minX, maxY), (maxX, maxY) and (maxX, minY) at that
                                    // z.
                                    current[3] = minX;
                                    current[4] = maxY;
                                    current[5] = maxZ;
                                    current[6] = maxX;
                                    current[7] = maxY;
                                    current[8] = maxZ;
                                    current[9] = maxX;
                                    current[10] = minY;
                                    current[11] = maxZ;
                                    int merged = 0;
                                    // 0x400: bounds within 9 units of the previous shape's
                                    if ((previous[0] - maxX < 0 ? -(previous[0] - maxX) : previous[0] - maxX) <= 9
                                            && (previous[1] - minX < 0 ? -(previous[1] - minX) : previous[1] - minX) <= 9
                                            && (previous[2] - maxY < 0 ? -(previous[2] - maxY) : previous[2] - maxY) <= 9
                                            && (previous[3] - minY < 0 ? -(previous[3] - minY) : previous[3] - minY) <= 9
                                            && (previous[4] - maxZ < 0 ? -(previous[4] - maxZ) : previous[4] - maxZ) <= 9
                                            && (previous[5] - minZ < 0 ? -(previous[5] - minZ) : previous[5] - minZ) <= 9) {
                                        merged = 1;
                                        current[12] |= 0x400;
                                    }
                                    // The history is overwritten whether or not the bounds
                                    // matched, so each shape is compared only with the previous
                                    // one on this path. It starts as six zeros, so a first shape
                                    // whose bounds all lie within 9 of 0 is also marked 0x400.
                                    previous[0] = maxX;
                                    previous[1] = minX;
                                    previous[2] = maxY;
                                    previous[3] = minY;
                                    previous[4] = maxZ;
                                    previous[5] = minZ;
                                    int mergedResult = merged;
                                    break;
                                }
                                if (triangle[3] == triangle[6] && triangle[6] == triangle[9] && triangle[5] != triangle[8]
                                        && triangle[8] != triangle[11] && triangle[11] != triangle[5]) {
                                    triangle[12] &= ~1;
                                    triangle[12] |= 4;
                                    break;
                                }
                                short[] previous = lastBounds;
                                short[] current = triangle;
                                short maxX = triangle[3] > (current[6] > current[9] ? current[6] : current[9]) ? current[3]
                                        : current[6] > current[9] ? current[6] : current[9];
                                short minX = current[3] < (current[6] < current[9] ? current[6] : current[9]) ? current[3]
                                        : current[6] < current[9] ? current[6] : current[9];
                                short maxY = current[4] > (current[7] > current[10] ? current[7] : current[10]) ? current[4]
                                        : current[7] > current[10] ? current[7] : current[10];
                                short minY = current[4] < (current[7] < current[10] ? current[7] : current[10]) ? current[4]
                                        : current[7] < current[10] ? current[7] : current[10];
                                short maxZ = current[5] > (current[8] > current[11] ? current[8] : current[11]) ? current[5]
                                        : current[8] > current[11] ? current[8] : current[11];
                                short minZ = current[5] < (current[8] < current[11] ? current[8] : current[11]) ? current[5]
                                        : current[8] < current[11] ? current[8] : current[11];
                                // The layout starting at minX is used when some original vertex
                                // lies at (minX, maxY). Otherwise the mirrored layout starting at
                                // maxX is used.
                                if (current[3] == minX && current[4] == maxY || current[6] == minX && current[7] == maxY
                                        || current[9] == minX && current[10] == maxY) {
                                    current[3] = minX;
                                    current[4] = maxY;
                                    current[5] = maxZ;
                                    current[6] = maxX;
                                    current[7] = minY;
                                    current[8] = maxZ;
                                    current[9] = maxX;
                                    current[10] = minY;
                                    current[11] = minZ;
                                } else {
                                    current[3] = maxX;
                                    current[4] = maxY;
                                    current[5] = maxZ;
                                    current[6] = minX;
                                    current[7] = minY;
                                    current[8] = maxZ;
                                    current[9] = minX;
                                    current[10] = minY;
                                    current[11] = minZ;
                                }
                                int merged = 0;
                                if ((previous[0] - maxX < 0 ? -(previous[0] - maxX) : previous[0] - maxX) <= 9
                                        && (previous[1] - minX < 0 ? -(previous[1] - minX) : previous[1] - minX) <= 9
                                        && (previous[2] - maxY < 0 ? -(previous[2] - maxY) : previous[2] - maxY) <= 9
                                        && (previous[3] - minY < 0 ? -(previous[3] - minY) : previous[3] - minY) <= 9
                                        && (previous[4] - maxZ < 0 ? -(previous[4] - maxZ) : previous[4] - maxZ) <= 9
                                        && (previous[5] - minZ < 0 ? -(previous[5] - minZ) : previous[5] - minZ) <= 9) {
                                    merged = 1;
                                    current[12] |= 0x400;
                                }
                                // The same overwrite-always rule applies here, using the history
                                // kept for non-flat triangles.
                                previous[0] = maxX;
                                previous[1] = minX;
                                previous[2] = maxY;
                                previous[3] = minY;
                                previous[4] = maxZ;
                                previous[5] = minZ;
                                int mergedResult = merged;
                            }
                            break;
                        }
                    case 1:
                        {
                            // A quad takes 12 bytes after its header and is stored as read. Here
                            // [1] holds a full 16-bit value, unlike quads converted from
                            // triangles.
                            short[] quad = new short[8];
                            commandTable[setIndex][shape] = quad;
                            quad[0] = shapeType;
                            quad[1] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            quad[2] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            quad[3] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            quad[4] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            quad[5] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            quad[6] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                            quad[7] = shapeFlags;
                            break;
                        }
                    default:
                        break;
                }
            }
            int paletteSize;
            // The palette count is read unsigned, up to 65535. It starts right after the last
            // shape, and each entry is a 4-byte little-endian int.
            int[] palette = new int[paletteSize = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8)) & 0xffff];
            for (int k = 0; k < paletteSize; k++) {
                palette[k] = (data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8) + ((data[cursor++] & 0xff) << 16)
                        + ((data[cursor++] & 0xff) << 24);
            }
            // resolve triangle colours; level triangles that are not merged become quads
            for (int k = 0; k < shapeCount; k++) {
                short[] entry;
                if ((entry = commandTable[setIndex][k])[0] == 0) {
                    int colour = palette[entry[1]];
                    // The palette colour is split into halves, so 0x12345678 leaves 0x1234 in [1]
                    // and 0x5678 in [2]. The index taken from [1] must be below the palette size,
                    // or this throws.
                    entry[1] = (short) (colour >> 16);
                    entry[2] = (short) colour;
                    // Only triangles that still have bit 1 after classification, share one y on
                    // all vertices and lack 0x400 are replaced. The replacement is an 8-short
                    // type-1 entry: [1] lowest colour byte, [2] min x, [3] the shared y, [4] max
                    // z, [5] max x, [6] min z, [7] flags.
                    if (entry[4] == entry[7] && entry[7] == entry[10] && (entry[12] & 0x400) == 0 && (entry[12] & 1) != 0) {
                        short[] quad;
                        (quad = new short[8])[0] = 1;
                        quad[1] = (short) (((entry[1] & 0xffff) << 16 | entry[2] & 0xffff) & 0xff);
                        quad[3] = entry[4];
                        quad[2] = entry[3] < (entry[6] < entry[9] ? entry[6] : entry[9]) ? entry[3]
                                : entry[6] < entry[9] ? entry[6] : entry[9];
                        quad[4] = entry[5] > (entry[8] > entry[11] ? entry[8] : entry[11]) ? entry[5]
                                : entry[8] > entry[11] ? entry[8] : entry[11];
                        quad[5] = entry[3] > (entry[6] > entry[9] ? entry[6] : entry[9]) ? entry[3]
                                : entry[6] > entry[9] ? entry[6] : entry[9];
                        quad[6] = entry[5] < (entry[8] < entry[11] ? entry[8] : entry[11]) ? entry[5]
                                : entry[8] < entry[11] ? entry[8] : entry[11];
                        quad[7] = entry[12];
                        commandTable[setIndex][k] = quad;
                    }
                }
            }
        }
        // Three 16-bit counts for objects, groups and routes follow the used-set list directly.
        short objectCount = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
        short groupCount = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
        short routeCount = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
        objectTotal = objectCount;
        // Each array is assigned both here and to a GameObject field, so both sides hold the same
        // object.
        GameObject.objectTypes = lookupShorts = new short[objectCount];
        GameObject.objectVariants = dataBytes = new byte[objectTotal];
        GameObject.objectLinks = shortBuffer = new short[objectTotal];
        GameObject.objectX = bodyX = new int[objectTotal];
        GameObject.objectY = bodyY = new int[objectTotal];
        GameObject.objectZ = blockOffsets = new int[objectTotal];
        GameObject.objectFlags = flags2 = new short[objectTotal];
        GameObject.objectParamA = heights = new short[objectTotal];
        GameObject.objectParamB = depths = new short[objectTotal];
        GameObject.objectParams = frameTable = new short[objectTotal][];
        GameObject.objectRefs = frames = new short[objectTotal][];
        // The queue and camera position are reset on every load.
        commandQueue = new GameObject[1600];
        cameraX = 0;
        for (int obj = 0; obj < objectCount; obj++) {
            lookupShorts[obj] = (short) (levelData[pos++] & 0xff);
            dataBytes[obj] = levelData[pos++];
            shortBuffer[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            // Coordinates are sign-extended from 16 bits and then scaled by 256. Bytes 05 00 give
            // 1280, and FF FF give -256.
            bodyX[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8)) << 8;
            bodyY[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8)) << 8;
            blockOffsets[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8)) << 8;
            flags2[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            heights[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            depths[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            int paramCount = levelData[pos++] & 0xff;
            // Type 4 gets three extra slots beyond the stored parameters, and these start at 0.
            if (lookupShorts[obj] == 4) {
                frameTable[obj] = new short[paramCount + 3];
            } else {
                frameTable[obj] = new short[paramCount];
            }
            for (int k = 0; k < paramCount; k++) {
                frameTable[obj][k] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            }
            int refCount = levelData[pos++] & 0xff;
            frames[obj] = new short[refCount];
            for (int k = 0; k < refCount; k++) {
                frames[obj][k] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            }
            switch (lookupShorts[obj]) {
                case 0:
                    {
                        GameObject actor;
                        GameObject added = actor = new GameObject(-1, lookupShorts[obj], obj, 0);
                        // No bound is checked here, so the number of type-0 objects per level is
                        // limited by the capacity of actorList.
                        actorList[actorPoolSize++] = added;
                        registerActor(added);
                        break;
                    }
                case 1:
                case 7:
                case 9:
                case 11:
                case 14:
                    {
                        GameObject actor;
                        spawnActor(actor = new GameObject(-1, lookupShorts[obj], obj, 0));
                        break;
                    }
                case 2:
                    {
                        GameObject.addTrigger((short) obj);
                        break;
                    }
                case 3:
                    // When restoring, the player and objects of types 8 and 12 are not recreated.
                    if (!restoring) {
                        GameObject actor;
                        // The actor type comes from the first parameter, so type-3 records need at
                        // least one parameter.
                        spawnActor(actor = new GameObject(-1, frameTable[obj][0], obj, 0));
                        GameObject.player = actor;
                    }
                    break;
                case 4:
                    // A type-4 object spawns only with flag bit 4 set. When restoring, it also
                    // must not be reported removed for its first parameter.
                    if ((flags2[obj] & 4) != 0 && (!restoring || restoring && !GameObject.isRemoved((int) frameTable[obj][0]))) {
                        GameObject actor;
                        spawnActor(actor = new GameObject(-1, frameTable[obj][0], obj, 0));
                    }
                    break;
                case 5:
                    {
                        GameObject.addZone((short) obj);
                        break;
                    }
                case 8:
                case 12:
                    if (!restoring) {
                        GameObject actor;
                        spawnActor(actor = new GameObject(-1, lookupShorts[obj], obj, 0));
                    }
                    break;
                case 10:
                    // Types 10 and 104 spawn only when their link is not -1.
                    if (shortBuffer[obj] != -1) {
                        GameObject actor;
                        spawnActor(actor = new GameObject(-1, lookupShorts[obj], obj, 0));
                    }
                    break;
                case 104:
                    if (shortBuffer[obj] != -1) {
                        GameObject actor;
                        spawnActor(actor = new GameObject(-1, lookupShorts[obj], obj, 0));
                    }
                    break;
                default:
                    break;
            }
        }
        short[][] groupIds = GameObject.groupIds = new short[groupCount][];
        short[][][] groupLists = GameObject.groupLists = new short[groupCount][][];
        // Each member record is an id, a length and that many 16-bit values.
        for (int group = 0; group < groupCount; group++) {
            short memberCount = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            groupIds[group] = new short[memberCount];
            groupLists[group] = new short[memberCount][];
            for (int member = 0; member < memberCount; member++) {
                groupIds[group][member] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
                short listLength = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
                groupLists[group][member] = new short[listLength];
                for (int k = 0; k < listLength; k++) {
                    groupLists[group][member][k] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
                }
            }
        }
        short[][] routeKeys = GameObject.routeKeys = new short[routeCount][];
        short[][] routeSecond = new short[routeCount][];
        short[][] routeValues = GameObject.routeValues = new short[routeCount][];
        short[][] stepX = GameObject.stepX = new short[routeCount][];
        short[][] stepY = GameObject.stepY = new short[routeCount][];
        short[][] stepZ = GameObject.stepZ = new short[routeCount][];
        short[][] stepTimes = GameObject.stepTimes = new short[routeCount][];
        short[][][] stepArgs = GameObject.stepArgs = new short[routeCount][][];
        short[][] stepStates = GameObject.stepStates = new short[routeCount][];
        short[] firstStepCounts = GameObject.firstStepCounts = new short[routeCount];
        for (int route = 0; route < routeCount; route++) {
            // A route record holds three counts, then three shorts per key, then its steps.
            short keyCount = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            short firstSteps = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            short extraSteps = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            routeKeys[route] = new short[keyCount];
            routeSecond[route] = new short[keyCount];
            routeValues[route] = new short[keyCount];
            for (int k = 0; k < keyCount; k++) {
                routeKeys[route][k] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
                routeSecond[route][k] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
                routeValues[route][k] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            }
            stepX[route] = new short[firstSteps + extraSteps];
            stepY[route] = new short[firstSteps + extraSteps];
            stepZ[route] = new short[firstSteps + extraSteps];
            stepTimes[route] = new short[firstSteps + extraSteps];
            stepArgs[route] = new short[firstSteps + extraSteps][];
            stepStates[route] = new short[firstSteps + extraSteps];
            // Steps are stored as the firstSteps entries followed by the extra ones, and this
            // count marks the boundary.
            firstStepCounts[route] = (short) firstSteps;
            for (int step = 0; step < firstSteps + extraSteps; step++) {
                stepX[route][step] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
                stepY[route][step] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
                stepZ[route][step] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
                stepTimes[route][step] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
                // Each step holds x, y, z and a time, followed by its own argument list.
                short argCount = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
                stepArgs[route][step] = new short[argCount];
                for (int k = 0; k < argCount; k++) {
                    stepArgs[route][step][k] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
                }
            }
        }
    }
}

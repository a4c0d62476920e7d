import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas whose game state lives almost entirely in static fields, so every instance shares it;
 * instance holds one reference to it. All the static field initializers and the static block run
 * once, in source order, when the class loads.
 */
public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {
    private static int previousState;
    public static int currentState;
    private static int nextState;
    private static boolean stateChangePending;
    private static boolean stateEnterPending;
    public static int frameCounter;
    private static int splashTimer;
    public static int loadingType;
    public static int targetState;
    static int progress;
    private static int loadingStepCount;
    private static boolean targetStatePending;
    private static boolean loadingDone;
    private static String languagePackPath;
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    private static byte[] levelData;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean softKeysActive;
    private static int[] savedMenuIndices;
    private static int[] itemIds;
    /**
     * Each entry keeps a string id in the low 28 bits and flags in bits 31, 30 and 29. Bit 31
     * makes the cursor skip the row, bit 30 adds an arrow and bit 29 sets font palette 3 after it.
     */
    private static int[] menuItems;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int menuLength;
    private static int visibleRows;
    private static int fadeAction;
    /**
     * The option the on/off menu edits: 1 music, 4 effects; 5 marks help opened from pause.
     */
    private static int menuType;
    private static boolean slideInDone;
    private static int[] rowSlideOffsets;
    private static int rowTextScroll;
    // Menu item id lists
    private static int[] mainMenuIds;
    private static int[] difficultyMenuIds;
    private static int[] levelMenuIds;
    private static int[] pauseMenuIds;
    private static int[] onOffMenuIds;
    private static int[] optionsMenuIds;
    private static int[] defaultNumberFormats;
    private static boolean dialogOpen;
    private static boolean dialogClosed;
    private static int dialogKind;
    private static int dialogTextId;
    private static String dialogText;
    private static int dialogChoice;
    private static boolean dialogCancelable;
    private static int dialogTextHeight;
    private static int dialogDefaultChoice;
    public static int[] keyHoldCounts;
    private static int[] keyTapCounts;
    public static boolean musicOn;
    public static boolean effectsOn;
    private static boolean blinkPhase;
    static int elapsedTicks;
    static GameObject[] roadPieces;
    static int roadPieceCount;
    static short[] shapeCounts;
    static short[][][] shapeSets;
    static GameObject[] actors;
    static int actorCount;
    private static GameObject[] bitmapsA;
    static int effectSlotCount;
    private static GameObject[] pooledObjects;
    private static int poolCount;
    private static short[] levelObjectTypes;
    private static byte[] levelObjectVariants;
    private static short[] levelObjectLinks;
    private static int[] levelObjectX;
    private static int[] levelObjectY;
    private static int[] levelObjectZ;
    private static short[] levelObjectFlags;
    private static short[] levelObjectParamA;
    private static short[] levelObjectParamB;
    static short[][] levelObjectParams;
    private static short[][] levelObjectRefs;
    private static int levelObjectCount;
    static GameObject avatar;
    static GameObject[] spriteQueue;
    static int spriteQueueSize;
    static int cameraY2;
    private static int[][] groundGradientColors;
    private static int[][] groundGradientStops;
    static boolean hardMode;
    static boolean nightMode;
    static boolean drawObjects;
    private static int horizonY;
    static int cameraPosX;
    static int cameraPosY;
    static int cameraPosZ;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int cameraOffsetZ;
    static int cameraSideScroll;
    private static int cameraBaseX;
    private static int cameraBaseY;
    private static int cameraBaseZ;
    static int jitterX;
    static int jitterY;
    static int jitterZ;
    static int easedRotation;
    static int rotation;
    static int defaultCenterY;
    static int cameraVelX;
    private static int cameraVelY;
    private static int cameraVelZ;
    static int lastTargetX;
    static int lastTargetY;
    static int lastTargetZ;
    static int focalLength;
    static int targetFocalLength;
    static int centerY;
    static int targetCenterY;
    static int centerX;
    private static int scaleFactor;
    static int cameraMode;
    private static int anchorIndex;
    private static GameObject cameraTarget;
    static int lerpFrames;
    private static int zoomLerpLeft;
    private static int cameraReturnDelay;
    static int shakeFramesLeft;
    private static int shakeAmount;
    static int offsetX1;
    private static int drawDistance;
    static int bonusTimer;
    static int offsetY2;
    private static int updateDistance;
    private static Image[] roadImages;
    private static Image[] altRoadImages;
    private static Image[] sideImages;
    private static boolean imagesLoaded;
    private static int[] roadSpriteIds;
    /**
     * Not final, assigned exactly once in the static block. The array reference never changes,
     * but its entries can.
     */
    static int[] altRoadSpriteIds;
    private static int[] extraSpriteIds;
    static short[] bonusRunScores;
    private static short[] savedBonusRunScores;
    private static short[] bonusBestScores;
    private boolean levelsUnlocked;
    private static byte[] checkpointData;
    static byte checkpointSlot;
    private static byte lastLevel;
    private static byte highestLevel;
    static byte slotMode;
    private static boolean savedGoalReached;
    private static int savedProgress;
    private static int savedProgressStep;
    private static int tickerX;
    static int damageFlash;
    static boolean cutsceneActive;
    static boolean cutsceneFastForward;
    private static int letterboxHeight;
    static int fadeAmount;
    static int fadeMax;
    static boolean fadeFromTop;
    static int checkpointX;
    static int checkpointY;
    static int checkpointZ;
    static int upgradeCoins;
    private static int[] levelLoadingTextIds;
    private static int[] iconLabelIds;
    private static int linesPerPage;
    private static int tutorialPage;
    private static int tutorialPageCount;
    private static int[] upgradeCoinThresholds;
    private static int qteType;
    private static boolean qteRunning;
    static boolean qteSucceeded;
    private static int qtePosition;
    private static int qtePositionFine;
    private static int qteTimeLeft;
    private static int qteBarLength;
    private static int qteBarX;
    private static int qteBarY;
    private static Effect qteEffect;
    private static int qteFillStep;
    private static int qteDrainStep;
    private static int qteWindowLow;
    private static int qteWindowHigh;
    private static int qteKeyPair;
    private static int qteMarkerAnim;
    private static int qteHeatDivisor;
    public static int selectedX;
    public static int selectedY;
    /**
     * Blank final like bufferEnabled. Only the reference is fixed.
     */
    private static final int[] speedPercents;
    private static int listTop;
    private static int[] groupHeights;
    private static int[] itemHeights;
    private static int categoryTitleWidth;
    private static int captionX;
    private static int captionY;
    private static int captionWidth;
    private static int captionHeight;
    private static String[] labels;
    static int upgradePoints;
    static int[] upgradeLevels;
    private static int[] upgradeLevelFloors;
    private static boolean upgradeHelpShown;
    private static boolean upgradeMenuOpen;
    private static int[] cheatCode;
    private static int confirmTicks = -1;
    private static boolean debugMenuOn;
    public static boolean debugInvincible;
    public static boolean debugFreeMove;
    public static int debugDisplayMode;
    public static int debugInfo;
    private static boolean debugCameraChanged;
    private static int pauseTimer;
    private static boolean showSpeedLines;
    public static int collisionDisplayMode;
    private static int cheatFlags;
    private static boolean weatherOn;
    private static int[][] speedLines;
    private static int[] speedLineCenter;
    private static int speedLineColor;
    private static int dropMaxLen;
    private static int dropSpeed;
    private static int dropStartY;
    private static int dropEndY;
    private static boolean showDots;
    private static int[][] drops;
    private static long[] timerTotals;
    private static long[] timeStarts;
    private static int drawCount;
    static int testIndex;
    static int testOffset;
    private static int[] lineBuffer;
    private static int profileIndex;
    private static int profileTimer;
    private static int profileStep;
    private static boolean endingSeen;
    private static boolean finalStagePassed;
    private static int notifyTextWidth;
    private static int debugY;
    private static int languageIndex;
    public static boolean paused;
    private static boolean hideResetOption;
    private static Image[] iconImages;
    private static Sprite[] fonts;
    private static String currentText;
    private static int fadeDirection;
    private static long fadeTimer;
    private static short[] wrappedLines;
    private static int loadingTextId;
    private static boolean needsRepaint;
    private static Sprite[] sprites;
    static Sprite[] resourceCache;
    private static Sprite[] bankCache;
    private static int[] tempBuffer;
    private static boolean[] textureNeeded;
    private static boolean[] textureSprite;
    private static boolean[] spriteUsed;
    static int currentLevel;
    private static boolean continueFromCheckpoint;
    static boolean runEnded;
    private static boolean restartRequested;
    static boolean levelCleared;
    static int levelClearTicks;
    static int tickerTime;
    static int tickerTextId;
    static int tutorialCount;
    private static int tutorialIndex;
    static int[][] tutorialEntries;
    private static int helpPage;
    static int dotPhase;
    private static int[] roadMaxStripWidth;
    private static int[] levelPalettes;
    private static int[][] groundColors;
    private static int[] levelSceneryTypes;
    private static int[] levelBackdropBanks;
    private static int[] skyFillColors;
    private static int[][] gradientColors;
    private static int[][] gradientPositions;
    private static int[] offsetX1Table;
    private static int[] offsetX2Table;
    private static int[] drawDistances;
    private static int[] updateDistances;
    private static int[] roadFogFullWidth;
    private static int[] roadFogClearWidth;
    private static int[] weatherAngle;
    private static int[] weatherDensity;
    private static boolean cameraShake;
    private static int fpsFrames;
    private static int fpsValue;
    private static long fpsWindowStart;
    public static boolean altLayout;
    public static Graphics screenGraphics = null;
    private static Graphics lastPaintGraphics = null;
    private static Graphics paintGraphics = null;
    static boolean appPaused;
    static int threadState;
    private static long frameStartTime;
    private static boolean justResumed;
    private static int canvasWidth = 176;
    static int canvasHeight = 220;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    private static int frameDelayMs = 50;
    private long lastTickTime;
    private static int frameTime = -1;
    private static Image bufferImage = null;
    private static Graphics savedGraphics = null;
    private static boolean firstFrame = true;
    private static int unusedFrameCounter;
    private static long lastPaintTime;
    private static int totalTime;
    private static int frameCount;
    static GameCanvas instance;
    private static byte[] keySnapshot;
    private static byte[] keyState;
    private static long keyPressTime;
    private static int messageTimer = -9999;
    private static int soundVolume;
    private static Hashtable keyCodeMap;
    private static Hashtable arrowKeyMap;
    private static int keyCount = 24;
    private static int textWidth = 256;
    private static Random random;
    private static int[] angleTable;
    private static int[] cosTable;
    // Angles are measured in steps of a full circle, not in degrees.
    private static int angleSteps = 256;
    /**
     * Multiplying before dividing keeps integer precision. With 256 steps, 90 * 256 / 360 = 64, so
     * the four values are 64, 128, 192 and 256. Dividing first would give 90 / 360 = 0.
     */
    private static int angleEast = 90 * angleSteps / 360;
    private static int angleSouth = 180 * angleSteps / 360;
    private static int angleWest = 270 * angleSteps / 360;
    private static int angleNorth = 360 * angleSteps / 360;
    private static int resourceCount = 804;
    // resource data
    private static String currentPath;
    private static InputStream dataStream;
    private static int sourceKind = 1;
    private static byte[] dataBuffer;
    private static int bufferOffset;
    private static int readPosition;
    // resource data
    private static short entryCount;
    private static int[] entryOffsets;
    private static short sectionCount;
    private static short[] sectionStart;
    private static int currentSection;
    static int lastByte;
    private static boolean keepFlag;
    /** Buffer for skipping data */
    private static byte[] scratch;
    private static byte[][] stringTableBytes;
    private static int bytesRead = 0;
    // String
    private static int stringCount;
    private static String encoding = "UTF-8";
    private static byte[] stringBytes;
    private static int[] stringOffsets;
    private static String[] strings;
    private static String langEn = "EN";
    private static String langDe = "DE";
    private static String langFr = "FR";
    private static String langIt = "IT";
    private static String langEs = "ES";
    private static String langBr = "BR";
    private static String langPt = "PT";
    private static String langJp = "JP";
    private static String langCn = "CN";
    private static String langKr = "KR";
    private static String langRu = "RU";
    private static String langTr = "TR";
    private static String langPl = "PL";
    private static String langCz = "CZ";
    private static String langNl = "NL";
    private static RecordStore recordStore;
    private static int fillTileColor;
    private static int[] fillTile;
    private static boolean settingsDefault = true;
    /**
     * Blank final, so the static block must assign it exactly once.
     */
    static final boolean bufferEnabled;
    private static boolean bufferReady;
    static int bufferMode;
    static int[][] bufferRows;
    private static Image captureImage;
    private static Graphics captureGraphics;
    private static int captureX;
    private static int captureY;

    private static SoundPlayer engine;
    private static GameObject layer;
    static GameObject[] Actors;
    private static int[] pauseMenuItems;
    private static int[] defaultLevels;
    private static int cheatIndex;
    private static int[] confirmedMenuRows;
    private static int tutorialDelay;
    private static int creditsSpeed;
    private static boolean debugPaused;
    private static int numberFormat;
    /**
     * Holds only the result of the last Menu.drawArrow call, so with several arrowed rows the last
     * one drawn wins.
     */
    private static boolean arrowDrawn;
    private static boolean hasSaveData;
    private static final int SOUND_CURSOR = 8;

    static {
        bufferEnabled = true;
        bufferReady = false;
        bufferMode = 0;
        bufferRows = null;
        captureImage = null;
        captureGraphics = null;
        captureX = 0;
        captureY = 0;
        // This runs at class load and is sized from Screen.WIDTH and Screen.HEIGHT, not from
        // canvasWidth and canvasHeight. If the image cannot be created, the class fails to
        // initialize and cannot be used at all. getGraphics works here because createImage with a
        // size returns a mutable image.
        backBufferGraphics = (backBuffer = Image.createImage(Screen.WIDTH, Screen.HEIGHT)).getGraphics();
        levelData = null;
        // -1 marks that no soft key label is shown yet.
        leftSoftKey = -1;
        rightSoftKey = -1;
        softKeysActive = false;
        savedMenuIndices = new int[7];
        menuItems = new int[20];
        slideInDone = false;
        rowSlideOffsets = new int[]{0, 0, 0, 0, 0};
        rowTextScroll = 0;
        // The array created after the next line is assigned to no field.
        mainMenuIds = new int[]{66, 76, 67, 209, 176, 69, 70, 72, 74};
        (new int[1])[0] = 77;
        difficultyMenuIds = new int[]{169, 171};
        levelMenuIds = new int[]{57, 58, 59, 60, 61, 62, 202, 203, 204};
        pauseMenuIds = new int[]{93, 94, 69, 70, 65, 74};
        onOffMenuIds = new int[]{84, 85};
        int[] pairIds = {20, 21};
        optionsMenuIds = new int[]{82, 83, 79};
        defaultNumberFormats = new int[]{10};
        int[] directionOrder = {5, 4, 6, 7, 2, 3, 0, 1};
        // keyHoldCounts and keyTapCounts both have 25 entries, so one key index fits either array.
        keyHoldCounts = new int[25];
        keyTapCounts = new int[25];
        blinkPhase = false;
        elapsedTicks = 0;
        // These are fixed capacities: 400 roadPieces, 1300 actors, 6 bitmapsA and 150 pooledObjects. The
        // arrays never grow, so a count past these sizes overruns them.
        roadPieces = new GameObject[400];
        actors = new GameObject[1300];
        bitmapsA = new GameObject[6];
        pooledObjects = new GameObject[150];
        // This table has 12 rows, and groundGradientStops below has the same 12. Both leave rows 1, 2,
        // 4, 5 and 10 empty, so the row indices line up. Rows 6 and 7 hold positive values while
        // the other colour rows are negative.
        groundGradientColors = new int[][]{{-9745077, -7707042, -5077896, -2319995, -865644, -71011}, new int[0], new int[0],
                {-5862069, -1652613, -2439257}, new int[0], new int[0], {16758959, 16758145, 16756049},
                {16758959, 16758145, 16756049}, {-9745077, -7707042, -5077896, -2319995, -865644, -71011},
                {-5862069, -1652613, -2439257}, new int[0], {-4803932, -2054048, -4157336, -4297418}};
        // Each non-empty row rises from 0 to 100. Row lengths do not always equal the colour row
        // of the same index: row 3 has four stops for three colours.
        groundGradientStops = new int[][]{{0, 10, 23, 40, 65, 100}, new int[0], new int[0], {0, 30, 80, 100}, new int[0], new int[0],
                {0, 40, 100}, {0, 40, 100}, {0, 10, 23, 40, 65, 100}, {0, 30, 80, 100}, new int[0],
                {0, 25, 50, 75, 100}};
        hardMode = true;
        nightMode = true;
        drawObjects = true;
        defaultCenterY = 90;
        focalLength = 182;
        // This must come after defaultCenterY is set. The static block runs top to bottom, so centerY
        // starts at 90.
        centerY = defaultCenterY;
        centerX = Screen.HALF_WIDTH;
        scaleFactor = 256;
        // -1 means nothing is focused. checkpointSlot, lastLevel, qteWindowLow and selectedX use -1
        // the same way.
        anchorIndex = -1;
        imagesLoaded = false;
        // roadSpriteIds, altRoadSpriteIds and extraSpriteIds each have nine entries, as do levelLoadingTextIds,
        // iconLabelIds, levelMenuIds and roadMaxStripWidth. An index of 0 to 8 fits all of them.
        roadSpriteIds = new int[]{6, 6, 9, 9, 16, 16, 6, 9, 16};
        altRoadSpriteIds = new int[]{11, 7, 8, 8, 17, 17, 11, 8, 17};
        extraSpriteIds = new int[]{10, 10, 12, 12, 12, 12, 10, 12, 12};
        int[] itemPadding = {14, 14, 14, 14, 14, 14, 14, 14, 14};
        // There are three slots, and bonusRunScores, savedBonusRunScores and bonusBestScores share the slot index.
        bonusRunScores = new short[3];
        savedBonusRunScores = new short[3];
        bonusBestScores = new short[3];
        checkpointSlot = -1;
        lastLevel = -1;
        highestLevel = 0;
        slotMode = 0;
        savedGoalReached = false;
        fadeAmount = 0;
        fadeMax = 3;
        fadeFromTop = true;
        levelLoadingTextIds = new int[]{178, 178, 179, 179, 181, 181, 178, 179, 181};
        iconLabelIds = new int[]{166, 167, 168, 169, 170, 171, 172, 173, 174};
        linesPerPage = 4;
        // The table has 19 entries: indices 0 to 9 hold 50 and indices 10 to 18 hold 100.
        upgradeCoinThresholds = new int[]{50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        qteType = -1;
        qteRunning = false;
        qteSucceeded = false;
        qtePosition = 0;
        qtePositionFine = 0;
        qteTimeLeft = 0;
        qteBarLength = 0;
        qteBarX = 0;
        qteBarY = 0;
        qteEffect = null;
        qteFillStep = 256;
        qteDrainStep = 256;
        qteWindowLow = -1;
        qteWindowHigh = -1;
        qteKeyPair = 0;
        qteMarkerAnim = 0;
        qteHeatDivisor = 10;
        selectedX = -1;
        selectedY = -1;
        // The values run downward: 100, 90, 70.
        speedPercents = new int[]{100, 90, 70};
        upgradePoints = 0;
        upgradeHelpShown = false;
        upgradeMenuOpen = false;
        cheatCode = new int[]{12, 13, 9, 12, 13, 9};
        weatherOn = false;
        // Shifting right by 3 divides by 8, rounding down. A height of 220 gives 27.
        dropMaxLen = Screen.HEIGHT >> 3;
        // These read angleSteps, which is already set because its initializer comes earlier in the
        // source. With 256 steps, dropSpeed is 256 / 9 = 28 and dropStartY is 128, half a circle.
        // For dropEndY, * binds tighter than >>, so 256 * 11 = 2816 and 2816 >> 2 = 704, that is
        // 2.75 full circles.
        dropSpeed = angleSteps / 9;
        dropStartY = angleSteps >> 1;
        dropEndY = angleSteps * 11 >> 2;
        showDots = false;
        // timerTotals and timeStarts have 20 entries each, and drawCount counts strip draws from zero.
        timerTotals = new long[20];
        timeStarts = new long[20];
        drawCount = 0;
        testIndex = 0;
        testOffset = 0;
        profileIndex = -1;
        profileTimer = 0;
        profileStep = 2;
        endingSeen = false;
        finalStagePassed = false;
        // This places the debug output 10 in from the right edge and 20 up from the bottom.
        notifyTextWidth = Screen.WIDTH - 10;
        debugY = Screen.HEIGHT - 20;
        hideResetOption = false;
        loadingTextId = -1;
        // textureNeeded and textureSprite have 255 entries each; spriteUsed has 70.
        textureNeeded = new boolean[255];
        textureSprite = new boolean[255];
        spriteUsed = new boolean[70];
        continueFromCheckpoint = false;
        runEnded = false;
        restartRequested = false;
        levelCleared = false;
        levelClearTicks = 0;
        tickerTime = 0;
        // -1 means no ticker has run.
        tickerTextId = -1;
        tutorialCount = 0;
        tutorialIndex = 0;
        helpPage = 0;
        roadMaxStripWidth = new int[]{1054, 1054, 1054, 1054, 1054, 1054, 1054, 1054, 1054};
        int[] rangeMins = {450, 450, 450, 450, 450, 450, 450, 450, 450};
        levelPalettes = new int[]{0, 0, 3, 0, 3, 2, 3, 0, 1, 4, 0, 0};
        // groundColors, levelSceneryTypes, gradientColors and gradientPositions each hold nine rows, so one row index
        // fits all four.
        groundColors = new int[][]{{-6589356, -6589356}, {-6589356, -6589356}, {-16099923, -4345707}, {-205684, -205684},
                {-4297418, -4297418}, {-4297418, -4297418}, {-6589356, -6589356}, {-205684, -205684},
                {-4297418, -4297418}};
        levelSceneryTypes = new int[]{0, 0, 1, 1, 3, 3, 0, 1, 3};
        levelBackdropBanks = new int[]{0, -1, 0, -1, 1, -1, 1, 3, 5, -1, 5, -1, 0, -1, 1, 3, 5, -1};
        skyFillColors = new int[]{-14533297, -15200215, -1, -1121621, -15984083};
        // Each gradient row has as many colours as the gradientPositions row of the same index, and each
        // stop row runs from 0 to 100.
        gradientColors = new int[][]{{-7373237, -15396303}, {-7373237, -15396303},
                {-5251844, -6694401, -10505729, -12479233, -12479233},
                {-7355494, -3358342, -1787546, -1857201, -1857201}, {-2100225, -9321473, -12999169, -12875265},
                {-2100225, -9321473, -12999169, -12875265}, {-7373237, -15396303},
                {-7355494, -3358342, -1787546, -1857201, -1857201}, {-2100225, -9321473, -12999169, -12875265}};
        gradientPositions = new int[][]{{0, 100}, {0, 100}, {0, 20, 40, 60, 100}, {0, 20, 40, 60, 100}, {0, 40, 70, 100},
                {0, 40, 70, 100}, {0, 100}, {0, 20, 40, 60, 100}, {0, 40, 70, 100}};
        // Every weather table here, and skyFillColors, holds five entries, so one weather index of 0
        // to 4 fits each of them.
        offsetX1Table = new int[]{6000, 6000, 2500, 2500, 1000};
        offsetX2Table = new int[]{4000, 4000, 2000, 4000, 6000};
        drawDistances = new int[]{2000, 2000, 1800, 2000, 6000};
        updateDistances = new int[]{3000, 3000, 2000, 3000, 6000};
        roadFogFullWidth = new int[]{1800, 1800, 1500, 1800, 4000};
        roadFogClearWidth = new int[]{5000, 5000, 3500, 5000, 6000};
        weatherAngle = new int[]{-10, -10, 120, -10, -10};
        weatherDensity = new int[]{0, 150, 360, 150, 75};
        int[] weatherAngleStep = {-3, -3, 40, -3, -3};
        int[] weatherDensityStep = {50, 50, 120, 50, 25};
        int[][] weatherSchedule = {{0, 0}, {1, 20}, {3, 50}, {2, 75}, {4, 100}, {0, 10}, {1, 30}, {4, 40}, {3, 60}, {4, 70},
                {1, 80}};
        int[][] iconRects = {{0, 18, 11, 11}, {11, 25, 4, 4}, {15, 19, 9, 10}, {25, 25, 4, 4}, {29, 7, 23, 22}};
    }

    /**
     * This only records the request: nextState is set and stateChangePending is raised, and currentState is left
     * untouched. A second call before the request is acted on overwrites the first one.
     */
    public static void requestState(int stateId) {
        nextState = stateId;
        stateChangePending = true;
    }

    /**
     * Dispatches one message to the handler of currentState. In the cases here, message 0 sets a
     * state up, 1 updates it, 2 paints it and 3 runs on leaving; state 23 also takes 4 and 5. Each
     * case reacts only to the messages it tests for.
     */
    private void handleMessage(int message)
    {
        try
        {
            switch (currentState)
            {
                case 1:
                {
                    if (message == 0)
                    {
                        loadStringTable("/1");
                        encoding = "UTF-8";
                        iconImages = new Image[2];
                        fonts = new Sprite[26];
                        musicOn = false;
                        effectsOn = false;
                        paused = false;
                        languageIndex = 0;
                    }
                    if (message == 1)
                    {
                        // The first update moves on to the splash state.
                        requestState(2);
                    }
                    break;
                }
                case 2:
                {
                    if (message == 0)
                    {
                        openFile("/8");
                        // Font slots 0, 24 and 25 hold the splash images from "/8". Message 3 of
                        // the splash state frees slots 0 and 25.
                        fonts[0] = loadSprite(0, 1, true, true);
                        fonts[24] = loadSprite(1, 1, true, true);
                        fonts[25] = loadSprite(2, 1, true, true);
                        releaseBuffer();
                        needsRepaint = true;
                        splashTimer = 0;
                    }
                    if (message == 1)
                    {
                        // Runs once, on the first update past 1750 ticks. The null test on
                        // sprites stops it from repeating.
                        if (splashTimer > 1750 && sprites == null)
                        {
                            sprites = new Sprite[70];
                            openFile("/7");
                            sprites[69] = loadSprite(69, 1, true, false);
                            releaseBuffer();
                            loadStringTable("/1");
                            loadSettings();
                            byte[] record;
                            if ((record = loadRecord("IM2S")) != null)
                            {
                                // each option is stored as a little-endian 16-bit value
                                for (int index = 0; index < bonusBestScores.length; index++)
                                {
                                    // Option i reads bytes 2i and 2i+1, so option 3 reads bytes 6
                                    // and 7. The record must therefore hold at least 2 ×
                                    // bonusBestScores.length bytes.
                                    int offset = index << 1;
                                    short value = 0;
                                    for (int byteIndex = 0; byteIndex < 2; byteIndex++)
                                    {
                                        // Builds a little-endian short from two bytes. The int sum
                                        // is narrowed back to short by +=, so bytes 0x10, 0x02
                                        // give 528 and bytes 0xFF, 0xFF give -1.
                                        value += (record[offset + byteIndex] & 0xff) << byteIndex * 8;
                                    }
                                    bonusBestScores[index] = value;
                                }
                                loadOptions();
                            }
                            String path;
                            // Indices 4 and 8 use their own pack names. Every other index builds
                            // the path from its two-letter code, so index 2 gives "/FR".
                            switch (languageIndex)
                            {
                                case 4:
                                    path = "/SP";
                                    break;
                                case 8:
                                    path = "/SC";
                                    break;
                                default:
                                {
                                    String languageCode;
                                    switch (languageIndex)
                                    {
                                        case 0:
                                            languageCode = langEn;
                                            break;
                                        case 1:
                                            languageCode = langDe;
                                            break;
                                        case 2:
                                            languageCode = langFr;
                                            break;
                                        case 3:
                                            languageCode = langIt;
                                            break;
                                        case 4:
                                            languageCode = langEs;
                                            break;
                                        case 5:
                                            languageCode = langBr;
                                            break;
                                        case 6:
                                            languageCode = langPt;
                                            break;
                                        case 7:
                                            languageCode = langJp;
                                            break;
                                        case 8:
                                            languageCode = langCn;
                                            break;
                                        case 9:
                                            languageCode = langKr;
                                            break;
                                        case 10:
                                            languageCode = langRu;
                                            break;
                                        case 11:
                                            languageCode = langTr;
                                            break;
                                        case 12:
                                            languageCode = langPl;
                                            break;
                                        case 13:
                                            languageCode = langCz;
                                            break;
                                        case 14:
                                            languageCode = langNl;
                                            break;
                                        default:
                                            languageCode = null;
                                            break;
                                    }
                                    path = "/" + languageCode;
                                    break;
                                }
                            }
                            languagePackPath = path;
                            // The old string table is freed before the language pack is read. Pack
                            // entry 0 holds the table.
                            clearStringCache();
                            openFile(path);
                            seekEntry(0);
                            readStringTable(dataStream);
                            releaseBuffer();
                            buildStringCache();
                            openFile("/2");
                            fonts[1] = loadSprite(2, 7, false, false);
                            fonts[2] = loadSprite(1, 7, false, false);
                            short[] charMap = (short[]) readObject(0);
                            // Both text fonts share the one character map read from entry 0 of
                            // "/2".
                            fonts[1].setCharMap(charMap);
                            fonts[2].setCharMap(charMap);
                            releaseBuffer();
                        }
                        // After 10500 ticks the splash hands over through transition state 5,
                        // which is given 4 as its target.
                        if (splashTimer > 10500)
                        {
                            targetState = 4;
                            loadingType = 0;
                            requestState(5);
                        }
                    }
                    if (message == 2 && (needsRepaint || justResumed))
                    {
                        if (splashTimer < 3500)
                        {
                            // setColor uses only the low 24 bits, so -1 paints white.
                            screenGraphics.setColor(-1);
                            fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            // Subtraction binds tighter than the shift, so the frame is centred. A
                            // 176-wide screen and a 100-wide frame give x = 38.
                            fonts[0].drawFrame(screenGraphics, 0, Screen.WIDTH - fonts[0].getFrameWidth(0) >> 1, Screen.HEIGHT - fonts[0].getFrameHeight(0) >> 1, 0, 0, 0);
                        }
                        else if (splashTimer < 7000)
                        {
                            // -16777216 is 0xFF000000, whose low 24 bits are 0, so this paints
                            // black.
                            screenGraphics.setColor(-16777216);
                            fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            fonts[25].drawFrame(screenGraphics, 0, Screen.HALF_WIDTH, 84, 0, 0, 0);
                            String text = getString(229);
                            wrappedLines = fonts[1].wrapText(text, Screen.WIDTH - 20, false);
                            fonts[1].drawWrappedText(screenGraphics, text, wrappedLines, Screen.HALF_WIDTH, 144, 0, 999, 3, -1);
                        }
                        else
                        {
                            screenGraphics.setColor(-16777216);
                            fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            fonts[25].drawFrame(screenGraphics, 1, Screen.LOGO_X, Screen.LOGO_Y, 0, 0, 0);
                            sprites[69].drawFrame(screenGraphics, 0, Screen.TITLE_X, Screen.TITLE_Y, 0, 0, 0);
                            String text = getString(175);
                            setFontPalette(1, 0);
                            wrappedLines = fonts[1].wrapText(text, Screen.WIDTH - 20, false);
                            fonts[1].drawWrappedText(screenGraphics, text, wrappedLines, Screen.HALF_WIDTH, 180, 0, 999, 3, -1);
                        }
                    }
                    // Only the splash sprites are dropped; font slots 1 and 2 and the strings stay
                    // loaded.
                    if (message == 3)
                    {
                        fonts[0] = null;
                        fonts[25] = null;
                        sprites[69] = null;
                    }
                    break;
                }
                case 4:
                {
                    if (message == 0)
                    {
                        setSoftKeys(-1, -1, false);
                        startDialog(39, 0, false);
                        dialogOpen = true;
                        fadeDirection = 1;
                        fadeTimer = 0L;
                    }
                    if (message == 1)
                    {
                        if (dialogClosed)
                        {
                            dialogClosed = false;
                            if (dialogTextId == 39)
                            {
                                // Answer 1 turns both musicOn and effectsOn on. Any other
                                // answer turns both off. Either way the choice is saved and the
                                // game moves to state 6.
                                if (dialogChoice == 1)
                                {
                                    musicOn = true;
                                    effectsOn = true;
                                    saveOptions();
                                    requestState(6);
                                }
                                else
                                {
                                    musicOn = false;
                                    effectsOn = false;
                                    saveOptions();
                                    requestState(6);
                                }
                            }
                        }
                        int key;
                        // Keys 18, 5 and 11 skip straight to state 7, whether or not the popup was
                        // answered.
                        if ((key = findPressedKey()) == 18 || key == 5 || key == 11)
                        {
                            requestState(7);
                        }
                    }
                    if (message == 2)
                    {
                        sprites[57].setPalette(1);
                        sprites[57].drawFrame(screenGraphics, 1, 0, -1, 0, 0, 0);
                        // blink the prompt while no popup is shown
                        if (!dialogOpen && (System.currentTimeMillis() & 0x200L) != 0L)
                        {
                            // Bit 0x200 of the clock flips every 512 ms, so the prompt shows for
                            // 512 ms, then hides for 512 ms.
                            setClipRect(0, 0, Screen.WIDTH, Screen.HEIGHT, screenGraphics);
                            drawText(2, 0, getString(42), Screen.HALF_WIDTH, Screen.HEIGHT - 18, 3);
                        }
                    }
                    break;
                }
                case 5:
                {
                    handleLoadingScreen(message);
                    break;
                }
                case 6:
                {
                    if (message == 0)
                    {
                        needsRepaint = true;
                        playMusicTrack(0, true);
                    }
                    if (message == 1 && (isKeyPressed(11) || isKeyPressed(5)))
                    {
                        targetState = 7;
                        // Key state is cleared so that state 7 starts without the press that left
                        // this screen.
                        requestState(7);
                        clearKeys();
                    }
                    if (message == 2)
                    {
                        setClipRect(0, 0, Screen.WIDTH, Screen.HEIGHT, screenGraphics);
                        sprites[57].setPalette(1);
                        sprites[57].drawFrame(screenGraphics, 1, 0, -1, 0, 0, 0);
                        sprites[57].drawFrame(screenGraphics, 4, 0, Layout.TITLE_FRAME_Y, 0, 0, 0);
                        sprites[68].drawFrame(screenGraphics, 0, 0, 136, 0, 0, 0);
                        setFontPalette(1, 1);
                        String template = getString(47);
                        String text = formatMessage(template, new String[] { midlet.getAppProperty("MIDlet-Version") });
                        wrappedLines = fonts[1].wrapText(text, Screen.WIDTH - sprites[57].getFrameWidth(4), false);
                        fonts[1].drawWrappedText(screenGraphics, text, wrappedLines, Screen.HALF_WIDTH + (sprites[57].getFrameWidth(4) >> 1), Layout.VERSION_Y, 0, 999, 33, -1);
                        // The prompt shows on frames 8 to 14 of every 15, so it blinks at a fixed
                        // frame rate.
                        if (frameCounter % 15 > 7)
                        {
                            drawText(2, 0, getString(42), Screen.HALF_WIDTH, Screen.HEIGHT >> 1, 3);
                        }
                    }
                    break;
                }
                case 7:
                {
                    handleMenu(message);
                    break;
                }
                case 8:
                {
                    if (message == 0)
                    {
                        initMenu(1, optionsMenuIds, 5);
                        setSoftKeys(23, 24, false);
                        selectedIndex = 0;
                        fadeDirection = 1;
                        fadeTimer = 0L;
                        needsRepaint = true;
                        if (hideResetOption)
                        {
                            removeMenuItem(79, true);
                        }
                    }
                    if (message == 3)
                    {
                        savedMenuIndices[1] = selectedIndex;
                    }
                    if (message == 1)
                    {
                        if (hideResetOption)
                        {
                            removeMenuItem(79, true);
                        }
                        if (dialogClosed)
                        {
                            dialogClosed = false;
                            fadeTimer = 0L;
                            fadeDirection = 1;
                            if (dialogTextId == 86 && dialogChoice == 1)
                            {
                                resetSettings();
                                String text = getString(87);
                                dialogKind = 0;
                                dialogTextId = -1;
                                dialogText = text;
                                // Shows the confirmation text directly instead of through
                                // startDialog. dialogTextId -1 matches none of the close handlers, so
                                // dismissing it only closes the popup.
                                currentText = fonts[2].wrapText(dialogText, Layout.POPUP_WIDTH - 10);
                                fonts[2].measureText(currentText, null);
                                dialogTextHeight = Sprite.measuredHeight;
                                needsRepaint = true;
                                dialogOpen = true;
                                // A reset also clears hard mode and puts the cursor back on the
                                // first entry.
                                altLayout = false;
                                selectedIndex = 0;
                            }
                        }
                        else
                        {
                            navigateMenu();
                            int key;
                            if ((key = findPressedKey()) != 18 && key != 5 && key != 11)
                            {
                                // Key 19 goes back. The state changes only through updateMenuFade, not
                                // by an immediate requestState.
                                if (key == 19)
                                {
                                    playTone(7);
                                    fadeAction = 4;
                                    targetState = 7;
                                }
                            }
                            // the upper bits of a menu entry hold flags, the rest is its string id
                            else if ((menuItems[selectedIndex] & 0xfffffff) == 79)
                            {
                                // Entry 79 asks for confirmation first. The reset happens only
                                // when popup 86 closes with answer 1.
                                fadeAction = 2;
                                startDialog(86, 0, true);
                            }
                            else if ((menuItems[selectedIndex] & 0xfffffff) == 82)
                            {
                                fadeAction = 4;
                                targetState = 9;
                                menuType = 1;
                            }
                            else if ((menuItems[selectedIndex] & 0xfffffff) == 83)
                            {
                                fadeAction = 4;
                                targetState = 9;
                                menuType = 4;
                            }
                        }
                        // The fade runs on every update, including the one that handled a closed
                        // popup, so a transition requested earlier keeps progressing.
                        updateMenuFade(true);
                    }
                    if (message == 2 && (needsRepaint || justResumed))
                    {
                        screenGraphics.setColor(0);
                        fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        if (!dialogOpen)
                        {
                            sprites[57].drawFrame(screenGraphics, 0, 0, 33, 0, 0, 0);
                            sprites[58].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                            drawCenteredList(Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 1));
                            setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            setFontPalette(2, 2);
                            fonts[2].drawString(screenGraphics, getString(69), Screen.HALF_WIDTH, Layout.HEADER_Y + 10 + 2, 3, true);
                        }
                        needsRepaint = false;
                    }
                    break;
                }
                case 9:
                {
                    if (message == 0)
                    {
                        initMenu(-1, onOffMenuIds, 5);
                        switch (menuType)
                        {
                            case 1:
                                // Entry 0 is the "on" choice and entry 1 the "off" choice, so the
                                // cursor opens on the current setting.
                                selectedIndex = musicOn ? 0 : 1;
                                break;
                            case 4:
                                selectedIndex = effectsOn ? 0 : 1;
                                break;
                            default:
                                break;
                        }
                        setSoftKeys(23, 24, false);
                        fadeDirection = 1;
                        fadeTimer = 0L;
                        needsRepaint = true;
                    }
                    if (message == 1)
                    {
                        navigateMenu();
                        int key;
                        if ((key = findPressedKey()) != 18 && key != 5 && key != 11)
                        {
                            if (key == 19)
                            {
                                playTone(7);
                                fadeAction = 4;
                                targetState = 8;
                            }
                        }
                        else
                        {
                            // Entry 84 turns the chosen option on and 85 turns it off. Each change
                            // is saved at once.
                            if ((menuItems[selectedIndex] & 0xfffffff) == 84)
                            {
                                switch (menuType)
                                {
                                    case 1:
                                        musicOn = true;
                                        playEffect(0, 0, false);
                                        saveOptions();
                                        break;
                                    case 4:
                                        effectsOn = true;
                                        stopAudio();
                                        playEffect(0, 7, false);
                                        saveOptions();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            else if ((menuItems[selectedIndex] & 0xfffffff) == 85)
                            {
                                switch (menuType)
                                {
                                    case 1:
                                        stopAudio();
                                        musicOn = false;
                                        saveOptions();
                                        break;
                                    case 4:
                                        effectsOn = false;
                                        saveOptions();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Every confirm returns to the options menu, even when the entry
                            // matched neither choice.
                            fadeAction = 4;
                            targetState = 8;
                        }
                        updateMenuFade(true);
                    }
                    if (message == 2 && (needsRepaint || justResumed))
                    {
                        screenGraphics.setColor(0);
                        fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        sprites[57].drawFrame(screenGraphics, 0, 0, 33, 0, 0, 0);
                        sprites[58].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                        setFontPalette(2, 2);
                        switch (menuType)
                        {
                            case 1:
                                fonts[2].drawString(screenGraphics, getString(82), Screen.HALF_WIDTH, Layout.HEADER_Y + 10 + 2, 3, true);
                                break;
                            case 4:
                                fonts[2].drawString(screenGraphics, getString(83), Screen.HALF_WIDTH, Layout.HEADER_Y + 10 + 2, 3, true);
                                break;
                            default:
                                break;
                        }
                        drawCenteredList(Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 1));
                        setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        needsRepaint = false;
                    }
                    break;
                }
                case 10:
                {
                    if (message == 0)
                    {
                        stopMusic(0);
                        initMenu(2, pauseMenuIds, 4);
                        setSoftKeys(23, 24, false);
                        fadeDirection = 1;
                        fadeTimer = 0L;
                        needsRepaint = true;
                        scrollOffset = 0;
                        selectedIndex = 0;
                    }
                    if (message == 3)
                    {
                        savedMenuIndices[2] = selectedIndex;
                    }
                    if (message == 1)
                    {
                        if (dialogClosed)
                        {
                            dialogClosed = false;
                            fadeTimer = 0L;
                            fadeDirection = 1;
                            // Each popup acts only on answer 1. Popup 95 leads to state 7 through
                            // transition state 5, 242 restarts the level in state 13, and 43 asks
                            // the MIDlet to destroy itself.
                            if (dialogTextId == 95 && dialogChoice == 1)
                            {
                                loadingType = 2;
                                targetState = 7;
                                requestState(5);
                                break;
                            }
                            if (dialogTextId == 242 && dialogChoice == 1)
                            {
                                requestState(13);
                                restartRequested = true;
                                clearSoftKeys();
                                break;
                            }
                            if (dialogTextId == 43 && dialogChoice == 1)
                            {
                                GloftIRO2.instance.destroyApp(true);
                                break;
                            }
                        }
                        else
                        {
                            navigateMenu();
                            int key;
                            if ((key = findPressedKey()) != 18 && key != 5 && key != 11)
                            {
                                if (key == 19)
                                {
                                    playTone(7);
                                    fadeAction = 4;
                                    targetState = 13;
                                }
                            }
                            else if ((menuItems[selectedIndex] & 0xfffffff) == 93)
                            {
                                fadeAction = 4;
                                targetState = 13;
                            }
                            else if ((menuItems[selectedIndex] & 0xfffffff) == 94)
                            {
                                fadeAction = 2;
                                startDialog(242, 0, true);
                            }
                            else if ((menuItems[selectedIndex] & 0xfffffff) == 69)
                            {
                                fadeAction = 4;
                                targetState = 11;
                            }
                            else if ((menuItems[selectedIndex] & 0xfffffff) == 70)
                            {
                                fadeAction = 4;
                                targetState = 19;
                                // menuType 5 records that help was opened from this menu, so the
                                // help screen returns here.
                                menuType = 5;
                            }
                            else if ((menuItems[selectedIndex] & 0xfffffff) == 65)
                            {
                                fadeAction = 2;
                                startDialog(95, 0, true);
                            }
                            else if ((menuItems[selectedIndex] & 0xfffffff) == 74)
                            {
                                fadeAction = 2;
                                startDialog(43, 0, true);
                            }
                            // Unlike the options menus, the fade here advances only while no popup
                            // has just closed.
                            updateMenuFade(true);
                        }
                    }
                    if (message == 2 && (needsRepaint || justResumed))
                    {
                        renderFrame();
                        if (!restartRequested)
                        {
                            sprites[60].drawFrame(screenGraphics, 11, 0, 0, 0, 0, 0);
                            if (!dialogOpen)
                            {
                                drawSpacedList(Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 1) + 6);
                                setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            }
                            // While a restart is pending, needsRepaint stays set, so the frame
                            // keeps repainting without the menu overlay.
                            needsRepaint = false;
                        }
                    }
                    break;
                }
                case 11:
                {
                    handlePauseOptions(message);
                    break;
                }
                case 12:
                {
                    handleToggleMenu(message);
                    break;
                }
                case 13:
                {
                    // This check comes before the message test, so the level is built on whichever
                    // message reaches this state first. The flag is cleared afterwards, so the
                    // build runs once per request.
                    if (continueFromCheckpoint)
                    {
                        freeMenuSprites();
                        openFile("/3");
                        levelData = readEntry(9);
                        loadLevel(currentLevel, checkpointSlot >= 0, levelData);
                        levelData = null;
                        releaseBuffer();
                        restoreCheckpoint();
                        // This runs after restoreCheckpoint, so the level always starts at full health
                        // whatever the loaded state holds.
                        GameObject.player.health = GameObject.player.maxHealth;
                        resetCamera();
                        GameObject.lockedTarget = -1;
                        GameObject.lockTimer = 0;
                        continueFromCheckpoint = false;
                    }
                    if (message == 0)
                    {
                        if (!levelCleared)
                        {
                            // Arriving from state 10 or 16 does not restart the level track unless
                            // a restart was requested. A boss fight always switches to track 5.
                            if (previousState != 10 && previousState != 16 || restartRequested)
                            {
                                playMusicTrack(levelMusicTrack(), false);
                            }
                        }
                        else
                        {
                            playMusicTrack(5, false);
                        }
                        setSoftKeys(-1, -2, false);
                        loadingType = 17;
                        paused = false;
                    }
                    if (message == 1)
                    {
                        updateFrame();
                        handleDebugKeys();
                        int key = findPressedKey();
                        // The game pauses either on key 18 or when interrupted while not already
                        // paused. Both need more than 9 frames in this state, and neither applies
                        // during a cinematic, a boss, a completed level or a pending restart.
                        if (!cutsceneActive && !levelCleared && !runEnded && !restartRequested && (key == 18 || justResumed && !paused) && elapsedTicks > 9)
                        {
                            playTone(7);
                            paused = true;
                            requestState(10);
                        }
                    }
                    if (message == 2)
                    {
                        renderFrame();
                    }
                    break;
                }
                case 14:
                {
                    if (message == 0)
                    {
                        setSoftKeys(23, -1, false);
                        progress = Screen.HEIGHT - 32;
                        creditsSpeed = 2;
                    }
                    if (message == 1)
                    {
                        int key;
                        if ((key = findReleasedKey()) == 19)
                        {
                            playTone(7);
                            // Leaving credits goes to state 25 when a menu result is pending, with
                            // audio stopped first. Otherwise it goes to 22 after a pause from the
                            // game, or to 7.
                            if (endingSeen && Menu.selection() != -1)
                            {
                                stopAudio();
                                requestState(25);
                            }
                            else if (finalStagePassed)
                            {
                                requestState(22);
                            }
                            else
                            {
                                requestState(7);
                            }
                        }
                        else if (!isKeyHeld((byte) 18) && !isKeyHeld((byte) 5) && !isKeyHeld((byte) 11) && !isKeyHeld((byte) 14) && !isKeyHeld((byte) 2))
                        {
                            if (!isKeyHeld((byte) 8) && !isKeyHeld((byte) 1))
                            {
                                // With no key held the scroll moves up at 2. Holding 8 or 1 runs
                                // it backwards at the same speed.
                                creditsSpeed = 2;
                            }
                            else
                            {
                                creditsSpeed = -2;
                            }
                        }
                        else if (++creditsSpeed > 5)
                        {
                            // Holding 18, 5, 11, 14 or 2 speeds the scroll up by 1 per update,
                            // capped at 5. From -2 it takes 7 updates to reach 5.
                            creditsSpeed = 5;
                        }
                        String template = getString(97);
                        String text = formatMessage(template, new String[] { midlet.getAppProperty("MIDlet-Version") });
                        // Update and paint wrap the same text at the same width, Screen.WIDTH -
                        // 20. If the widths differed, the wrap test here would use a height other
                        // than the one drawn.
                        short[] lines = fonts[1].wrapText(text, Screen.WIDTH - 20, false);
                        // wrap the scroll around once the text leaves the screen
                        if (progress + lines[0] * (fonts[1].getLineHeight() + fonts[1].getLineSpacing()) < 0 || progress > Screen.HEIGHT)
                        {
                            // lines[0] holds the line count. With 10 lines of height 12 and
                            // spacing 2, the text spans 140 pixels, so it restarts from the bottom
                            // once progress drops below -140. Going past the bottom edge resets it
                            // the same way.
                            progress = Screen.HEIGHT;
                        }
                        progress -= creditsSpeed;
                    }
                    if (message == 2)
                    {
                        screenGraphics.setColor(0);
                        fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        setFontPalette(2, 2);
                        fonts[2].drawString(screenGraphics, getString(72), Screen.HALF_WIDTH, 3 + Layout.HEADER_Y + 10 - 5, 3, true);
                        // Text is clipped to the credits window while it scrolls. The full-screen
                        // clip is restored right after.
                        screenGraphics.setClip(10, 40, Screen.CREDITS_CLIP_WIDTH, Screen.CREDITS_CLIP_HEIGHT);
                        setFontPalette(1, 0);
                        String template = getString(97);
                        String text = formatMessage(template, new String[] { midlet.getAppProperty("MIDlet-Version") });
                        short[] lines = fonts[1].wrapText(text, Screen.WIDTH - 20, false);
                        fonts[1].drawWrappedText(screenGraphics, text, lines, Screen.HALF_WIDTH, progress, 0, 999, 17, -1);
                        screenGraphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    }
                    break;
                }
                case 15:
                {
                    handleLevelSelect(message);
                    break;
                }
                case 16:
                {
                    if (message == 0)
                    {
                        tutorialDelay = 0;
                        if (sprites[51] == null)
                        {
                            openFile("/7");
                            sprites[51] = loadSprite(51, 1, true, false);
                            releaseBuffer();
                        }
                        if (sprites[60] == null)
                        {
                            openFile("/7");
                            sprites[60] = loadSprite(60, 1, true, false);
                            releaseBuffer();
                        }
                        setSoftKeys(221, 7, false);
                        tutorialIndex = 0;
                        needsRepaint = true;
                        tutorialPage = 0;
                        tutorialPageCount = 1;
                    }
                    if (message == 1)
                    {
                        if (tutorialDelay < 10)
                        {
                            tutorialDelay++;
                        }
                        int key;
                        if ((key = findPressedKey()) == 19)
                        {
                            playTone(7);
                            tutorialEntries = null;
                            tutorialCount = 0;
                            tutorialIndex = 0;
                            // Hints opened from the upgrade menu go back to it directly. Otherwise
                            // the game fades into state 13.
                            if (upgradeMenuOpen)
                            {
                                requestState(17);
                            }
                            else
                            {
                                fadeAction = 4;
                                targetState = 13;
                            }
                        }
                        // By operator precedence, only key 11 waits for tutorialDelay above 6. Key
                        // 18 and a release of key 5 advance at once.
                        if (key == 18 || isKeyReleased(5) || isKeyReleased(11) && tutorialDelay > 6)
                        {
                            playTone(SOUND_CURSOR);
                            // tutorialPageCount is recomputed only while painting, so this test
                            // sees the value from the last paint. It starts at 1 on entry, so
                            // before the first paint a hint counts as one page.
                            if (!upgradeMenuOpen && tutorialPage < tutorialPageCount - 1)
                            {
                                tutorialPage++;
                            }
                            else
                            {
                                tutorialPage = 0;
                                if (++tutorialIndex >= tutorialCount)
                                {
                                    tutorialEntries = null;
                                    tutorialCount = 0;
                                    tutorialIndex = 0;
                                    if (upgradeMenuOpen)
                                    {
                                        requestState(17);
                                    }
                                    else
                                    {
                                        fadeAction = 4;
                                        targetState = 13;
                                    }
                                }
                            }
                        }
                        updateMenuFade(true);
                    }
                    if (message == 2)
                    {
                        if (needsRepaint || justResumed)
                        {
                            if (upgradeMenuOpen)
                            {
                                drawUpgradeMenu();
                            }
                            else
                            {
                                renderFrame();
                            }
                            if (!dialogOpen)
                            {
                                setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            }
                            // During a cinematic needsRepaint is kept set, so the scene is
                            // repainted under the hint every frame.
                            if (!cutsceneActive)
                            {
                                needsRepaint = false;
                            }
                        }
                        if (tutorialEntries != null)
                        {
                            // Each entry holds a string id and an icon frame. The icon frame also
                            // indexes iconLabelIds for the caption.
                            int textId = tutorialEntries[tutorialIndex][0];
                            int iconId = tutorialEntries[tutorialIndex][1];
                            if (upgradeMenuOpen)
                            {
                                // In the upgrade menu the hint is clipped to the left of frame 17
                                // of sprite 60, less 6 pixels. The clip is restored after drawing.
                                setClipRect(0, 0, sprites[60].getFrameWidth(17) - 6, Screen.HEIGHT, screenGraphics);
                            }
                            sprites[60].drawFrame(screenGraphics, 105, 109, upgradeMenuOpen ? 67 : 41, 0, 0, 0);
                            sprites[51].drawFrame(screenGraphics, iconId, 0, upgradeMenuOpen ? 81 : 55, 0, 0, 0);
                            sprites[60].drawFrame(screenGraphics, 18, 42, upgradeMenuOpen ? 81 : 55, 0, 0, 0);
                            setFontPalette(1, 0);
                            String template = getString(textId);
                            String text = formatMessage(template, new String[] { midlet.getAppProperty("MIDlet-Version") });
                            wrappedLines = fonts[1].wrapText(text, upgradeMenuOpen ? Layout.UPGRADE_HINT_WIDTH : Layout.HINT_WIDTH, false);
                            if (!upgradeMenuOpen)
                            {
                                // split the hint into pages of linesPerPage lines
                                tutorialPageCount = wrappedLines[0] / linesPerPage;
                                // Rounds the page count up. For example, 7 lines at 3 per page
                                // give 2 full pages plus 1, so 3 pages, and page 1 passes the line
                                // range 3 to 6.
                                if (wrappedLines[0] % linesPerPage != 0)
                                {
                                    tutorialPageCount++;
                                }
                                fonts[1].drawWrappedText(screenGraphics, text, wrappedLines, 42, 21, tutorialPage * linesPerPage, (tutorialPage + 1) * linesPerPage, 6, -1);
                            }
                            else if (wrappedLines[0] > linesPerPage)
                            {
                                fonts[1].drawWrappedText(screenGraphics, text, wrappedLines, 42, 68, 0, 999, 36, -1);
                            }
                            else
                            {
                                fonts[1].drawWrappedText(screenGraphics, text, wrappedLines, 42, upgradeMenuOpen ? 47 : 21, 0, 999, 6, -1);
                            }
                            fonts[1].drawString(screenGraphics, getString(iconLabelIds[iconId]), 77, upgradeMenuOpen ? 74 : 48, 3, true);
                            if (upgradeMenuOpen)
                            {
                                setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            }
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (message == 0)
                    {
                        playMusicTrack(0, false);
                        if (sprites[58] == null)
                        {
                            openFile("/7");
                            sprites[58] = loadSprite(58, 1, true, false);
                            releaseBuffer();
                        }
                        if (sprites[60] == null)
                        {
                            openFile("/7");
                            sprites[60] = loadSprite(60, 1, true, false);
                            releaseBuffer();
                        }
                        initMenu(5, Layout.itemTexts, 5);
                        layoutUpgradeMenu();
                        setSoftKeys(currentLevel > 5 ? -1 : 22, 25, false);
                        fadeDirection = 1;
                        fadeTimer = 0L;
                        needsRepaint = true;
                        upgradeMenuOpen = true;
                    }
                    // Leaving for the hint screen queued above (nextState 16) keeps the menu
                    // position and upgrades unapplied. Any other exit stores both.
                    if (message == 3 && nextState != 16)
                    {
                        savedMenuIndices[5] = selectedIndex;
                        clearUpgradeMenu();
                    }
                    if (message == 1)
                    {
                        if (dialogClosed)
                        {
                            dialogClosed = false;
                            fadeTimer = 0L;
                            fadeDirection = 1;
                            if (dialogTextId == 45 && dialogChoice == 1)
                            {
                                // Settings are saved before the level starts.
                                saveSettings();
                                advanceStage();
                                needsRepaint = false;
                                clearSoftKeys();
                                break;
                            }
                            if (dialogTextId == 45 && dialogChoice == 0)
                            {
                                // Declining the start popup restores the same soft keys as on
                                // entry.
                                setSoftKeys(currentLevel > 5 ? -1 : 22, 25, false);
                            }
                        }
                        else
                        {
                            if (!upgradeHelpShown)
                            {
                                // first visit: queue the upgrade hints and show them
                                upgradeHelpShown = true;
                                paused = true;
                                if (tutorialCount == 0)
                                {
                                    // The array is allocated only when the queue is empty. Hints
                                    // already queued are kept, and the four below are appended
                                    // after them, which needs room for four more entries among the
                                    // 20.
                                    tutorialEntries = new int[20][2];
                                }
                                tutorialEntries[tutorialCount][0] = 213;
                                tutorialEntries[tutorialCount][1] = 8;
                                tutorialCount++;
                                tutorialEntries[tutorialCount][0] = 214;
                                tutorialEntries[tutorialCount][1] = 8;
                                tutorialCount++;
                                tutorialEntries[tutorialCount][0] = 215;
                                tutorialEntries[tutorialCount][1] = 8;
                                tutorialCount++;
                                tutorialEntries[tutorialCount][0] = 216;
                                tutorialEntries[tutorialCount][1] = 8;
                                tutorialCount++;
                                clearSoftKeys();
                                // requestState does not return from this handler, so the menu update
                                // and key checks below still run in this same update.
                                requestState(16);
                            }
                            navigateMenu();
                            int key;
                            if ((key = findPressedKey()) == 18 || key == 5 || key == 11)
                            {
                                fadeAction = 2;
                                startDialog(45, 0, false);
                                needsRepaint = true;
                                playTone(7);
                            }
                            // Going back is allowed only up to level index 5. This matches setSoftKeys
                            // on entry, which drops the right soft key above 5.
                            if (key == 19 && currentLevel <= 5)
                            {
                                loadingType = 2;
                                if (finalStagePassed)
                                {
                                    targetState = 22;
                                }
                                else
                                {
                                    targetState = 7;
                                }
                                requestState(5);
                                needsRepaint = true;
                            }
                            if (key == 3 || key == 10)
                            {
                                // upgradeLevelFloors[selectedIndex] is the floor for lowering a level, and each
                                // step down refunds one point. upgradePoints plus the sum of
                                // upgradeLevels stays constant across both keys.
                                if (upgradeLevels[selectedIndex] > upgradeLevelFloors[selectedIndex])
                                {
                                    upgradePoints++;
                                    upgradeLevels[selectedIndex]--;
                                    buildUpgradeCaptions(false);
                                    playTone(7);
                                }
                                needsRepaint = true;
                            }
                            if (key == 4 || key == 12)
                            {
                                // The level can rise only while a point is left and stays a valid
                                // index into UPGRADE_LEVEL_VALUES. For example, a table of 6
                                // values allows levels up to 5.
                                if (upgradePoints > 0 && upgradeLevels[selectedIndex] < Layout.UPGRADE_LEVEL_VALUES.length - 1)
                                {
                                    upgradePoints--;
                                    upgradeLevels[selectedIndex]++;
                                    buildUpgradeCaptions(false);
                                    playTone(7);
                                }
                                needsRepaint = true;
                            }
                        }
                        updateMenuFade(true);
                    }
                    if (message == 2)
                    {
                        screenGraphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        // The full clip is reset on every paint, but the menu is redrawn only when
                        // no popup is up and a redraw is due.
                        if (!dialogOpen && (needsRepaint || justResumed))
                        {
                            drawUpgradeMenu();
                            needsRepaint = false;
                        }
                    }
                    break;
                }
                case 18:
                {
                    handleUpgradePrompt(message);
                    break;
                }
                case 19:
                {
                    if (message == 0)
                    {
                        setSoftKeys(23, -1, false);
                        helpPage = 0;
                        if (sprites[29] == null)
                        {
                            openFile("/7");
                            sprites[29] = loadSprite(29, 1, true, false);
                            releaseBuffer();
                        }
                        if (sprites[60] == null)
                        {
                            openFile("/7");
                            // Sprite 60 is loaded only when its slot is null, so whichever state
                            // loads it first decides the load flags. This state passes true where
                            // states 16, 17 and 20 pass false.
                            sprites[60] = loadSprite(60, 1, true, true);
                            releaseBuffer();
                        }
                    }
                    if (message == 1)
                    {
                        int key;
                        if ((key = findReleasedKey()) != 10 && key != 3)
                        {
                            if (key == 12 || key == 4)
                            {
                                playTone(SOUND_CURSOR);
                                // Pages wrap in both directions, so there are 5 pages, 0 to 4.
                                if (++helpPage >= 5)
                                {
                                    helpPage = 0;
                                }
                            }
                        }
                        else
                        {
                            playTone(SOUND_CURSOR);
                            if (--helpPage < 0)
                            {
                                helpPage = 4;
                            }
                        }
                        if (key == 19)
                        {
                            playTone(7);
                            if (menuType == 5)
                            {
                                // menuType 5 means help was opened from state 10, so the screen
                                // returns there; otherwise it returns to state 7.
                                requestState(10);
                            }
                            else
                            {
                                requestState(7);
                            }
                            clearKeys();
                        }
                    }
                    if (message == 2)
                    {
                        screenGraphics.setColor(0);
                        fillRectangle(0, 0, Screen.WIDTH, Screen.HEIGHT, screenGraphics);
                        setFontPalette(1, 0);
                        if (helpPage == 0)
                        {
                            drawMenuItems(new int[] { 8, 200 }, Layout.HELP_STATS_Y, 10);
                        }
                        else if (helpPage == 1)
                        {
                            drawMenuItems(new int[] { 9 }, Layout.HELP_STATS_Y, 10);
                        }
                        else if (helpPage == 2)
                        {
                            drawMenuItems(new int[] { 201, 11, 10 }, Layout.HELP_STATS_Y, 10);
                        }
                        else if (helpPage == 3)
                        {
                            // Each icon is centred vertically on its text row at y 60, 115 or 170
                            // by subtracting half its frame height.
                            sprites[29].drawFrame(screenGraphics, 10, 5, 60 - (sprites[29].getFrameHeight(10) >> 1), 0, 0, 0);
                            String firstRowTemplate = getString(12);
                            String firstRowText = formatMessage(firstRowTemplate, new String[] { midlet.getAppProperty("MIDlet-Version") });
                            wrappedLines = fonts[1].wrapText(firstRowText, Screen.WIDTH - 50, false);
                            fonts[1].drawWrappedText(screenGraphics, firstRowText, wrappedLines, Layout.HELP_TEXT_X + 15, 60, 0, 999, 3, -1);
                            sprites[29].drawFrame(screenGraphics, 1, 5, 115 - (sprites[29].getFrameHeight(1) >> 1), 0, 0, 0);
                            String secondRowTemplate = getString(13);
                            String secondRowText = formatMessage(secondRowTemplate, new String[] { midlet.getAppProperty("MIDlet-Version") });
                            wrappedLines = fonts[1].wrapText(secondRowText, Screen.WIDTH - 50, false);
                            fonts[1].drawWrappedText(screenGraphics, secondRowText, wrappedLines, Layout.HELP_TEXT_X + 15, 115, 0, 999, 3, -1);
                            sprites[29].drawFrame(screenGraphics, 6, 5, 170 - (sprites[29].getFrameHeight(6) >> 1), 0, 0, 0);
                            String thirdRowTemplate = getString(14);
                            String thirdRowText = formatMessage(thirdRowTemplate, new String[] { midlet.getAppProperty("MIDlet-Version") });
                            wrappedLines = fonts[1].wrapText(thirdRowText, Screen.WIDTH - 50, false);
                            fonts[1].drawWrappedText(screenGraphics, thirdRowText, wrappedLines, Layout.HELP_TEXT_X + 15, 170, 0, 999, 3, -1);
                        }
                        else
                        {
                            String template = getString(15);
                            String text = formatMessage(template, new String[] { midlet.getAppProperty("MIDlet-Version") });
                            wrappedLines = fonts[1].wrapText(text, Screen.WIDTH - 16, false);
                            fonts[1].drawWrappedText(screenGraphics, text, wrappedLines, Layout.HELP_TEXT_X, (Screen.HEIGHT >> 1) - 10, 0, 999, 3, -1);
                        }
                        setFontPalette(2, 2);
                        fonts[2].drawString(screenGraphics, getString(70), Screen.HALF_WIDTH, 12, 3, true);
                        // Shows the page as one-based, for example "3/5" for helpPage 2.
                        fonts[2].drawString(screenGraphics, "" + (helpPage + 1) + "/" + 5, Screen.HALF_WIDTH, Screen.HEIGHT - 20, 3, true);
                        sprites[60].drawFrame(screenGraphics, 108, Layout.ARROW_LEFT_X, Layout.ARROW_LEFT_Y, 0, 0, 0);
                        sprites[60].drawFrame(screenGraphics, 109, Layout.ARROW_RIGHT_X, Layout.ARROW_RIGHT_Y, 0, 0, 0);
                    }
                    break;
                }
                case 20:
                {
                    if (message == 0)
                    {
                        if (sprites[58] == null)
                        {
                            openFile("/7");
                            sprites[58] = loadSprite(58, 1, true, false);
                            releaseBuffer();
                        }
                        if (sprites[57] == null)
                        {
                            openFile("/7");
                            sprites[57] = loadSprite(57, 1, true, false);
                            releaseBuffer();
                        }
                        if (sprites[60] == null)
                        {
                            openFile("/7");
                            sprites[60] = loadSprite(60, 1, true, false);
                            releaseBuffer();
                        }
                        initMenu(6, difficultyMenuIds, 5);
                        // Arriving from transition state 5 gives a different left soft key. The
                        // back key then goes to state 7 instead of the previous state.
                        if (previousState != 5)
                        {
                            setSoftKeys(23, 24, false);
                        }
                        else
                        {
                            setSoftKeys(1, 24, false);
                        }
                        fadeDirection = 1;
                        fadeTimer = 0L;
                        needsRepaint = true;
                        currentText = getString(226);
                        setFontPalette(1, 0);
                        // The hint text is wrapped once on entry and reused by every paint of this
                        // state.
                        wrappedLines = fonts[1].wrapText(currentText, Screen.WIDTH - 20, false);
                    }
                    if (message == 3)
                    {
                        savedMenuIndices[5] = selectedIndex;
                        clearUpgradeMenu();
                    }
                    if (message == 1)
                    {
                        if (dialogClosed)
                        {
                            dialogClosed = false;
                            fadeTimer = 0L;
                            fadeDirection = 1;
                        }
                        else
                        {
                            navigateMenu();
                            int key;
                            if ((key = findPressedKey()) != 18 && key != 5 && key != 11)
                            {
                                if (key == 19)
                                {
                                    playTone(7);
                                    fadeAction = 4;
                                    if (previousState != 5)
                                    {
                                        targetState = previousState;
                                    }
                                    else
                                    {
                                        targetState = 7;
                                    }
                                }
                            }
                            else if ((menuItems[selectedIndex] & 0xfffffff) == 169)
                            {
                                // Both choices reset the stored position of menu 1 and enter state
                                // 13 with transition 1. They differ only in altLayout.
                                savedMenuIndices[1] = 0;
                                fadeAction = 1;
                                targetState = 13;
                                loadingType = 1;
                                altLayout = false;
                                // Settings are saved only for level indices below 6.
                                if (currentLevel < 6)
                                {
                                    saveSettings();
                                }
                            }
                            else if ((menuItems[selectedIndex] & 0xfffffff) == 171)
                            {
                                savedMenuIndices[1] = 0;
                                fadeAction = 1;
                                targetState = 13;
                                loadingType = 1;
                                altLayout = true;
                                if (currentLevel < 6)
                                {
                                    saveSettings();
                                }
                            }
                        }
                        updateMenuFade(true);
                    }
                    if (message == 2 && (needsRepaint || justResumed))
                    {
                        screenGraphics.setColor(0);
                        fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        sprites[57].drawFrame(screenGraphics, 0, 0, 33, 0, 0, 0);
                        sprites[58].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                        if (!dialogOpen)
                        {
                            drawCenteredListLower(Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 2));
                            setFontPalette(1, 0);
                            fonts[1].drawWrappedText(screenGraphics, currentText, wrappedLines, Screen.HALF_WIDTH, 125, 0, 999, 17, -1);
                            setClipRect(0, 0, Screen.WIDTH, Screen.HEIGHT, screenGraphics);
                        }
                        needsRepaint = false;
                    }
                    break;
                }
                case 21:
                {
                    handleBonusLevelSelect(message);
                    break;
                }
                case 22:
                {
                    handleNotifyScreen(message);
                    break;
                }
                case 23:
                {
                    if (message == 0)
                    {
                        // These menu sprites are freed before the external menu opens. States 17
                        // and 20 reload any that are null on entry.
                        sprites[57] = null;
                        sprites[68] = null;
                        sprites[58] = null;
                        setSoftKeys(-1, -1, false);
                        Menu.open(getString(40), 0);
                    }
                    if (message == 1)
                    {
                        int key = findPressedKey();
                        int action = 0;
                        // Maps key codes to menu actions. Pairs of codes share one action, and 5,
                        // 11 and 18 all confirm. Unlisted keys send action 0.
                        switch (key)
                        {
                            case 1:
                            case 8:
                                action = 21;
                                break;
                            case 2:
                            case 14:
                                action = 32;
                                break;
                            case 3:
                            case 10:
                                action = 23;
                                break;
                            case 4:
                            case 12:
                                action = 24;
                                break;
                            case 5:
                            case 11:
                            case 18:
                                action = 25;
                                break;
                            case 19:
                                action = 26;
                                break;
                            default:
                                break;
                        }
                        // Once the menu reports it has finished, control returns to the state that
                        // opened the credits path: 22 if finalStagePassed is still set, otherwise 7.
                        if (Menu.handleKey(action))
                        {
                            if (finalStagePassed)
                            {
                                requestState(22);
                            }
                            else
                            {
                                requestState(7);
                            }
                        }
                    }
                    if (message == 2)
                    {
                        Menu.paint(screenGraphics);
                    }
                    if (message == 4)
                    {
                        Menu.setActive(false);
                    }
                    if (message == 5)
                    {
                        Menu.setActive(true);
                    }
                    break;
                }
                case 24:
                {
                    handleSystemMenu(message);
                    break;
                }
                case 25:
                {
                    handleEndingNotice(message);
                    break;
                }
                default:
                {
                    new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ").append(message);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[").append(currentState).append("]");
            // An exception ends only the current message. currentState is left unchanged, so the
            // next message goes to the same state.
            ex.printStackTrace();
        }
    }

    /**
     * Drops the menu-only sprites before a level is built, so the level's data has room.
     */
    private static void freeMenuSprites() {
        sprites[57] = null;
        sprites[58] = null;
        sprites[68] = null;
    }

    // Runs loading steps for up to 120 ms per call, advancing progress after each one.
    private static void loadStep()
    {
        long start = System.currentTimeMillis();
        while ( System.currentTimeMillis() - start < 120L )
        {
            try
            {
                if ( loadingType == 0 )
                {
                    switch ( progress )
                    {
                    case 6:
                        openFile( "/7" );
                        sprites[51] = loadSprite( 51, 1, true, false );
                        sprites[57] = loadSprite( 57, 1, true, false );
                        sprites[68] = loadSprite( 68, 1, true, false );
                        sprites[58] = loadSprite( 58, 1, true, false );
                        break;
                    case 7:
                        sprites[0] = loadSprite( 0, 1, false, false );
                        sprites[0].replacePalette( 0, readEntry( 63 ) );
                        sprites[0].replacePalette( 1, readEntry( 64 ) );
                        break;
                    case 8:
                        initSprite( 7 );
                        initSprite( 67 );
                        break;
                    case 9:
                        initSprite( 3 );
                        initSprite( 17 );
                        initSprite( 10 );
                        initSprite( 65 );
                        break;
                    case 10:
                        initSprite( 60 );
                        initSprite( 15 );
                        initSprite( 66 );
                        releaseBuffer();
                        break;
                    case 11:
                        loadCosineTable( "/0", Screen.WIDTH, 0 );
                        break;
                    case 12:
                        SoundPlayer.init( 18 );
                        SoundPlayer.setVolume( 100 );
                        break;
                    case 13:
                        for ( int i = 0; i < 18; i++ )
                        {
                            if ( !SoundPlayer.isLoaded( i ) )
                            {
                                SoundPlayer.load( "/6", i, true );
                            }
                        }
                        break;
                    case 14:
                    {
                        openFile( "/9" );
                        byte[] data = readEntry( 0 );
                        iconImages[1] = Image.createImage( data, 0, data.length );
                        releaseBuffer();
                        Overlay.init( GloftIRO2.instance, GloftIRO2.display, Screen.WIDTH, Screen.HEIGHT );
                        break;
                    }
                    default:
                        break;
                    }
                }
                else if ( loadingType == 18 )
                {
                    switch ( progress )
                    {
                    case 0:
                        loadCosineTable( "/0", Screen.WIDTH, 0 );
                        break;
                    case 1:
                        SoundPlayer.init( 18 );
                        SoundPlayer.setVolume( 100 );
                        break;
                    case 2:
                        for ( int i = 0; i < 18; i++ )
                        {
                            if ( !SoundPlayer.isLoaded( i ) )
                            {
                                SoundPlayer.load( "/6", i, true );
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
                else if ( loadingType == 1 )
                {
                    switch ( progress )
                    {
                    case 0:
                        // The table value is scaled by scaleFactor as 8.8 fixed point, with 256 meaning
                        // 1.0. Multiplication binds before the shift, so a table value of 40 at
                        // scale 384 gives 40*384 >> 8 = 60.
                        offsetX1 = offsetX1Table[levelSceneryTypes[currentLevel]] * scaleFactor >> 8;
                        drawDistance = drawDistances[levelSceneryTypes[currentLevel]] * scaleFactor >> 8;
                        bonusTimer = offsetX2Table[levelSceneryTypes[currentLevel]] * scaleFactor >> 8;
                        offsetY2 = drawDistances[levelSceneryTypes[currentLevel]] * scaleFactor >> 8;
                        updateDistance = updateDistances[levelSceneryTypes[currentLevel]] * scaleFactor >> 8;
                        stopMusic( 0 );
                        // Drops the menu-only sprites loaded in type 0 step 6 so their memory can
                        // be reclaimed before the level data is read.
                        sprites[57] = null;
                        sprites[58] = null;
                        break;
                    case 1:
                        openFile( "/3" );
                        levelData = readEntry( 9 );
                        break;
                    case 2:
                        loadLevel( currentLevel, false, levelData );
                        // The raw level bytes are released as soon as loadLevel has consumed them,
                        // so releaseBuffer can reclaim them.
                        levelData = null;
                        releaseBuffer();
                        break;
                    case 3:
                        openFile( "/5" );
                        bankCache = new Sprite[20];
                        tempBuffer = new int[1100];
                        break;
                    case 4:
                        // Each level owns two entries, at level*2 and level*2+1. A negative entry
                        // means that slot has no sprite.
                        if ( levelBackdropBanks[currentLevel << 1] >= 0 )
                        {
                            bankCache[levelBackdropBanks[currentLevel << 1]] = loadSprite( levelBackdropBanks[currentLevel << 1], 1, true, true );
                        }
                        if ( levelBackdropBanks[( currentLevel << 1 ) + 1] >= 0 )
                        {
                            bankCache[levelBackdropBanks[( currentLevel << 1 ) + 1]] = loadSprite( levelBackdropBanks[( currentLevel << 1 ) + 1], 1, true, true );
                        }
                        if ( currentLevel == 1 )
                        {
                            bankCache[18] = loadSprite( 18, 1, true, true );
                        }
                        if ( currentLevel == 2 )
                        {
                            bankCache[3] = loadSprite( 3, 1, true, true );
                        }
                        break;
                    case 5:
                        bankCache[roadSpriteIds[currentLevel]] = loadSprite( roadSpriteIds[currentLevel], 1, true, false );
                        if ( altRoadSpriteIds[currentLevel] != -1 )
                        {
                            bankCache[altRoadSpriteIds[currentLevel]] = loadSprite( altRoadSpriteIds[currentLevel], 1, true, false );
                        }
                        if ( extraSpriteIds[currentLevel] != -1 )
                        {
                            bankCache[extraSpriteIds[currentLevel]] = loadSprite( extraSpriteIds[currentLevel], 1, true, false );
                            // Only the built images are kept; frame and module data are dropped
                            // once the images exist.
                            bankCache[extraSpriteIds[currentLevel]].buildFrames( 0 , 0, -1, -1);
                            bankCache[extraSpriteIds[currentLevel]].frameData = null;
                            bankCache[extraSpriteIds[currentLevel]].moduleData = null;
                        }
                        break;
                    case 6:
                    {
                        int palette = levelPalettes[currentLevel];
                        // Subtraction binds before the shift, so a span of 20 gives ((20 - 4) >>
                        // 2) + 1 = 5 image slots.
                        roadImages = new Image[( roadMaxStripWidth[currentLevel] - 4 >> 2 ) + 1];
                        // The sprite's pixel source must hold at least 1144 entries. Otherwise
                        // arraycopy throws, the catch below swallows it, and the layer images stay
                        // unbuilt.
                        int[] pixels = new int[1144];
                        bankCache[roadSpriteIds[currentLevel]].setPalette( palette );
                        System.arraycopy( bankCache[roadSpriteIds[currentLevel]].getPixels( 0 ), 0, pixels, 0, pixels.length );
                        buildRoadImages( pixels, roadImages, 4, roadMaxStripWidth[currentLevel], getBackgroundColor( false ), roadFogFullWidth[levelSceneryTypes[currentLevel]], roadFogClearWidth[levelSceneryTypes[currentLevel]], 50 );
                        break;
                    }
                    case 7:
                        if ( altRoadSpriteIds[currentLevel] != -1 )
                        {
                            int palette = levelPalettes[currentLevel];
                            altRoadImages = new Image[( roadMaxStripWidth[currentLevel] - 4 >> 2 ) + 1];
                            int[] pixels = new int[1144];
                            bankCache[altRoadSpriteIds[currentLevel]].setPalette( palette );
                            System.arraycopy( bankCache[altRoadSpriteIds[currentLevel]].getPixels( 0 ), 0, pixels, 0, pixels.length );
                            buildRoadImages( pixels, altRoadImages, 4, roadMaxStripWidth[currentLevel], getBackgroundColor( true ), roadFogFullWidth[levelSceneryTypes[currentLevel]], roadFogClearWidth[levelSceneryTypes[currentLevel]], 50 );
                        }
                        break;
                    case 8:
                        releaseBuffer();
                        tempBuffer = null;
                        bankCache[roadSpriteIds[currentLevel]] = null;
                        if ( altRoadSpriteIds[currentLevel] != -1 )
                        {
                            bankCache[altRoadSpriteIds[currentLevel]] = null;
                        }
                        break;
                    case 9:
                        // This step must run before steps 10..13, which read textureNeeded and
                        // textureSprite and fill this resourceCache array.
                        resourceCache = new Sprite[255];
                        for ( int i = 0; i < 255; i++ )
                        {
                            textureNeeded[i] = false;
                            textureSprite[i] = false;
                        }
                        for ( int i = spriteQueueSize - 1; i >= 0; i-- )
                        {
                            // Actors are scanned from last to first. Each sprite id or texture id
                            // they reference is marked so that only those are loaded in the later
                            // chunked steps.
                            if ( spriteQueue[i] != null && ( spriteQueue[i].shapeSet >= 0 || spriteQueue[i].type == 11 ) )
                            {
                                GameObject act = spriteQueue[i];
                                int spriteId;
                                if ( ( spriteId = act.shapeSet ) >= 0 )
                                {
                                    markShapeTextures( spriteId );
                                }
                                if ( act.type == 11 )
                                {
                                    for ( int j = 0; j < 6; j++ )
                                    {
                                        short param;
                                        if ( ( param = act.params[j] ) >= 0 )
                                        {
                                            markShapeTextures( param );
                                        }
                                    }
                                }
                                if ( act.type == 14 )
                                {
                                    short param;
                                    if ( ( param = act.params[0] ) >= 0 )
                                    {
                                        markShapeTextures( param );
                                    }
                                }
                                else if ( act.type == 8 )
                                {
                                    short param;
                                    if ( ( param = act.params[4] ) >= 0 )
                                    {
                                        markShapeTextures( param );
                                    }
                                    // A type 8 actor's texture id is flagged for loading and
                                    // marked to keep its raw data, because it is drawn as a
                                    // sprite.
                                    if ( act.params[6] >= 0 && !textureSprite[act.params[6]] )
                                    {
                                        if ( !textureNeeded[act.params[6]] )
                                        {
                                            textureNeeded[act.params[6]] = true;
                                        }
                                        textureSprite[act.params[6]] = true;
                                    }
                                    // params[2] is used unchecked as an index, so it must be a
                                    // valid index into spriteUsed.
                                    if ( !spriteUsed[act.params[2]] )
                                    {
                                        spriteUsed[act.params[2]] = true;
                                    }
                                }
                                else if ( act.type == 12 )
                                {
                                    short param;
                                    if ( ( param = act.params[5] ) >= 0 )
                                    {
                                        markShapeTextures( param );
                                    }
                                    if ( act.params[1] >= 0 && !spriteUsed[act.params[1]] )
                                    {
                                        spriteUsed[act.params[1]] = true;
                                    }
                                }
                            }
                        }
                        openFile( "/4" );
                        break;
                    case 14:
                        releaseBuffer();
                        break;
                    case 15:
                    {
                        // GameObject.sprites must be set before the objects are drawn.
                        GameObject.sprites = sprites;
                        markUsedSprites();
                        break;
                    }
                    case 16:
                        openFile( "/7" );
                        // These sprites are always needed in a level. They are marked here so
                        // steps 17..22 initialise them along with those the actors use.
                        spriteUsed[2] = true;
                        spriteUsed[28] = true;
                        spriteUsed[29] = true;
                        spriteUsed[34] = true;
                        spriteUsed[16] = true;
                        break;
                    case 23:
                        releaseBuffer();
                        break;
                    case 24:
                        resetRenderState();
                        break;
                    default:
                        break;
                    }
                    // Steps 10..13 each load a quarter of the flagged textures
                    if ( progress >= 10 && progress < 14 )
                    {
                        int chunk = progress - 10;
                        // The +1 makes four chunks cover the whole array, because the division
                        // rounds down. For a length of 255 the chunk size is 64, giving 0..63,
                        // 64..127, 128..191 and 192..254. Without the +1, ids 252..254 would never
                        // load.
                        int chunkSize = textureNeeded.length / 4 + 1;
                        for ( int t = chunk * chunkSize; t < ( chunk + 1 ) * chunkSize && t < textureNeeded.length; t++ )
                        {
                            if ( textureNeeded[t] )
                            {
                                if ( t != 113 && t != 107 && t != 108 && t != 42 && t != 43 && t != 46 && t != 47
                                        && t != 48 && t != 49 && t != 167 )
                                {
                                    // Several flagged ids may map to the same key, so the null
                                    // check loads each texture only once.
                                    int index = canonicalTextureId( t );
                                    if ( resourceCache[index] == null )
                                    {
                                        resourceCache[index] = loadSprite( index, 1, false, false );
                                        // Textures used as sprites keep their raw data. The others
                                        // are turned into images, and their frame and module data
                                        // are dropped.
                                        if ( textureSprite[index] )
                                        {
                                            resourceCache[index].prepare();
                                        }
                                        else
                                        {
                                            resourceCache[index].buildFrames( 0 , 0, -1, -1);
                                            resourceCache[index].frameData = null;
                                            resourceCache[index].moduleData = null;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Steps 17..22 each load a sixth of the used sprites
                    if ( progress >= 17 && progress < 23 )
                    {
                        int chunk = progress - 17;
                        // Same scheme as the texture chunks. For a length of 70 the chunk size is
                        // 12, and the last chunk stops at the array end.
                        int chunkSize = spriteUsed.length / 6 + 1;
                        for ( int t = chunk * chunkSize; t < ( chunk + 1 ) * chunkSize && t < spriteUsed.length; t++ )
                        {
                            if ( spriteUsed[t] )
                            {
                                initSprite( t );
                            }
                        }
                    }
                }
                else if ( loadingType == 2 )
                {
                    switch ( progress )
                    {
                    case 0:
                        clearAllState();
                        break;
                    case 1:
                        for ( int i = 0; i < 70; i++ )
                        {
                            // Keeps the sprites loaded by the type 0 steps plus 57, 58 and 59, and
                            // clears every other one.
                            if ( i != 57 && i != 59 && i != 58 && i != 0 && i != 7 && i != 67 && i != 3
                                    && i != 17 && i != 10 && i != 65 && i != 60 && i != 15 && i != 66 )
                            {
                                sprites[i] = null;
                            }
                        }
                        for ( int i = 0; i < 255; i++ )
                        {
                            resourceCache[i] = null;
                        }
                        for ( int i = 0; i < 20; i++ )
                        {
                            bankCache[i] = null;
                        }
                        break;
                    case 2:
                        releaseBuffer();
                        break;
                    default:
                        break;
                    }
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            if ( !loadingDone && ++progress >= loadingStepCount )
            {
                loadingDone = true;
            }
            if ( progress == 1 )
            {
                break;
            }
        }
    }

    /**
     * palettes is a bit mask with one bit per palette. The loop runs up to the highest set bit and
     * flushes on every pass. A mask of 0 runs no pass. Frames are built only when build is true,
     * and the sprite is cached only when both build and cache are set.
     */
    private static Sprite loadSprite( int id, int palettes, boolean build, boolean cache )
    {
        Sprite sprite = new Sprite();
        sprite.load( readEntry( id ), 0 );
        sprite.id = id;
        // one bit of palettes per palette to build
        for ( int bit = 0; palettes >> bit != 0; bit++ )
        {
            if ( ( palettes >> bit & 1 ) != 0 && build )
            {
                sprite.buildFrames( bit, 0, -1, -1 );
            }
            sprite.flush();
        }
        if ( build && cache )
        {
            sprite.setCached( true );
        }
        return sprite;
    }

    /**
     * The first argument sets the right soft key and the second the left.
     */
    private static void setSoftKeys( int right, int left, boolean active )
    {
        leftSoftKey = left;
        rightSoftKey = right;
        softKeysActive = active;
    }

    // -1 hides a soft key, -2 shows an arrow, other values are text ids
    private static void drawSoftKeys()
    {
        if ( fonts != null && fonts[2] != null )
        {
            setFontPalette( 2, 0 );
            if ( leftSoftKey != -1 )
            {
                if ( leftSoftKey == -2 )
                {
                    if ( !levelCleared && !cutsceneActive && !runEnded )
                    {
                        sprites[60].drawFrame( screenGraphics, 2, 10, Screen.HEIGHT - 10 - 2, 0, 0, 0 );
                    }
                }
                else
                {
                    // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, and 40 below is BOTTOM |
                    // RIGHT. Each places the label in its bottom corner, 3 px from the edges.
                    fonts[2].drawString( screenGraphics, getString( leftSoftKey ), 2, Screen.SOFTKEY_Y, 36, true );
                }
            }
            if ( rightSoftKey != -1 )
            {
                if ( rightSoftKey == -2 )
                {
                    if ( !runEnded && !cutsceneActive )
                    {
                        sprites[60].drawFrame( screenGraphics, 2, Screen.WIDTH - 10, Screen.HEIGHT - 10 - 2, 0, 0, 0 );
                    }
                }
                else
                {
                    fonts[2].drawString( screenGraphics, getString( rightSoftKey ), Screen.SOFTKEY_RIGHT, Screen.SOFTKEY_Y, 40, true );
                }
            }
        }
    }

    private static void clearSoftKeys()
    {
        rightSoftKey = -1;
        leftSoftKey = -1;
        softKeysActive = false;
    }

    /**
     * menuItems receives a copy of the list, so it must be at least as long as the list. The cursor
     * restarts at the position remembered in savedMenuIndices[id], or at 0 when id is negative. If that
     * position is beyond the visible rows, the view scrolls so the cursor sits on the last row.
     * For example, with 4 rows and cursor 6, scrollOffset becomes 3.
     */
    private static void initMenu( int id, int[] list, int rows )
    {
        itemIds = list;
        menuLength = itemIds.length;
        for ( int i = 0; i < menuLength; i++ )
        {
            menuItems[i] = itemIds[i];
        }
        scrollOffset =
        selectedIndex = 0;
        selectedIndex = id < 0 ? 0 : savedMenuIndices[id];
        visibleRows = rows;
        if ( selectedIndex > menuLength )
        {
            selectedIndex = 0;
        }
        if ( selectedIndex > visibleRows - 1 )
        {
            scrollOffset = selectedIndex - ( visibleRows - 1 );
        }
    }

    // The high bit marks an item as disabled; when removing, later items shift down
    private static void removeMenuItem( int id, boolean deleteItem )
    {
        int i;
        boolean shifting = false;
        for ( i = 0; i < menuLength; i++ )
        {
            if ( menuItems[i] == id )
            {
                // The high bit stays on a disabled item, and navigateMenu skips it. With deleteItem
                // set, the item is instead overwritten by the shift below.
                menuItems[i] |= 0x80000000;
                if ( deleteItem )
                {
                    shifting = true;
                }
            }
            if ( shifting )
            {
                // Reads one slot past the current item, so menuItems needs a spare entry beyond
                // menuLength.
                menuItems[i] = menuItems[i + 1];
            }
        }
        if ( shifting )
        {
            menuLength--;
            if ( selectedIndex > menuLength )
            {
                selectedIndex = 0;
            }
            if ( selectedIndex > visibleRows - 1 )
            {
                scrollOffset = selectedIndex - ( visibleRows - 1 );
            }
        }
    }

    private static void replaceMenuItem( int id, int newId )
    {
        for ( int i = 0; i < menuLength; i++ )
        {
            if ( menuItems[i] == id )
            {
                menuItems[i] = newId;
                break;
            }
        }
    }
    
    /**
     * Keys 1 and 8 move to the previous item, and 2 and 14 move to the next. Both wrap around the
     * ends. Disabled items are skipped, so at least one item without the high bit is needed for
     * the search to end.
     */
    private static void navigateMenu()
    {
        int key = findReleasedKey();
        if ( key == 1 || key == 8 )
        {
            slideInDone = true;
            playTone( SOUND_CURSOR );
            do
            {
                selectedIndex--;
                if ( selectedIndex < scrollOffset )
                {
                    scrollOffset--;
                }
                if ( selectedIndex < 0 )
                {
                    selectedIndex = menuLength - 1;
                    // Wrapping to the last item scrolls to the last full page, or to 0 when every
                    // item fits.
                    scrollOffset = 0 > menuLength - visibleRows ? 0 : menuLength - visibleRows;
                }
            } while ( ( menuItems[selectedIndex] & Integer.MIN_VALUE ) == Integer.MIN_VALUE );
            needsRepaint = true;
        }
        if ( key == 2 || key == 14 )
        {
            slideInDone = true;
            playTone( SOUND_CURSOR );
            do
            {
                selectedIndex++;
                if ( selectedIndex > scrollOffset + visibleRows - 1 )
                {
                    scrollOffset++;
                }
                if ( selectedIndex == menuLength )
                {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
            } while ( ( menuItems[selectedIndex] & Integer.MIN_VALUE ) == Integer.MIN_VALUE );
            needsRepaint = true;
        }
    }

    // Advances the menu fade; runs the pending menu action once faded out
    private static boolean updateMenuFade( boolean unused )
    {
        if ( fadeAction != 0 && fadeDirection == 0 )
        {
            fadeDirection = -1;
        }
        if ( fadeDirection > 0 )
        {
            fadeTimer += frameTime;
            needsRepaint = true;
            if ( fadeTimer > 300L )
            {
                fadeTimer = 300L;
                fadeDirection = 0;
                return true;
            }
        }
        else if ( fadeDirection < 0 )
        {
            fadeTimer -= frameTime;
            needsRepaint = true;
            if ( fadeTimer <= 0L )
            {
                fadeTimer = 0L;
                fadeDirection = 0;
                try
                {
                    // The mask drops the high disabled bit before comparing the item id with 85. A
                    // sound failure here is printed and does not stop the menu action.
                    if ( !SoundPlayer.isPlaying( 0 ) && ( menuItems[selectedIndex] & 0xFFFFFFF ) != 85 )
                    {
                        playTone( 7 );
                    }
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
                if ( fadeAction == 4 )
                {
                    requestState( targetState );
                }
                else if ( fadeAction == 1 )
                {
                    requestState( 5 );
                }
                else if ( fadeAction == 2 )
                {
                    // Actions 2 and 3 stay on the menu, so they set the option and then fade back
                    // in.
                    dialogOpen = true;
                    fadeDirection = 1;
                }
                else if ( fadeAction == 3 )
                {
                    dialogOpen = false;
                    fadeDirection = 1;
                }
                // Cleared here so the action runs only once per fade out.
                fadeAction = 0;
                return true;
            }
        }
        return false;
    }

    private static void drawLeftAlignedList(int baseY)
    {
        // Centres the visible rows on baseY + 6 with a 27-pixel pitch, about 13 per half-row. With
        // 3 rows, rowY starts at baseY - 20, so the middle row lands on baseY + 7.
        int rowY = baseY + 6 - (((menuLength < visibleRows ? menuLength : visibleRows) - 1) * 13);
        screenGraphics.setColor(0xffffff);
        drawTriangle(Screen.HALF_WIDTH, rowY - 16, 0, 5);
        for(int index = 0; index < (menuLength < visibleRows ? menuLength : visibleRows); index++) {
            int itemIndex;
            // The index wraps at menuLength, and Java's % keeps the dividend's sign, so a
            // negative scrollOffset + index gives a negative result and that row is skipped. The
            // loop only runs when menuLength >= 1, so the modulo never divides by zero.
            if((itemIndex = (scrollOffset + index) % menuLength) >= 0) {
                String label;
                if(itemIds != null) {
                    // The mask drops the four flag bits so that only the string id is looked up.
                    label = getStringAt(menuItems[itemIndex] & 0xfffffff);
                } else {
                    // With no id list, every row shows string 0 followed by its 1-based number.
                    label = (new StringBuffer()).append(getStringAt(0)).append(" ").append(itemIndex + 1).toString();
                }
                // Measure the label width
                fonts[2].measureText(label.toUpperCase(), null);

                // measuredWidth holds the result of the most recent measureText, so it must be read
                // before any other text is measured.
                int textWidth = Sprite.measuredWidth;

                // Bit 31 is tested before selection, so a flagged row gets the plain frame even
                // when selected.
                if((menuItems[itemIndex] & 0x80000000) == 0x80000000) {
                    // Half the frame width minus 14, so that Layout.ROW_ICON_X + 14 + centerOffset is the
                    // frame's horizontal centre.
                    int centerOffset = (sprites[58].getFrameWidth(2) >> 1) - 14;
                    setFontPalette(2, 1);
                    sprites[58].drawFrame(screenGraphics, 2, Layout.ROW_ICON_X[index], rowY - 8, 0, 0, 0);
                    fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                        (Layout.ROW_ICON_X[index] + 14) + centerOffset, rowY, 3, true);
                    sprites[58].drawFrame(screenGraphics, 6, ((Layout.ROW_ICON_X[index] + 10) + sprites[58].getFrameWidth(2)), rowY + 9, 0, 0, 0);                    
                } else if(index + scrollOffset == selectedIndex) {
                    int centerOffset = sprites[58].getFrameWidth(1) >> 1;

                    if(confirmedMenuRows != null && confirmedMenuRows[selectedIndex] != 0) {
                        // Frame and label are drawn on one call in three, which makes the row
                        // blink. confirmTicks advances only while this branch runs.
                        if(confirmTicks % 3 == 0) {
                            setFontPalette(2, 0);
                            sprites[58].drawFrame(screenGraphics, 1, Layout.ROW_ICON_X[index], rowY - 11, 0, 0, 0);
                            if(textWidth > sprites[58].getFrameWidth(1) - 12) {
                                // Clips to the frame minus 12 pixels on each side, so a long label
                                // scrolls inside the frame.
                                screenGraphics.setClip(Layout.ROW_ICON_X[index] + 12, 0, sprites[58].getFrameWidth(1) - 24, Screen.HEIGHT);
                                fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                                    Layout.ROW_ICON_X[index] + centerOffset + rowTextScroll, rowY, 3, true);
                                // Resets the clip to the full screen, or every later draw this
                                // frame would stay cropped to the row.
                                screenGraphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                                // Marquee step of one pixel per draw. Once the label has scrolled
                                // fully off the left, it restarts at half its width. For textWidth
                                // 80 it runs 40 down to -81, then returns to 40. rowTextScroll is
                                // shared, so each overflowing row drawn advances it.
                                if(--rowTextScroll < -textWidth) rowTextScroll = textWidth >> 1;
                            } else {
                                fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                                    Layout.ROW_ICON_X[index] + centerOffset, rowY, 3, true);
                            }
                        }
                        confirmTicks++;
                    } else {
                        // Normal selected display
                        setFontPalette(2, 0);
                        sprites[58].drawFrame(screenGraphics, 1, Layout.ROW_ICON_X[index], rowY - 11, 0, 0, 0);
                        
                        if(textWidth > sprites[58].getFrameWidth(1) - 12) {
                            // Scrolling text
                            screenGraphics.setClip(Layout.ROW_ICON_X[index] + 12, 0, sprites[58].getFrameWidth(1) - 24, Screen.HEIGHT);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                                Layout.ROW_ICON_X[index] + centerOffset + rowTextScroll, rowY, 3, true);
                            screenGraphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                            
                            if(--rowTextScroll < -textWidth) rowTextScroll = textWidth >> 1;
                        } else {
                            // Normal text
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                                Layout.ROW_ICON_X[index] + centerOffset, rowY, 3, true);
                        }                        
                    }
                    if((menuItems[itemIndex] & 0x20000000) == 0x20000000) {
                        setFontPalette(2, 3);
                    }
                } else {
                    int centerOffset = (sprites[58].getFrameWidth(2) >> 1) - 14;
                    setFontPalette(2, 1);
                    sprites[58].drawFrame(screenGraphics, 2, Layout.ROW_ICON_X[index], rowY - 8, 0, 0, 0);
                    if(textWidth > sprites[58].getFrameWidth(2) - 10) {
                        // Works out to Layout.ROW_ICON_X + 5 with width frame - 10, an inset of 5 pixels on
                        // each side.
                        screenGraphics.setClip(Layout.ROW_ICON_X[index] + 5, 0, sprites[58].getFrameWidth(2) - 10, Screen.HEIGHT);
                        fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                            (Layout.ROW_ICON_X[index] + 14) + centerOffset + rowTextScroll, rowY, 3, true);
                        screenGraphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        if(--rowTextScroll < -textWidth) rowTextScroll = textWidth >> 1;
                    } else {
                        // Normal centered text for short items
                        fonts[2].drawString(screenGraphics, label.toUpperCase(), 
                            (Layout.ROW_ICON_X[index] + 14) + centerOffset, rowY, 3, true);
                    }
                    if((menuItems[itemIndex] & 0x20000000) == 0x20000000) {
                        setFontPalette(2, 3);
                    }
                }
                if((menuItems[itemIndex] & 0x40000000) == 0x40000000) {
                    // The arrow sits after the frame that was drawn: frame 1 for the selected row,
                    // frame 2 otherwise.
                    int iconBase = sprites[58].getFrameWidth(itemIndex == selectedIndex ? 1 : 2);
                    int arrowX;
                    // Keeps the 36-pixel arrow on screen. With Screen.WIDTH 176, arrowX is capped
                    // at 140.
                    if((arrowX = Layout.ROW_ICON_X[index] + iconBase + 3) + 36 > Screen.WIDTH)
                        arrowX = Screen.WIDTH - 36;
                    arrowDrawn = Menu.drawArrow(screenGraphics, iconImages[1], arrowX, rowY - 4, 20);
                }
            }
            rowY += 27;
        }
        // Undoes the last step, so rowY is the last row's y before the bottom triangle is placed.
        rowY -= 27;
        screenGraphics.setColor(0xffffff);
        drawTriangle(Screen.HALF_WIDTH, rowY + 16, 1, 5);
    }

    private static void drawCenteredList(int baseY)
    {
        int rowY;
        int index;
        rowY = (baseY + 6) - (((menuLength < visibleRows ? menuLength : visibleRows) - 1) * 13);
        // A single visible row cannot scroll, so neither triangle is drawn.
        if(menuLength != 1) {
            screenGraphics.setColor(0xffffff);
            drawTriangle(Screen.HALF_WIDTH, rowY - 16, 0, 5);
        }
        for(index = 0; index < (menuLength < visibleRows ? menuLength : visibleRows); index++) {
            int itemIndex;
            if((itemIndex = (scrollOffset + index) % menuLength) >= 0) {
                String label;
                if(itemIds != null) {
                    label = getStringAt(menuItems[itemIndex] & 0xfffffff);
                } else {
                    label = new StringBuffer().append(getStringAt(0)).append(" ").append(itemIndex + 1).toString();
                }
                fonts[2].measureText(label.toUpperCase(), null);
                if((menuItems[itemIndex] & 0x80000000) == 0x80000000) {
                    setFontPalette(2, 2);
                    sprites[58].drawFrame(screenGraphics, 2, (Screen.WIDTH - sprites[58].getFrameWidth(2)) >> 1, rowY - 8, 0, 0, 0);
                    fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.HALF_WIDTH, rowY, 3, true);
                } else if(index + scrollOffset == selectedIndex) {
                    setFontPalette(2, 0);
                    sprites[58].drawFrame(screenGraphics, 1, (Screen.WIDTH - sprites[58].getFrameWidth(1)) >> 1, rowY - 11, 0, 0, 0);
                    fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.HALF_WIDTH, rowY, 3, true);
                    if((menuItems[itemIndex] & 0x20000000) == 0x20000000) {
                        setFontPalette(2, 3);
                    }
                } else {
                    setFontPalette(2, 1);
                    sprites[58].drawFrame(screenGraphics, 2, (Screen.WIDTH - sprites[58].getFrameWidth(2)) >> 1, rowY - 8, 0, 0, 0);
                    fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.HALF_WIDTH, rowY, 3, true);
                    if((menuItems[itemIndex] & 0x20000000) == 0x20000000) {
                        setFontPalette(2, 3);
                    }
                }
                if((menuItems[itemIndex] & 0x40000000) == 0x40000000) {
                    arrowDrawn = Menu.drawArrow(screenGraphics, iconImages[1], Layout.ROW_ICON_X[index] + 3, rowY - 4, 24);
                }
            }
            rowY += 27;
        }
        rowY -= 27;
        if(menuLength != 1) {
            screenGraphics.setColor(0xffffff);
            drawTriangle(Screen.HALF_WIDTH, rowY + 16, 1, 5);
        }
    }

    private static void drawSpacedList(int baseY)
	{
		// Same centring as the other lists, but with a 24-pixel pitch, so each half-row is 12.
		int rowY = baseY - 12 - (((menuLength < visibleRows ? menuLength : visibleRows) - 1) * 12);
		
		// Draw top arrow
		screenGraphics.setColor(0xffffff);
		drawTriangle(Screen.HALF_WIDTH, rowY - 16, 0, 5);

		for(int index = 0; index < (menuLength < visibleRows ? menuLength : visibleRows); index++) {
			int itemIndex;
			if((itemIndex = (scrollOffset + index) % menuLength) >= 0) {
				String label;
				
				if(itemIds != null) {
					label = getStringAt(menuItems[itemIndex] & 0xfffffff);
				} else {
					label = (new StringBuffer()).append(getStringAt(0)).append(" ").append(itemIndex + 1).toString();
				}
				
				fonts[2].measureText(label.toUpperCase(), null);
				
				if((menuItems[itemIndex] & 0x80000000) == 0x80000000) {
					setFontPalette(2, 4);
					drawBarRow(2, 60, label.toUpperCase(), 35, rowY - 8, 6, 6, 7, 8);
					fonts[2].drawString(screenGraphics, label.toUpperCase(), 35, rowY, 6, true);
				} else if(index + scrollOffset == selectedIndex) {
					// Selected item
					drawBarRow(2, 60, label.toUpperCase(), 50, rowY - 8, 6, 3, 4, 5);
					setFontPalette(2, 3);
					fonts[2].drawString(screenGraphics, label.toUpperCase(), 50, rowY, 6, true);
					if((menuItems[itemIndex] & 0x20000000) == 0x20000000) {
						setFontPalette(2, 3);
					}
				} else {
					// Normal item
					setFontPalette(2, 4);
					drawBarRow(2, 60, label.toUpperCase(), 35, rowY - 8, 6, 6, 7, 8);
					fonts[2].drawString(screenGraphics, label.toUpperCase(), 35, rowY, 6, true);
					if((menuItems[itemIndex] & 0x20000000) == 0x20000000) {
						setFontPalette(2, 3);
					}
				}
				
				if((menuItems[itemIndex] & 0x40000000) == 0x40000000) {
					arrowDrawn = Menu.drawArrow(screenGraphics, iconImages[1], Layout.ROW_ICON_X[index] + 3, rowY - 4, 24);
				}
			}
			rowY += 24;
		}
		rowY -= 24;
		
		// Draw bottom arrow
		screenGraphics.setColor(0xffffff);
		drawTriangle(Screen.HALF_WIDTH, rowY + 16, 1, 5);
	}

	/**
	 * Draws a bar of sprite 60 frames behind text whose left edge is x. The bar is padded by
	 * padding on both sides, and y is the y given to every frame.
	 */
	private static void drawBarRow(int fontId, int spriteId, String text, int x, int y, int padding,
                       			   int leftIndex, int fillIndex, int rightIndex)
	{
		// Measure text bounds
		fonts[2].measureText(text, null);
		int textWidth = Sprite.measuredWidth;
		
		// Measure sprite parts
		int leftWidth = sprites[60].getFrameWidth(leftIndex);
		int rightWidth = sprites[60].getFrameWidth(rightIndex);
		int fillWidth = sprites[60].getFrameWidth(fillIndex);
		
		// Calculate number of fill parts needed
		int fillParts = (textWidth + (padding << 1) - (leftWidth + rightWidth)) / fillWidth + 1;
		
		// Draw background (left piece)
		sprites[60].drawFrame(screenGraphics, leftIndex, x - padding, y, 0, 0, 0);
		
		// Draw background (middle fills)
		for(int i = 0; i < fillParts; i++) {
			// Each fill overlaps the left cap by one pixel, and the right cap is placed at the
			// same overlap, so no gaps show.
			sprites[60].drawFrame(screenGraphics, fillIndex, 
					(x - padding) + leftWidth - 1 + (i * fillWidth), y, 0, 0, 0);
		}
		
		// Draw background (right piece)
		sprites[60].drawFrame(screenGraphics, rightIndex, 
				(x - padding) + leftWidth + (fillParts * fillWidth) - 1, y, 0, 0, 0);
		
		// Caller (the calling method) adds the text via fonts[2].drawString(...) after.
	}

    private static void drawCenteredListLower(int baseY)
	{
		// Calculate starting Y position
		int rowY = baseY + 6 - (((menuLength < visibleRows ? menuLength : visibleRows) - 1) * 13);
		
		// Draw top arrow
		screenGraphics.setColor(0xffffff);
		drawTriangle(Screen.HALF_WIDTH, rowY - 20, 0, 5);

		// Draw each visible item
		for(int index = 0; index < (menuLength < visibleRows ? menuLength : visibleRows); index++) {
			int itemIndex;
			// Skipped rows still advance rowY, so the rows after them keep their slots.
			if((itemIndex = (scrollOffset + index) % menuLength) < 0) {
				rowY += 27;
				continue;
			}  // Skip if invalid index

			// Get the string to display for this item
			String label;
			
			if(itemIds != null) {
				// Use string ID from menuItems array
				label = getStringAt(menuItems[itemIndex] & 0xfffffff);
			} else {
				// Generate label as "ITEM_NAME index"
				label = (new StringBuffer()).append(getStringAt(0)).append(" ").append(itemIndex + 1).toString();
			}
			
			// Measure text for centering
			fonts[2].measureText(label.toUpperCase(), null);
			
			// Draw based on item state
			if((menuItems[itemIndex] & 0x80000000) == 0x80000000) {
				setFontPalette(2, 2);
				sprites[58].drawFrame(screenGraphics, 2, (Screen.WIDTH - sprites[58].getFrameWidth(2)) >> 1, rowY - 8, 0, 0, 0);
				fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.HALF_WIDTH, rowY, 3, true);
			} else if(index + scrollOffset == selectedIndex) {
				// Selected item
				setFontPalette(2, 0);
				sprites[58].drawFrame(screenGraphics, 1, (Screen.WIDTH - sprites[58].getFrameWidth(1)) >> 1, rowY - 11, 0, 0, 0);
				fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.HALF_WIDTH, rowY, 3, true);
				if((menuItems[itemIndex] & 0x20000000) == 0x20000000) {
					setFontPalette(2, 3);
				}
			} else {
				// Normal item
				setFontPalette(2, 1);
				sprites[58].drawFrame(screenGraphics, 2, (Screen.WIDTH - sprites[58].getFrameWidth(2)) >> 1, rowY - 8, 0, 0, 0);
				fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.HALF_WIDTH, rowY, 3, true);
				if((menuItems[itemIndex] & 0x20000000) == 0x20000000) {
					setFontPalette(2, 3);
				}
			}
			
			// Draw arrow icon for flagged items
			if((menuItems[itemIndex] & 0x40000000) == 0x40000000) {
				arrowDrawn = Menu.drawArrow(screenGraphics, iconImages[1], Layout.ROW_ICON_X[index] + 3, rowY - 4, 24);
			}
			
			// Move to next row (spacing = 27)
			rowY += 27;
		}
		
		// Draw bottom arrow
		rowY -= 27;
		screenGraphics.setColor(0xffffff);
		drawTriangle(Screen.HALF_WIDTH, rowY + 20, 1, 5);
	}

	/**
	 * Resets the dialog state and sets up wrapped text. The second argument is not read here.
	 */
	private static void startDialog(int textId, int ignored, boolean cancelable)
	{
		dialogKind = 1;
		dialogCancelable = cancelable;
		dialogTextId = textId;
		dialogText = getStringAt(textId);
		dialogChoice = 0;
		dialogDefaultChoice = 0;
		// Text is wrapped to the panel width minus 10 before being measured, so measuredHeight
		// counts the wrapped lines.
		currentText = fonts[2].wrapText(dialogText, Layout.POPUP_WIDTH - 10);
		fonts[2].measureText(currentText, null);
		// Must come right after measureText, since measuredHeight reflects only the most recent
		// measured text.
		dialogTextHeight = Sprite.measuredHeight;
		needsRepaint = true;
	}

    /**
     * The clip is always anchored at 0,0, whatever x and y are passed. A negative screen or clip
     * size gives an empty clip, and the size is capped at the screen.
     */
    private static void setClipRect(int x, int y, int width, int height, Graphics graphics)
    {
        int clipWidth = width;
        int clipHeight = height;
        if(Screen.WIDTH < 0 || Screen.HEIGHT < 0 || clipWidth < 0 || clipHeight < 0) {
            clipWidth = clipHeight = 0;
        }
        if(clipWidth > Screen.WIDTH) clipWidth = Screen.WIDTH;
        if(clipHeight > Screen.HEIGHT) clipHeight = Screen.HEIGHT;
        graphics.setClip(0, 0, clipWidth, clipHeight);
    }

    private static void fillRectangle(int x, int y, int width, int height, Graphics graphics)
	{
		// Fills from y = 0 whatever y is passed, so height counts from the top edge.
		graphics.fillRect(x, 0, width, height);
	}

    // Fills the given area, limited to the current clip, with 16x16 tiles of fillTile.
    public static void drawClipped(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int right = x + width < clipX + clipWidth ? x + width : clipX + clipWidth;
        int bottom = y + height < clipY + clipHeight ? y + height : clipY + clipHeight;

        width = right - left;
        height = bottom - top;

        // Nothing is drawn when the area lies outside the clip.
        if (width <= 0 || height <= 0) {
            return;
        }

        setClipRect(graphics, left, top, width, height);

        // Under 256 pixels, one call draws the whole area, using width as the scan length.
        if (width * height < 256) {
            drawTransformedRgb(graphics, fillTile, 0, width, left, top, width, height, true, true, 0);
        } else {
            int endX = left + width;
            int endY = top + height;

            // Edge tiles can overrun the right and bottom; the clip set above trims them, so it
            // must be set before drawing and restored afterwards.
            for (int tx = left; tx < endX; tx += 16) {
                for (int ty = top; ty < endY; ty += 16) {
                    drawTransformedRgb(graphics, fillTile, 0, 16, tx, ty,
                            16, 16, true, true, 0);
                }
            }
        }

        setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    // Draws an image region cut to the screen bounds; the anchor argument is ignored.
    private static void drawImageRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        // When the image is cut off on the left, the source start moves right by the same amount,
        // except with TRANS_MIRROR, where the hidden pixels come from the source's right end.
        if(x < 0) {
            if(transform != Sprite.TRANS_MIRROR)
                srcX -= x;
            width += x;
            x = 0;
        }
        if(y < 0) {
            srcY -= y;
            height += y;
            y = 0;
        }
        // With these rotations the region's width runs down the screen and its height across, so
        // each is checked against the swapped limit.
        if(transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270) {
            if(y + width > Screen.HEIGHT)
                width = Screen.HEIGHT - y;
            if(x + height > Screen.WIDTH) {
                if(transform == Sprite.TRANS_MIRROR)
                    srcX += height - Screen.WIDTH + x;
                height = Screen.WIDTH - x;
            }
        } else {
            if(y + height > Screen.HEIGHT)
                height = Screen.HEIGHT - y;
            // With TRANS_MIRROR the overflow on the right comes from the source's left end, so
            // srcX advances.
            if(x + width > Screen.WIDTH) {
                if(transform == Sprite.TRANS_MIRROR)
                    srcX += width - Screen.WIDTH + x;
                width = Screen.WIDTH - x;
            }
        }
        if(width > 0 && height > 0)
            try {
                g.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
            } catch(Exception e) {
            }
    }

    /**
     * The key is down but not released in this update.
     */
    public static boolean isKeyHeld(byte key) {
        return isKeyHeld((int) key) && !isKeyReleased(key);
    }

    private static void updateHoldCount(byte key) {
        if (isKeyHeld((int) key) && !isKeyReleased(key)) {
            // keyHoldCounts doubles as a per-key count of consecutive updates held; any other update
            // resets it to 0.
            keyHoldCounts[key]++;
        } else {
            keyHoldCounts[key] = 0;
        }
    }

    private static boolean isKeyHeldFor(int key, long millis) {
        // keyPressTime is one timestamp shared by all keys.
        return isKeyHeld(key) && System.currentTimeMillis() - keyPressTime >= millis;
    }

    private static void updateTapCount(byte key) {
        // The count rises every update the key is held and resets on release, so isKeyTapped sees
        // a nonzero count only if it is checked before this runs in the release update.
        if (isKeyHeld((int) key)) {
            keyTapCounts[key]++;
        }
        if (isKeyReleased(key)) {
            keyTapCounts[key] = 0;
        }
    }

    // A key released after being held for only a few updates.
    public static boolean isKeyTapped(byte key) {
        return isKeyReleased(key) && keyTapCounts[key] > 0 && keyTapCounts[key] < 4;
    }

    private static void setFontPalette(int index, int arg) {
        fonts[index].setPalette(arg);
    }

    private static void saveSettings() {
        // This is cleared before byte 2 is written, so this method always stores 0 there.
        hasSaveData = false;
        lastLevel = (byte)currentLevel;
        byte[] data;
        // The extra block is appended only in state 13 when not levelCleared; otherwise the record is
        // the 29-byte header alone.
        if(currentState == 13 && !levelCleared)
            data = new byte[29 + checkpointData.length];
        else
            data = new byte[29];
        data[0] = 1;
        data[1] = (byte)numberFormat;
        data[2] = (byte)(hasSaveData ? 1 : 0);
        data[3] = (byte)upgradeLevels[0];
        data[4] = (byte)upgradeLevels[1];
        data[5] = (byte)upgradeLevels[2];
        data[6] = (byte)upgradeLevels[3];
        data[7] = (byte)upgradeLevels[4];
        data[8] = (byte)upgradeLevels[5];
        data[14] = (byte)upgradePoints;
        writeInt(data, 10, upgradeCoins);
        data[9] = (byte)(upgradeHelpShown ? 1 : 0);
        data[15] = (byte)GameObject.storedState;
        data[16] = lastLevel;
        data[17] = highestLevel;
        data[18] = (byte)(altLayout ? 1 : 0);
        if(currentState == 13 && !levelCleared) {
            data[19] = checkpointSlot;
            data[20] = (byte)(savedGoalReached ? 1 : 0);
            writeInt(data, 21, savedProgress);
            writeInt(data, 25, savedProgressStep);
            for(int i = 0; i < checkpointData.length; i++)
                data[i + 29] = checkpointData[i];
        } else {
            // -1 marks no slot, and loadSettings copies the tail into checkpointData only when this
            // byte is non-negative. Bytes 22-24 and 26-28 are already zero from the new array.
            data[19] = -1;
            data[20] = 0;
            data[21] = 0;
            data[25] = 0;
        }
        saveRecord("IM2G", data);
        saveOptions();
    }

    private static void loadSettings()  {
        byte[] data;
        // A record shorter than 29 bytes, or with byte 0 other than 1, is replaced through
        // resetSettings.
        if((data = readRecord("IM2G")) != null && data.length >= 29 && data[0] == 1) {
            // pos shifts by one, so data[pos + n] is byte n+1 of the layout in saveSettings; the
            // readInt calls use absolute offsets.
            int pos = 1;
            checkpointSlot = data[pos + 18];
            numberFormat = data[pos + 0];
            hasSaveData = data[pos + 1] == 1;
            if(upgradeLevels == null)
                upgradeLevels = new int[Layout.itemTexts.length];
            upgradeLevels[0] = data[pos + 2];
            upgradeLevels[1] = data[pos + 3];
            upgradeLevels[2] = data[pos + 4];
            upgradeLevels[3] = data[pos + 5];
            upgradeLevels[4] = data[pos + 6];
            upgradeLevels[5] = data[pos + 7];
            upgradePoints = data[pos + 13];
            upgradeCoins = readInt(data, 10);
            upgradeHelpShown = data[pos + 8] == 1;
            GameObject.storedState = data[pos + 14];
            savedGoalReached = data[pos + 19] == 1;
            savedProgress = readInt(data, 21);
            savedProgressStep = readInt(data, 25);
            if(checkpointSlot >= 0) {
                if(checkpointData == null)
                    checkpointData = new byte[data.length - 29];
                for(int i = 29; i < data.length; i++)
                    checkpointData[i - 29] = data[i];

            }
            currentLevel = lastLevel = data[pos + 15];
            highestLevel = data[pos + 16];
            altLayout = data[pos + 17] == 1;
            // The stored byte 1 is replaced here, so numberFormat always starts from
            // defaultNumberFormats[0].
            numberFormat = defaultNumberFormats[0];
            loadOptions();
        } else {
            resetSettings();
            numberFormat = defaultNumberFormats[0];
        }
    }

    private static void resetSettings() {
        hasSaveData = true;
        debugMenuOn = false;
        numberFormat = 0;
        lastLevel = 0;
        currentLevel = 0;
        highestLevel = 0;
        checkpointSlot = -1;
        savedGoalReached = false;
        savedProgress = 0;
        savedProgressStep = 0;
        if(upgradeLevels == null)
            upgradeLevels = new int[Layout.itemTexts.length];
        upgradeLevels[0] = 0;
        upgradeLevels[1] = 0;
        upgradeLevels[2] = 0;
        upgradeLevels[3] = 0;
        upgradeLevels[4] = 0;
        upgradeLevels[5] = 0;
        byte data[] = new byte[29];
        data[0] = 1;
        data[1] = 0;
        data[2] = (byte)(hasSaveData ? 1 : 0);
        data[3] = (byte)upgradeLevels[0];
        data[4] = (byte)upgradeLevels[1];
        data[5] = (byte)upgradeLevels[2];
        data[6] = (byte)upgradeLevels[3];
        data[7] = (byte)upgradeLevels[4];
        data[8] = (byte)upgradeLevels[5];
        data[10] = 0;
        data[9] = 0;
        data[14] = 0;
        data[16] = 0;
        data[17] = 0;
        data[19] = -1;
        data[20] = 0;
        data[21] = 0;
        data[25] = 0;
        data[15] = 0;
        saveRecord("IM2G", data);
        // Two bytes per bonusBestScores entry; every entry is zeroed and stored as IM2S.
        byte shortData[] = new byte[bonusBestScores.length << 1];
        for(int i = 0; i < bonusBestScores.length; i++) {
            bonusBestScores[i] = 0;
            writeShort(shortData, i << 1, bonusBestScores[i]);
        }

        saveRecord("IM2S", shortData);
    }

    // Little-endian, 4 bytes.
    static void writeInt(byte data[], int offset, int val) {
        // For example, 258 is written as 02 01 00 00, and -1 as FF FF FF FF.
        for(int i = 0; i < 4; i++) {
            data[offset + i] = (byte)val;
            val >>= 8;
        }
    }

    static int readInt(byte data[], int offset) {
        int ret = 0;
        for(int i = 0; i < 4; i++)
            ret += (data[offset + i] & 0xff) << i * 8;
        return ret;
    }

    private static void saveOptions() {
        // Bytes 3 and 4 stay zero.
        byte data[] = new byte[5];
        data[0] = (byte)(musicOn ? 1 : 0);
        data[1] = (byte)(effectsOn ? 1 : 0);
        data[2] = (byte)SoundPlayer.volume;
        saveRecord("IM2O", data);
    }

    private static void loadOptions()  {
        byte data[];
        // Music (byte 0), effects (byte 1) and the volume are restored from this record;
        // exceptions from setVolume are ignored.
        if((data = readRecord("IM2O")) == null)
            return;
        musicOn = data[0] == 1;
        effectsOn = data[1] == 1;
        try {
            SoundPlayer.setVolume(data[2]);
        }
        catch(Exception e) { }
    }

    // Little-endian, 2 bytes.
    static void writeShort(byte data[], int offset, int val) {
        for(int i = 0; i < 2; i++) {
            data[offset + i] = (byte)val;
            val >>= 8;
        }
    }

    /**
     * left and top are ignored; style 0 is set on fonts[2] before drawing.
     */
    private static void drawText(int left, int top, String text, int x, int y, int anchor) {
        setFontPalette(2, 0);

        fonts[2].drawString(screenGraphics, text, x, y, anchor, true);
    }

    // Draws a small filled arrow head; direction 0 and 1 point up and down, 2 left, others right.
    private static void drawTriangle(int x, int y, int direction, int size) {
        // Each step shortens the line by 2, from 11 pixels to 1, so six lines are drawn; the size
        // argument is not used.
        if(direction == 0 || direction == 1) {
            int i = x - 5;
            for(int j = x + 5; i <= j; j--) {
                drawLine(i, y, j, y);
                // Direction 0 moves up as the lines narrow, giving an upward tip.
                y += direction == 0 ? -1 : 1;
                i++;
            }

        } else {
            int j = y - 5;
            for(int k = y + 5; j <= k; k--) {
                drawLine(x, j, x, k);
                x += direction == 2 ? -1 : 1;
                j++;
            }

        }
    }

    public static void playSound(int id) {
        if(effectsOn && !cutsceneFastForward)
            playEffect(0, id, false);
    }

    public static void playTone(int id) {
        if(effectsOn && !cutsceneFastForward)
            playEffect(0, id, false);
    }

    public static void playMusicTrack(int id, boolean loop) {
        // This is gated by musicOn, the same flag stopMusic checks.
        if(musicOn && !cutsceneFastForward)
            playEffect(0, id, loop);
    }

    public static void playEffect(int channel, int id, boolean loop) {
        // Returns unless musicOn or effectsOn is set; cutsceneFastForward mutes everything.
        if((!musicOn || cutsceneFastForward) && (!effectsOn || cutsceneFastForward))
            return;
        boolean channelBusy = false;
        try {
            channelBusy = SoundPlayer.isPlaying(0);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // When channel 0 holds an id below 7, a new id below 7 stops and replaces it, and any
        // other id is dropped. If isPlaying throws, channelBusy stays false and the sound plays
        // anyway.
        if(channelBusy && SoundPlayer.getCurrentSoundId(0) < 7) {
            if(id < 7)
                stopMusic(0);
            else
                return;
        }
        // Looping passes 0 as the count argument, one-shot passes 1.
        SoundPlayer.play(channel, id, loop ? 0 : 1, 100, 0);
    }

    public static void stopMusic(int channel) {
        if(musicOn)
            SoundPlayer.stop(channel);
    }

    public static void stopEffect(int channel) {
        try {
            // && binds tighter than ||, so this is two checks: a sound on channel 0 whose id
            // equals levelMusicTrack() or 6 is left playing. The channel argument is not used, and only
            // channel 0 is tested and stopped.
            if(SoundPlayer.isPlaying(0) && SoundPlayer.getCurrentSoundId(0) == levelMusicTrack() || SoundPlayer.isPlaying(0) && SoundPlayer.getCurrentSoundId(0) == 6)
                return;
        } catch(Exception e) {
            e.printStackTrace();
        }
        if(effectsOn)
            SoundPlayer.stop(0);
    }

    public static void stopAudio() {
        stopMusic(0);
    }

	private void renderFrame() {
		setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
		final Graphics g = screenGraphics;
		startTimer(7);
		// levelBackdropBanks holds two entries per level: index 2 * level is the backdrop bank (-1 for
		// none), and 2 * level + 1 is the far panorama bank (drawn only when positive).
		int backdropBank = levelBackdropBanks[currentLevel << 1];
		int panoramaBank = levelBackdropBanks[(currentLevel << 1) + 1];
		if (hardMode && panoramaBank > 0) {
			panoramaBank = 3;
		}
		// The scene is drawn only when the bank cache exists and the backdrop is either absent or
		// loaded; otherwise only the skip screen below can appear.
		if (bankCache != null && (backdropBank == -1 || bankCache[backdropBank] != null)) {
			int backdropHeight = 0;
			int height = 0;
			if (backdropBank >= 0) {
				// Both values are the backdrop's height; they stay 0 when the level has no
				// backdrop.
				height = (backdropHeight = bankCache[backdropBank].getFrameHeight(0));
			}
			int newHorizon = Screen.HEIGHT;
			if (currentLevel == 2) {
				newHorizon += backdropHeight;
			}
			// The horizon is the lowest of the screen height (plus the backdrop height on level 2)
			// and the projected y of each flat ground object that qualifies. With no such object
			// it stays at the bottom.
			for (int slot = spriteQueueSize - 1; slot >= 0; --slot) {
				GameObject ground;
				if ((ground = spriteQueue[slot]) != null && ground.active && ground.type == 0 && ground.shapeSet < 0 && (ground.flags & 0x1) == 0x0 && ground.offsets[2] == 0) {
					newHorizon = ((projectSprite(ground, backdropHeight) < newHorizon) ? projectSprite(ground, backdropHeight) : newHorizon);
				}
			}
			horizonY = newHorizon;
			if (1 == currentLevel && !GameObject.player.isHalted()) {
				backdropBank = 18;
			}
			final int horizon = horizonY;
			if (backdropBank >= 0) {
				// gradientLevel picks the gradient tables; on level 2 in hard mode those of
				// level 3 are used, while this.currentLevel still names the real level.
				int gradientLevel = this.currentLevel;
				if (this.currentLevel == 0 || this.currentLevel == 1 || this.currentLevel == 2 || this.currentLevel == 3 || this.currentLevel == 4 || this.currentLevel == 5 || this.currentLevel == 6 || this.currentLevel == 7 || this.currentLevel == 8) {
					if (hardMode && this.currentLevel == 2) {
						gradientLevel = 3;
					}
					// sky gradient, drawn upwards from the horizon
					for (int i = 0; i < gradientColors[gradientLevel].length - 1; ++i) {
						// Gradient stops are percentages of the backdrop height; with stops 0, 50,
						// 100 and height 80 the bands cover rows 0-40 and 40-80. A band of zero
						// height runs no rows, so bandHeight is never a zero divisor.
						final int bandTop = gradientPositions[gradientLevel][i] * height / 100;
						final int bandHeight = gradientPositions[gradientLevel][i + 1] * height / 100 - bandTop;
						for (int skyRow = bandTop; skyRow < gradientPositions[gradientLevel][i + 1] * height / 100; ++skyRow) {
							// Blend weight in 8-bit fixed point: row 10 of a 40-row band gives (10
							// << 8) / 40 = 64, a quarter of the way.
							final int step = (int)(((long)(skyRow - bandTop) << 8) / bandHeight);
							final int weight = (step > 0) ? ((step < 256) ? step : 256) : 0;
							// Each channel (blue, green, red, alpha) is blended on its own and
							// shifted back by 8, so no channel carries into the next. For example,
							// blending blue from 0 to 255 at weight 128 gives 127.
							g.setColor((gradientColors[gradientLevel][i] & 0xFF) + (weight * ((gradientColors[gradientLevel][i + 1] & 0xFF) - (gradientColors[gradientLevel][i] & 0xFF)) >> 8) + ((gradientColors[gradientLevel][i] >> 8 & 0xFF) + (weight * ((gradientColors[gradientLevel][i + 1] >> 8 & 0xFF) - (gradientColors[gradientLevel][i] >> 8 & 0xFF)) >> 8) << 8) + ((gradientColors[gradientLevel][i] >> 16 & 0xFF) + (weight * ((gradientColors[gradientLevel][i + 1] >> 16 & 0xFF) - (gradientColors[gradientLevel][i] >> 16 & 0xFF)) >> 8) << 16) + ((gradientColors[gradientLevel][i] >>> 24) + (weight * ((gradientColors[gradientLevel][i + 1] >>> 24) - (gradientColors[gradientLevel][i] >>> 24)) >> 8) << 24));
							// Rows are counted upward from the horizon, so row 0 sits just above
							// it.
							g.fillRect(0, horizon - 1 - skyRow, Screen.WIDTH, 1);
						}
					}
					// Everything above the backdrop's top takes the last gradient colour; for
					// player 79 on hard level 2 the colour comes from level 2's own table.
					g.setColor((hardMode && this.currentLevel == 2 && GameObject.player.id == 79) ? gradientColors[this.currentLevel][gradientColors[this.currentLevel].length - 1] : gradientColors[gradientLevel][gradientColors[gradientLevel].length - 1]);
					g.fillRect(0, 0, Screen.WIDTH, horizon - height);
					// For player 79, blendRows rows above the backdrop blend between the two tables'
					// last colours; the count shrinks as depthLevel grows, and nothing is drawn
					// when it is not positive.
					final int blendRows = horizon - height - (Screen.HEIGHT - GameObject.player.depthLevel * 10);
					if (GameObject.player.id == 79 && horizon - height > 0 && blendRows > 0) {
						for (int j = 0; j < blendRows; ++j) {
							final int step = (int)(((long)j << 8) / blendRows);
							final int weight = (step > 0) ? ((step < 256) ? step : 256) : 0;
							g.setColor((gradientColors[gradientLevel][gradientColors[gradientLevel].length - 1] & 0xFF) + (weight * ((gradientColors[this.currentLevel][gradientColors[this.currentLevel].length - 1] & 0xFF) - (gradientColors[gradientLevel][gradientColors[gradientLevel].length - 1] & 0xFF)) >> 8) + ((gradientColors[gradientLevel][gradientColors[gradientLevel].length - 1] >> 8 & 0xFF) + (weight * ((gradientColors[this.currentLevel][gradientColors[this.currentLevel].length - 1] >> 8 & 0xFF) - (gradientColors[gradientLevel][gradientColors[gradientLevel].length - 1] >> 8 & 0xFF)) >> 8) << 8) + ((gradientColors[gradientLevel][gradientColors[gradientLevel].length - 1] >> 16 & 0xFF) + (weight * ((gradientColors[this.currentLevel][gradientColors[this.currentLevel].length - 1] >> 16 & 0xFF) - (gradientColors[gradientLevel][gradientColors[gradientLevel].length - 1] >> 16 & 0xFF)) >> 8) << 16) + ((gradientColors[gradientLevel][gradientColors[gradientLevel].length - 1] >>> 24) + (weight * ((gradientColors[this.currentLevel][gradientColors[this.currentLevel].length - 1] >>> 24) - (gradientColors[gradientLevel][gradientColors[gradientLevel].length - 1] >>> 24)) >> 8) << 24));
							g.fillRect(0, horizon - height - 1 - j, Screen.WIDTH, 1);
						}
					}
				}
				if (!GameObject.player.isHalted()) {
					if (backdropBank != 18) {
						g.setColor(0);
						g.fillRect(0, 0, Screen.WIDTH, horizonY);
					}
					else {
						g.setColor(skyFillColors[levelSceneryTypes[this.currentLevel]]);
						g.fillRect(0, 0, Screen.WIDTH, horizonY);
						bankCache[backdropBank].drawFrame(g, 0, Screen.HALF_WIDTH, horizon, 0, 0, 0);
					}
				}
				else {
					bankCache[backdropBank].drawFrame(g, 0, Screen.HALF_WIDTH, horizon, 0, 0, 0);
					g.setColor(skyFillColors[levelSceneryTypes[this.currentLevel]]);
					g.fillRect(0, horizon, Screen.WIDTH, horizonY - horizon);
				}
			}
			else {
				g.setColor(skyFillColors[levelSceneryTypes[currentLevel]]);
				g.fillRect(0, 0, Screen.WIDTH, horizonY);
			}
			// far panorama, shifted with the camera; being wider than the screen, it is held so that
			// neither of its edges comes inside the screen
			if (panoramaBank > 0) {
				// -cameraPosX is rounded to whole units (a fraction above 128 of 256 rounds up,
				// exactly 128 rounds down), then scaled by focalLength / 20000 around centerX. For
				// example, cameraPosX = -640 gives 2.
				int panoramaX = (((-cameraPosX & 0xFF) > 128) ? ((-cameraPosX >> 8) + 1) : (-cameraPosX >> 8)) * focalLength / 20000 + centerX;
				final int panoramaHalfWidth = bankCache[panoramaBank].getFrameWidth(0) / 2;
				if (panoramaX + panoramaHalfWidth < Screen.WIDTH) {
					panoramaX = Screen.WIDTH - panoramaHalfWidth;
				}
				if (panoramaX - panoramaHalfWidth > 0) {
					panoramaX = panoramaHalfWidth;
				}
				bankCache[panoramaBank].drawFrame(g, 0, panoramaX, horizonY, 0, 0, 0);
			}
			// Each level has a day colour at index 0 and a night colour at index 1, filling from
			// the horizon to the bottom.
			g.setColor(nightMode ? groundColors[currentLevel][1] : groundColors[currentLevel][0]);
			g.fillRect(0, horizonY, Screen.WIDTH, Screen.HEIGHT - horizonY);
			if (groundGradientColors[currentLevel] != null && Screen.HEIGHT - horizonY > 0) {
				for (int k = 0; k < groundGradientColors[currentLevel].length - 1; ++k) {
					// Ground stops are percentages of the height below the horizon. Colours change
					// every 3 rows, and an empty band runs no rows, so it never divides by zero.
					final int groundBandTop = horizonY + groundGradientStops[currentLevel][k] * (Screen.HEIGHT - horizonY) / 100;
					final int groundBandBottom = horizonY + groundGradientStops[currentLevel][k + 1] * (Screen.HEIGHT - horizonY) / 100;
					for (int groundRow = groundBandTop; groundRow < groundBandBottom; groundRow += 3) {
						final int groundStep = (groundRow - groundBandTop << 8) / (groundBandBottom - groundBandTop);
						g.setColor((groundGradientColors[currentLevel][k] & 0xFF) + (((groundStep > 0) ? ((groundStep < 256) ? groundStep : 256) : 0) * ((groundGradientColors[currentLevel][k + 1] & 0xFF) - (groundGradientColors[currentLevel][k] & 0xFF)) >> 8) + ((groundGradientColors[currentLevel][k] >> 8 & 0xFF) + (((groundStep > 0) ? ((groundStep < 256) ? groundStep : 256) : 0) * ((groundGradientColors[currentLevel][k + 1] >> 8 & 0xFF) - (groundGradientColors[currentLevel][k] >> 8 & 0xFF)) >> 8) << 8) + ((groundGradientColors[currentLevel][k] >> 16 & 0xFF) + (((groundStep > 0) ? ((groundStep < 256) ? groundStep : 256) : 0) * ((groundGradientColors[currentLevel][k + 1] >> 16 & 0xFF) - (groundGradientColors[currentLevel][k] >> 16 & 0xFF)) >> 8) << 16) + ((groundGradientColors[currentLevel][k] >>> 24) + (((groundStep > 0) ? ((groundStep < 256) ? groundStep : 256) : 0) * ((groundGradientColors[currentLevel][k + 1] >>> 24) - (groundGradientColors[currentLevel][k] >>> 24)) >> 8) << 24));
						g.fillRect(0, groundRow, Screen.WIDTH, 3);
					}
				}
			}
			stopTimer(7);
			// The queue is walked from its end, so higher indices are painted first and lower
			// indices cover them.
			for (int l = spriteQueueSize - 1; l >= 0; --l) {
				GameObject item;
				if ((item = spriteQueue[l]) != null && item.active) {
					switch (item.type) {
					case 0: {
						startTimer(5);
						// Ground objects are clipped to below the horizon; the full clip is
						// restored after the type-0 branch.
						g.setClip(0, horizonY, Screen.WIDTH, Screen.HEIGHT);
						if (item.shapeSet >= 0) {
							item.draw(g, item.shapeSet, 0);
						}
						else if ((item.flags & 0x8) != 0x0) {
							// flat grey quad projected onto the screen
							if (item.bounds[4] - cameraPosY >= 256 && item.bounds[1] - cameraPosY <= drawDistance << 8 && (item.bounds[3] - cameraPosX >= -768000 && item.bounds[0] - cameraPosX <= 768000)) {
								// posY is shifted only for this calculation and restored a few
								// lines below; the two adjustments must stay paired, or the object
								// drifts by halfLength every frame.
								item.posY -= item.halfLength;
								final int relLeft = item.posX - item.halfWidth - cameraPosX >> 8;
								final int relRight = item.posX + item.halfWidth - cameraPosX >> 8;
								final int farDepth = item.posY + item.halfLength - cameraPosY >> 8;
								int nearDepth = item.posY - item.halfLength - cameraPosY >> 8;
								final int relZ = -item.posZ + cameraPosZ >> 8;
								item.posY += item.halfLength;
								if (farDepth > 0) {
									if (nearDepth <= 0) {
										// The near depth is clamped to 1 so the projections below
										// never divide by zero or flip sign; a far depth of zero
										// or less skips the object entirely.
										nearDepth = 1;
									}
									// Perspective projection: screen x = world x * focalLength /
									// depth + centerX. The far depth gives the top edge, and the
									// near depth gives the bottom edge.
									final int farLeftX = relLeft * focalLength / farDepth + centerX;
									final int farRightX = relRight * focalLength / farDepth + centerX;
									final int nearLeftX = relLeft * focalLength / nearDepth + centerX;
									final int nearRightX = relRight * focalLength / nearDepth + centerX;
									final int top = relZ * focalLength / farDepth + centerY;
									final int bottom = relZ * focalLength / nearDepth + centerY;
									if (top != bottom && top <= Screen.HEIGHT) {
										for (int row = 0; row < ((bottom < Screen.HEIGHT) ? bottom : Screen.HEIGHT) - top; ++row) {
											g.setColor(-9342048);
											// Each row's end points move linearly from the far
											// edge to the near edge; the divisor is nonzero
											// because top != bottom was checked above.
											drawLine(farLeftX - row * (farLeftX - nearLeftX) / (bottom - top), top + row, farRightX + row * (nearRightX - farRightX) / (bottom - top), top + row);
										}
									}
								}
							}
						}
						else if ((item.flags & 0x10) != 0x0) {
							// dark quad shaded in three bands
							final int shade3 = 2236962;
							final int shade2 = 1118481;
							final int shade1 = 4473924;
							final int shade0 = 526344;
							if (item.bounds[4] - cameraPosY >= 256 && item.bounds[1] - cameraPosY <= drawDistance << 8 && (item.bounds[3] - cameraPosX >= -768000 && item.bounds[0] - cameraPosX <= 768000)) {
								item.posY -= item.halfLength;
								final int relLeft = item.posX - item.halfWidth - cameraPosX >> 8;
								final int relRight = item.posX + item.halfWidth - cameraPosX >> 8;
								final int farDepth = item.posY + item.halfLength - cameraPosY >> 8;
								int nearDepth = item.posY - item.halfLength - cameraPosY >> 8;
								final int relZ = -item.posZ + cameraPosZ >> 8;
								item.posY += item.halfLength;
								if (farDepth > 0) {
									if (nearDepth <= 0) {
										nearDepth = 1;
									}
									final int farLeftX = relLeft * focalLength / farDepth + centerX;
									final int farRightX = relRight * focalLength / farDepth + centerX;
									final int nearLeftX = relLeft * focalLength / nearDepth + centerX;
									final int nearRightX = relRight * focalLength / nearDepth + centerX;
									final int top = relZ * focalLength / farDepth + centerY;
									final int bottom = relZ * focalLength / nearDepth + centerY;
									// Screen y at the average of the two depths, 2 * z * f / (near
									// + far), used as a band boundary for the shading.
									final int middle = (relZ * focalLength << 1) / (farDepth + nearDepth) + centerY;
									if (top != bottom && top <= Screen.HEIGHT) {
										final int[] bandEdges = { top, middle / 5, middle, bottom };
										final int firstRow = (top < Screen.HEIGHT) ? top : Screen.HEIGHT;
										final int endRow = (bottom < Screen.HEIGHT) ? bottom : Screen.HEIGHT;
										for (int rowY = firstRow; rowY < endRow; ++rowY) {
											int fromColor;
											int toColor;
											int band;
											if (rowY < bandEdges[1]) {
												fromColor = shade0;
												toColor = shade1;
												band = 0;
											}
											else if (rowY < bandEdges[2]) {
												fromColor = shade1;
												toColor = shade2;
												band = 1;
											}
											else {
												fromColor = shade2;
												toColor = shade3;
												band = 2;
											}
											final int fromR = fromColor >> 16 & 0xFF;
											final int fromG = fromColor >> 8 & 0xFF;
											final int fromB = fromColor & 0xFF;
											final int toR = toColor >> 16 & 0xFF;
											final int toG = toColor >> 8 & 0xFF;
											final int toB = toColor & 0xFF;
											final int deltaR = toR - fromR;
											final int deltaG = toG - fromG;
											final int deltaB = toB - fromB;
											final int bandSpan = bandEdges[band + 1] - bandEdges[band];
											final int bandOffset = rowY - bandEdges[band];
											// Same band blend, but with three RGB channels and no
											// alpha, using the position within the current band.
											g.setColor((fromR + deltaR * bandOffset / bandSpan << 16) + (fromG + deltaG * bandOffset / bandSpan << 8) + (fromB + deltaB * bandOffset / bandSpan));
											drawLine(farLeftX - (rowY - firstRow) * (farLeftX - nearLeftX) / (bottom - top), rowY, farRightX + (rowY - firstRow) * (nearRightX - farRightX) / (bottom - top), rowY);
										}
									}
								}
							}
						}
						else if ((item.flags & 0x20) != 0x0) {
							drawActor(item, 0);
						}
						else if ((item.flags & 0x1) == 0x0) {
							if ((item.flags & 0x4) == 0x0 && (item.bounds[4] - cameraPosY >= 256 && item.bounds[1] - cameraPosY <= drawDistance << 8 && item.bounds[3] - cameraPosX >= -768000 && item.bounds[0] - cameraPosX <= 768000)) {
								// Offsets are whole units, moved into 8-bit fixed point to match
								// the positions.
								final int shiftX = item.offsets[0] << 8;
								final int spread = item.offsets[1] << 8;
								final int shiftZ = item.offsets[2] << 8;
								item.posY -= item.halfLength;
								final int farLeft = item.posX - item.halfWidth + shiftX;
								final int farRight = item.posX + item.halfWidth + shiftX;
								final int nearLeft = item.posX - item.halfWidth;
								final int nearRight = item.posX + item.halfWidth;
								final int farY = item.posY + item.halfLength;
								final int nearY = item.posY - item.halfLength;
								final int farZ = item.posZ + shiftZ;
								final int posZ = item.posZ;
								item.posY += item.halfLength;
								final boolean centerLine = (item.flags & 0x2) != 0x0;
								// A positive offsets[1] draws two copies shifted apart; a negative
								// one draws two segments that share the offset edges.
								if (spread == 0) {
									drawRoadSegment(g, farLeft, farRight, nearLeft, nearRight, farY, nearY, farZ, posZ, centerLine, (item.flags & 0x40) == 0x0);
								}
								else if (spread > 0) {
									drawRoadSegment(g, farLeft - spread, farRight - spread, nearLeft, nearRight, farY, nearY, farZ, posZ, centerLine, (item.flags & 0x40) == 0x0);
									drawRoadSegment(g, farLeft + spread, farRight + spread, nearLeft, nearRight, farY, nearY, farZ, posZ, centerLine, (item.flags & 0x40) == 0x0);
								}
								else {
									drawRoadSegment(g, farLeft - spread, farRight + spread, nearLeft, nearRight + spread * 2, farY, nearY, farZ, posZ, centerLine, (item.flags & 0x40) == 0x0);
									drawRoadSegment(g, farLeft - spread, farRight + spread, nearLeft - spread * 2, nearRight, farY, nearY, farZ, posZ, centerLine, (item.flags & 0x40) == 0x0);
								}
							}
							// This runs even when flag 0x4 suppressed the drawing above. The
							// player is moved 80 units (20480 / 256) left and back, then right and
							// back, with updateBounds() after each move, so posX ends where it started. On
							// levels whose altRoadSpriteIds entry is 15, each side is tried only if
							// canStandAt allows it.
							if (GameObject.isTouching(item) && GameObject.player.canMove(item)) {
								if (altRoadSpriteIds[currentLevel] != 15 || GameObject.canStandAt(GameObject.player.posX - 20480, GameObject.player.posY, item.bounds)) {
									GameObject.player.posX -= 20480;
									GameObject.player.updateBounds();
									GameObject.player.posX -= -20480;
									GameObject.player.updateBounds();
								}
								if (altRoadSpriteIds[currentLevel] != 15 || GameObject.canStandAt(GameObject.player.posX + 20480, GameObject.player.posY, item.bounds)) {
									GameObject.player.posX += 20480;
									GameObject.player.updateBounds();
									GameObject.player.posX -= 20480;
									GameObject.player.updateBounds();
								}
							}
						}
						else if ((item.flags & 0x2) != 0x0) {
							// textured quad drawn one row at a time
							if (item.bounds[4] - cameraPosY >= 256 && item.bounds[1] - cameraPosY <= drawDistance << 8 && (item.bounds[3] - cameraPosX >= -768000 && item.bounds[0] - cameraPosX <= 768000)) {
								item.posY -= item.halfLength;
								final int relLeft = item.posX - item.halfWidth - cameraPosX >> 8;
								final int relRight = item.posX + item.halfWidth - cameraPosX >> 8;
								final int farDepth = item.posY + item.halfLength - cameraPosY >> 8;
								int nearDepth = item.posY - item.halfLength - cameraPosY >> 8;
								final int relZ = -item.posZ + cameraPosZ >> 8;
								item.posY += item.halfLength;
								if (farDepth > 0) {
									if (nearDepth <= 0) {
										nearDepth = 1;
									}
									final int farLeftX = relLeft * focalLength / farDepth + centerX;
									final int farRightX = relRight * focalLength / farDepth + centerX;
									final int nearLeftX = relLeft * focalLength / nearDepth + centerX;
									final int nearRightX = relRight * focalLength / nearDepth + centerX;
									final int top = relZ * focalLength / farDepth + centerY;
									int bottom = relZ * focalLength / nearDepth + centerY;
									if (top != bottom && top <= Screen.HEIGHT) {
										// Per-row x slope of each edge in 8-bit fixed point,
										// divided by the absolute height; the row direction is
										// handled separately by the sign in rowStep.
										final int leftSlope = (nearLeftX - farLeftX << 8) / ((bottom - top < 0) ? (-(bottom - top)) : (bottom - top));
										final int rightSlope = (nearRightX - farRightX << 8) / ((bottom - top < 0) ? (-(bottom - top)) : (bottom - top));
										// Only bottom is clamped: to [letterboxHeight, Screen.HEIGHT -
										// letterboxHeight] when letterboxHeight is positive, otherwise to the
										// screen. The row loop then stops there.
										if (letterboxHeight > 0) {
											if (bottom < letterboxHeight) {
												bottom = letterboxHeight;
											}
											if (bottom > Screen.HEIGHT - letterboxHeight) {
												bottom = Screen.HEIGHT - letterboxHeight;
											}
										}
										else {
											if (bottom < 0) {
												bottom = 0;
											}
											if (bottom > Screen.HEIGHT) {
												bottom = Screen.HEIGHT;
											}
										}
										int leftEdge = farLeftX << 8;
										int rightEdge = farRightX << 8;
										int scanY = top;
										int rowStep = 1;
										if (bottom < top) {
											rowStep = -1;
										}
										// Rows are drawn only when the far edge projects to at
										// least one pixel of width.
										if (rightEdge - leftEdge >> 8 >= 1) {
											for (; scanY != bottom; scanY += rowStep) {
												if (rightEdge >> 8 > 0 && leftEdge >> 8 < Screen.WIDTH) {
													drawImageRegion(g, null, 0, 0, ((Image) null).getWidth(), 1, Sprite.TRANS_NONE, leftEdge >> 8, scanY, Graphics.TOP | Graphics.LEFT);
												}
												leftEdge += leftSlope;
												rightEdge += rightSlope;
											}
										}
									}
								}
							}
						}
						else {
							drawActor(item, 1);
						}
						g.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
						stopTimer(5);
						break;
					}
					case 1: {
						final int param = item.shapeSet;
						int variant;
						// Flag 0x10 selects draw variant 1; otherwise variant 0 is used.
						if ((item.flags & 0x10) != 0x0) {
							variant = 1;
						}
						else {
							variant = 0;
						}
						item.draw(g, param, variant);
						break;
					}
					case 8: {
						item.drawOutline(g);
						break;
					}
					case 7: {
						item.drawShadow(g);
						break;
					}
					case 9: {
						item.drawGlow(g);
						break;
					}
					case 10: {
						item.drawGrid(g);
						break;
					}
					case 11: {
						item.drawBase(g);
						break;
					}
					case 12: {
						item.drawEdge(g);
						break;
					}
					case 13: {
						item.drawType13();
						break;
					}
					case 151: {
						item.drawOrb(g);
						break;
					}
					case 116: {
						item.drawSign(g);
						break;
					}
					case 117: {
						item.drawFlag(g);
						break;
					}
					case 118: {
						item.drawCoin(g);
						break;
					}
					case 119: {
						item.drawStar(g);
						break;
					}
					case 122:
					case 123:
					case 125:
					case 126:
					case 129:
					case 110:
					case 106:
					case 107: {
						item.drawEnemy(g);
						break;
					}
					case 124: {
						item.drawCone(g);
						break;
					}
					case 127: {
						item.drawRope(g);
						break;
					}
					case 128: {
						item.drawChain(g);
						break;
					}
					case 14: {
						item.drawPanel(g);
						break;
					}
					case 111: {
						item.drawCrate(g);
						break;
					}
					case 108: {
						item.drawArrow(g);
						break;
					}
					case 161: {
						item.drawSpike(g);
						break;
					}
					case 112: {
						item.drawTile(g);
						break;
					}
					case 70: {
						GameObject.drawBackdrop(g);
						break;
					}
					case 113: {
						item.drawWave(g);
						break;
					}
					case 62: {
						item.restart();
						break;
					}
					case 61: {
						item.expire();
						break;
					}
					case 20:
					case 25: {
						item.drawPlayerShadow(g);
						break;
					}
					case 60: {
						item.drawSpark(g);
						break;
					}
					case 67: {
						item.drawTrail(g);
						break;
					}
					case 68: {
						item.drawFlash(g);
						break;
					}
					case 69: {
						item.drawSmoke(g);
						break;
					}
					case 24: {
						item.drawRing(g);
						break;
					}
					case 109: {
						item.drawType109();
						break;
					}
					case 105: {
						item.drawLabel(g);
						break;
					}
					case 104: {
						item.drawIcon(g);
						break;
					}
					case 152:
					case 154:
					case 160: {
						item.drawVeil(g);
						break;
					}
					case 102: {
						item.drawBar(g);
						break;
					}
					}
				}
			}
			// The player is drawn after the queue so it stays on top; this is skipped while paused
			// or when avatarVisible is 0.
			if (!cutsceneActive && GameObject.player.avatarVisible > 0) {
				avatar.drawAvatar(g);
			}
			// radial lines around a centre point
			if (showSpeedLines) {
				g.setColor(speedLineColor);
				for (int ray = 0; ray < speedLines.length; ++ray) {
					// cosineOf(64 - a) serves as the sine partner of cosineOf(a); the results are
					// 8-bit fixed point, so lines run from radius 120 out to 120 plus the cell's
					// length.
					final int sine = cosineOf(64 - speedLines[ray][0]);
					final int cosine = cosineOf(speedLines[ray][0]);
					drawLine(speedLineCenter[0] + (cosine * 120 >> 8), speedLineCenter[1] - (sine * 120 >> 8), speedLineCenter[0] + ((120 + speedLines[ray][1]) * cosine >> 8), speedLineCenter[1] - ((120 + speedLines[ray][1]) * sine >> 8));
				}
			}
			if (showDots) {
				g.setColor(16756539);
				for (int drop = 0; drop < drops.length; ++drop) {
					fillRectangle(g, drops[drop][0], drops[drop][1], 2, 2);
				}
			}
			if (qteRunning) {
				switch (qteType) {
				case 7: {
					GameObject.sprites[15].drawFrame(0, dotPhase % 6, 256, 256, qteBarX + (qteBarLength << 1) / 4, qteBarY, 0, 0);
					sprites[66].drawFrame(g, 1, qteBarX, qteBarY + 10, 0, 0, 0);
					// The bar's clip width is the fraction qtePosition / qteBarLength of 120 pixels, for
					// example 30 / 120 giving 30. The clip stays on the Graphics until it is reset
					// below.
					g.setClip(qteBarX + 2, qteBarY + 12, (int)(qtePosition / (float)qteBarLength * 120.0f), 7);
					sprites[66].drawFrame(g, 0, qteBarX + 2, qteBarY + 12, 0, 0, 0);
					setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
					break;
				}
				case 5: {
					GameObject.sprites[15].drawFrame(0, dotPhase % 6, 256, 256, qteBarX + (qteBarLength << 1) / 4, qteBarY, 0, 0);
					sprites[66].drawFrame(g, 1, qteBarX, qteBarY + 10, 0, 0, 0);
					g.setClip(qteBarX + 2, qteBarY + 12, (int)(qtePosition / (float)qteBarLength * 120.0f), 7);
					sprites[66].drawFrame(g, 0, qteBarX + 2, qteBarY + 12, 0, 0, 0);
					setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
					break;
				}
				case 8: {
					GameObject.sprites[15].drawFrame(0, dotPhase % 6, 256, 256, qteBarX + (qteBarLength << 1) / 4, qteBarY, 0, 0);
					sprites[66].drawFrame(g, 1, qteBarX, qteBarY + 10, 0, 0, 0);
					g.setClip(qteBarX + 2, qteBarY + 12, (int)(qtePosition / (float)qteBarLength * 120.0f), 7);
					sprites[66].drawFrame(g, 0, qteBarX + 2, qteBarY + 12, 0, 0, 0);
					setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
					break;
				}
				case 1: {
					final int frameCount = GameObject.sprites[15].getFrameCount(qteMarkerAnim);
					// The frame index wraps by that animation's own frame count rather than a
					// fixed 6.
					GameObject.sprites[15].drawFrame(qteMarkerAnim, dotPhase % frameCount, 256, 256, qteBarX + (qteBarLength << 1) / 4, qteBarY, 0, 0);
					break;
				}
				}
			}
			paintHud(g);
			if (fadeAmount > 0) {
				g.setColor(0);
				if (fadeFromTop) {
					// Each bar is (fadeAmount + 1) * H / fadeMax / 2 tall, growing with
					// fadeAmount; with H = 220, fadeMax = 10 and fadeAmount = 4, each bar is 55
					// pixels.
					g.fillRect(0, 0, Screen.WIDTH, (fadeAmount + 1) * Screen.HEIGHT / fadeMax / 2);
					g.fillRect(0, Screen.HEIGHT - (fadeAmount + 1) * Screen.HEIGHT / fadeMax / 2, Screen.WIDTH, Screen.HEIGHT);
				}
				else {
					// Here the bars shrink as fadeAmount grows; the same numbers give a 96-pixel
					// top bar, and a bottom bar starting at row 224.
					g.fillRect(0, 0, Screen.WIDTH, (Screen.HEIGHT - fadeAmount * Screen.HEIGHT / fadeMax) / 2);
					g.fillRect(0, Screen.HEIGHT / 2 + fadeAmount * Screen.HEIGHT / fadeMax / 2, Screen.WIDTH, Screen.HEIGHT);
				}
			}
		}
		// The skip screen covers everything, whether or not the scene was drawn; anchor 17 is
		// HCENTER | TOP.
		if (restartRequested) {
			screenGraphics.setColor(0);
			fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
			fonts[2].drawString(screenGraphics, String.valueOf(getStringAt(40)) + ".", ((Displayable)this).getWidth() >> 1, Anchors.statusTextY, 17, true);
		}
	}

    /**
     * Advances the game by one frame. The mode is picked from runEnded, then restartRequested, then levelCleared,
     * then normal play.
     */
    private void updateFrame() {
        int index;
        int releasedKey;
        // Stops at 11 so the counter cannot grow without bound.
        if (elapsedTicks <= 10) {
            elapsedTicks++;
        }
        advanceCheatCode();
        if (runEnded) {
            // The key found here is reused by the key-18 check below, so a single release is only
            // consumed once.
            if ((releasedKey = findReleasedKey()) == 19) {
                clearKeys();
                if (isBonusLevel(currentLevel)) {
                    // Indexes with currentLevel - 6, so this path needs a currentLevel of at least
                    // 6 that stays inside bonusBestScores. The stored value only ever grows.
                    if (bonusRunScores[currentLevel - 6] > bonusBestScores[currentLevel - 6]) {
                        bonusBestScores[currentLevel - 6] = bonusRunScores[currentLevel - 6];
                    }
                    // Two bytes per entry, written at offset 2 * index. Four entries give an
                    // 8-byte record.
                    byte[] tempBuf = new byte[bonusBestScores.length << 1];
                    index = 0;
                    while (index < bonusBestScores.length) {
                        writeShort(tempBuf, index << 1, bonusBestScores[index]);
                        index++;
                    }
                    saveRecord("IM2S", tempBuf);
                    saveOptions();
                }
                restoreSavedFlags();
                playTone(7);
                loadingType = 2;
                targetState = 7;
                requestState(5);
                return;
            }
            if (releasedKey == 18 && !isBonusLevel(currentLevel)) {
                clearKeys();
                clearAllState();
                openFile("/3");
                levelData = readEntry(9);
                // The entry buffer is dropped straight after loadLevel so it does not stay
                // referenced while the level runs.
                loadLevel(currentLevel, checkpointSlot >= 0, levelData);
                levelData = null;
                releaseBuffer();
                restoreCheckpoint();
                // Copying newPos into oldPos makes both equal after the reload.
                GameObject.player.oldPos = GameObject.player.newPos;
                resetRenderState();
                GameObject.stateByte = -1;
                GameObject.cameraSeed = 0;
                runEnded = false;
                playMusicTrack(levelMusicTrack(), false);
            }
        } else if (restartRequested) {
            elapsedTicks = 0;
            clearAllState();
            clearCheckpoint();
            openFile("/3");
            levelData = readEntry(9);
            loadLevel(currentLevel, false, levelData);
            levelData = null;
            releaseBuffer();
            GameObject.player.oldPos = GameObject.player.newPos;
            resetRenderState();
            GameObject.stateByte = -1;
            GameObject.cameraSeed = 0;
            checkpointZ = 0;
            saveCheckpoint();
            restartRequested = false;
            justResumed = false;
        } else if (levelCleared) {
            // Input is ignored until more than 23 levelCleared frames have passed. levelClearTicks is not
            // reset in this method.
            levelClearTicks++;
            if (levelClearTicks > 23 && ((releasedKey = findReleasedKey()) == 18 || releasedKey == 11 || releasedKey == 5)) {
                playTone(7);
                clearKeys();
                clearCheckpoint();
                cutsceneFastForward = false;
                currentLevel++;
                // highestLevel only rises. Reaching 6 also sets finalStagePassed.
                if (highestLevel < currentLevel) {
                    highestLevel = (byte) currentLevel;
                    if (highestLevel == 6) {
                        finalStagePassed = true;
                    }
                }
                // A checkpointSlot of -1 makes the reload path pass false for checkpointSlot >= 0.
                checkpointSlot = -1;
                saveSettings();
                if (altLayout) {
                    advanceStage();
                } else {
                    loadingType = 2;
                    targetState = 17;
                    requestState(5);
                }
                levelCleared = false;
                clearKeys();
            }
        } else {
            // cutsceneFastForward only arms while cutsceneActive and letterboxHeight is at least 40. Together with the loop
            // end, it lets extra passes run in state 13.
            if (cutsceneActive && GameObject.skippable && letterboxHeight >= 40 && (isKeyHeld(19) || isKeyPressed(19))) {
                cutsceneFastForward = true;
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
                        GameObject.player.verticalSpeed = 0;
                        GameObject.cameraShift = 0;
                        GameObject.cameraLocked = false;
                        GameObject.player.sideSpeed = 0;
                        if (GameObject.useAltCamera) {
                            setBase(13312, -68864, 25600);
                        } else {
                            setBase(0, -59648, 37632);
                        }
                        GameObject.setControlMode(0);
                        centerY = targetCenterY = defaultCenterY;
                        targetFocalLength = 182;
                        focalLength = 182;
                        GameObject.player.state = 0;
                        GameObject.player.type = 20;
                        resetCamera();
                        avatar.setAnim(0);
                        GameObject.player.setFrame(0);
                        GameObject.sceneFlags = 0;
                        // Clamps the angle: anything at or above 1500 becomes 1497, so 1600 gives
                        // 1497 and 1499 is kept.
                        GameObject.runPhase = GameObject.runPhase < 1500 ? GameObject.runPhase : 1497;
                        GameObject.player.stepType20();
                        // The checkpoint position is written after stepType20, so it is the
                        // position that remains after this frame's step.
                        GameObject.player.posX = checkpointX;
                        GameObject.player.posY = checkpointY;
                        GameObject.player.posZ = checkpointZ;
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
                if (!debugFreeMove && debugInfo <= 0) {
                    int hasA = 0;
                    int hasB = 0;
                    int i = 0;
                    while (i < actorCount) {
                        GameObject actor = actors[i];
                        if (actor == GameObject.nearestTarget) {
                            hasA = 1;
                        }
                        if (actor == GameObject.secondTarget) {
                            hasB = 1;
                        }
                        // Type 121 actors are never updated here. Other actors update only if
                        // active and less than updateDistance screen units below the camera ((posY -
                        // cameraPosY) >> 8). Type 7 in state 29 updates regardless of distance.
                        if (actor == null || actor.type != 121) {
                            if (actor != null && actor.active && ((actor.posY - cameraPosY) >> 8 < updateDistance || (actor.type == 7 && actor.state == 29))) {
                                switch (actor.type) {
                                    case 7:
                                        actor.updateType7();
                                        break;
                                    case 8:
                                        actor.updateType8();
                                        break;
                                    case 9:
                                        actor.updateType9();
                                        break;
                                    case 10:
                                        actor.updateType10();
                                        break;
                                    case 12:
                                        actor.updateType12();
                                        break;
                                    case 13:
                                        actor.updateType13();
                                        break;
                                    case 102:
                                        actor.updateType102();
                                        break;
                                    case 104:
                                        actor.updateType104();
                                        break;
                                    case 105:
                                        actor.updateType105();
                                        break;
                                    case 106:
                                    case 107:
                                    case 110:
                                    case 122:
                                    case 123:
                                    case 125:
                                    case 126:
                                    case 129:
                                        actor.updateEnemy();
                                        break;
                                    case 108:
                                        actor.updateType108();
                                        break;
                                    case 109:
                                        actor.updateType109();
                                        break;
                                    case 111:
                                        actor.updateType111();
                                        break;
                                    case 112:
                                        actor.updateType112();
                                        break;
                                    case 113:
                                        actor.updateType113();
                                        break;
                                    case 116:
                                        actor.updateType116();
                                        break;
                                    case 117:
                                        actor.updateType117();
                                        break;
                                    case 118:
                                        actor.updateType118();
                                        break;
                                    case 119:
                                        actor.updateType119();
                                        break;
                                    case 124:
                                        actor.updateType124();
                                        break;
                                    case 127:
                                        actor.updateType127();
                                        break;
                                    case 128:
                                        actor.updateType128();
                                        break;
                                    case 151:
                                        actor.updateType151();
                                        break;
                                    case 152:
                                    case 154:
                                    case 160:
                                        actor.updateVeil();
                                        break;
                                    case 161:
                                        actor.updateType161();
                                        break;
                                }
                                // finishUpdate runs for every actor that passed the range check,
                                // including types that have no case above.
                                actor.finishUpdate();
                            } else if (actor != null && (actor.type == 129 || actor.type == 106 || actor.type == 110 || actor.type == 107 || actor.type == 122 || actor.type == 123 || actor.type == 125 || actor.type == 126 || actor.type == 124)) {
                                if (GameObject.nearestTarget == actor) {
                                    GameObject.nearestTarget = null;
                                }
                                if (GameObject.secondTarget == actor) {
                                    GameObject.secondTarget = null;
                                }
                            }
                        }
                        i++;
                    }
                    // A target that was not found anywhere in actors this frame is dropped as
                    // well.
                    if (hasA == 0 && GameObject.nearestTarget != null) {
                        GameObject.nearestTarget = null;
                    }
                    if (hasB == 0 && GameObject.secondTarget != null) {
                        GameObject.secondTarget = null;
                    }
                    int j = 0;
                    // Only pooled objects of types 60 to 62 and 67 to 69 are updated. Others in
                    // the pool are left untouched.
                    while (j < poolCount) {
                        if (pooledObjects[j] != null && pooledObjects[j].active) {
                            switch (pooledObjects[j].type) {
                                case 60:
                                    pooledObjects[j].updateType60();
                                    break;
                                case 61:
                                    pooledObjects[j].updateType61();
                                    break;
                                case 62:
                                    pooledObjects[j].updateType62();
                                    break;
                                case 67:
                                    pooledObjects[j].updateType67();
                                    break;
                                case 68:
                                    pooledObjects[j].updateType68();
                                    break;
                                case 69:
                                    pooledObjects[j].updateType69();
                                    break;
                            }
                        }
                        j++;
                    }
                    GameObject.updateTriggers();
                    GameObject.updateCameraLead();
                }
                // Key 19 is not in this list. The check on it above still works while cutsceneActive, but
                // every other listed key is dropped before the HUD and player read input.
                if (cutsceneActive) {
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
                updateTapCount((byte) 5);
                updateTapCount((byte) 11);
                // HUD minigames. Every path through cases 5, 7 and 8 ends in a break, so none
                // falls through into case 1.
                if (qteRunning) {
                    switch (qteType) {
                        case 5:
                        case 7:
                        case 8:
                            int firstKey;
                            int secondKey;
                            // Picks the two keys that count for mashing. Where both values are
                            // equal only one key counts, and any qteKeyPair outside 0 to 9 uses the
                            // same pair as 5.
                            switch (qteKeyPair) {
                                case 0:
                                    firstKey = 6;
                                    secondKey = 6;
                                    break;
                                case 1:
                                    firstKey = 7;
                                    secondKey = 7;
                                    break;
                                case 2:
                                    firstKey = 8;
                                    secondKey = 1;
                                    break;
                                case 3:
                                    firstKey = 9;
                                    secondKey = 9;
                                    break;
                                case 4:
                                    firstKey = 10;
                                    secondKey = 3;
                                    break;
                                case 5:
                                default:
                                    firstKey = 11;
                                    secondKey = 5;
                                    break;
                                case 6:
                                    firstKey = 12;
                                    secondKey = 4;
                                    break;
                                case 7:
                                    firstKey = 13;
                                    secondKey = 13;
                                    break;
                                case 8:
                                    firstKey = 14;
                                    secondKey = 2;
                                    break;
                                case 9:
                                    firstKey = 15;
                                    secondKey = 15;
                                    break;
                            }
                            if (isKeyPressed(firstKey) || isKeyPressed(secondKey)) {
                                // qtePositionFine is 8.8 fixed point. A qteFillStep of 384 adds 1.5 to
                                // qtePosition per frame while a key is held.
                                qtePositionFine += qteFillStep;
                            } else {
                                qtePositionFine -= qteDrainStep;
                            }
                            qtePosition = qtePositionFine >> 8;
                            if (7 == qteType) {
                                // In mode 7 the bar is capped at half of qteBarLength plus a
                                // heat-scaled share of the other half. With qteBarLength 100, qteHeatDivisor
                                // 10 and heatValue 4 the cap is 50 + 200/10 = 70. Success is only
                                // reachable once that share fills the other half, and qteHeatDivisor
                                // must not be zero.
                                int barCap = (qteBarLength / 2 + ((GameObject.heatValue * (qteBarLength / 2)) / qteHeatDivisor));
                                if (barCap > qteBarLength) {
                                    barCap = qteBarLength;
                                }
                                if (qtePosition > barCap) {
                                    qtePositionFine = (qtePosition = barCap) << 8;
                                }
                            }
                            if (qtePosition <= 0) {
                                qteSucceeded = false;
                                qteRunning = false;
                                qteType = -1;
                                qtePosition = 0;
                                break;
                            } else if (qtePosition >= qteBarLength) {
                                qteSucceeded = true;
                                qteRunning = false;
                                qteType = -1;
                                qtePosition = qteBarLength;
                                break;
                            } else {
                                // Mode 8 also fails when qteTimeLeft counts down to 0 before the bar
                                // reaches either end. A qteTimeLeft of 0 means no time limit.
                                if (qteType == 8 && qteTimeLeft > 0) {
                                    qteTimeLeft--;
                                    if (qteTimeLeft == 0) {
                                        qteSucceeded = false;
                                        qteRunning = false;
                                        qteType = -1;
                                        qtePosition = 0;
                                    }
                                }
                                break;
                            }
                        case 1:
                            // Timing mode: a press succeeds only if qtePosition is within
                            // qteWindowLow..qteWindowHigh inclusive, and it is judged against last frame's
                            // position. Reaching qteBarLength without a press fails.
                            if (isKeyPressed(8) || isKeyPressed(1)) {
                                if (qtePosition < qteWindowLow || qtePosition > qteWindowHigh) {
                                    qteSucceeded = false;
                                    qteRunning = false;
                                    qteType = -1;
                                    break;
                                }
                                qteSucceeded = true;
                                qteRunning = false;
                                qteType = -1;
                                break;
                            } else if (qtePosition >= qteBarLength) {
                                qtePosition = qteBarLength;
                                qteSucceeded = false;
                                qteRunning = false;
                                qteType = -1;
                                break;
                            } else {
                                qtePositionFine += qteFillStep;
                                qtePosition = qtePositionFine >> 8;
                                break;
                            }
                    }
                }
                switch (GameObject.player.type) {
                    case 20:
                        GameObject.player.stepType20();
                        break;
                    case 24:
                        GameObject.player.stepType24();
                        break;
                    case 25:
                        GameObject.player.stepType25();
                        break;
                }
                avatar.updateAvatar();
                // Sorting runs after every position update, so draw order matches this frame.
                sortSprites();
                int skipFollow = 0;
                if (debugCameraChanged) {
                    debugCameraChanged = false;
                }
                if (debugInfo == 1) {
                    if (isKeyHeld(8)) {
                        cameraBaseZ += 256;
                    }
                    if (isKeyHeld(14)) {
                        cameraBaseZ -= 256;
                    }
                    if (isKeyHeld(7)) {
                        cameraBaseX -= 256;
                    }
                    if (isKeyHeld(9)) {
                        cameraBaseX += 256;
                    }
                    if (isKeyHeld(10)) {
                        cameraBaseY -= 256;
                    }
                    if (isKeyHeld(12)) {
                        cameraBaseY += 256;
                    }
                    if (isKeyHeld(13)) {
                        focalLength--;
                    }
                    if (isKeyHeld(15)) {
                        focalLength++;
                    }
                    if (isKeyHeld(2)) {
                        defaultCenterY++;
                    }
                    if (isKeyHeld(1)) {
                        defaultCenterY--;
                    }
                    // Resets the camera at the default 182, then restores the edited focal and aim
                    // as lerp targets. zoomLerpLeft is always left at 1, so the edits apply in full
                    // next frame.
                    int savedFocal = focalLength;
                    zoomLerpLeft = 0;
                    focalLength = 182;
                    targetFocalLength = 182;
                    resetCamera();
                    int savedAim = defaultCenterY;
                    targetFocalLength = savedFocal;
                    targetCenterY = savedAim;
                    int zoomFrames = 0;
                    zoomLerpLeft = 0;
                    if (zoomFrames < 1) {
                        zoomLerpLeft = 1;
                    }
                    skipFollow = 0;
                } else if (debugInfo == 2) {
                    if (isKeyHeld(3)) {
                        rotation -= 256;
                    }
                    if (isKeyHeld(4)) {
                        rotation += 256;
                    }
                    int cx = ((GameObject.player.posX + cameraOffsetX + cameraBaseX) + clampScroll());
                    // easedRotation moves 256 per frame toward rotation. It lands exactly on rotation
                    // because rotation only changes in steps of 256.
                    if (easedRotation < rotation) {
                        easedRotation += 256;
                    }
                    if (easedRotation > rotation) {
                        easedRotation -= 256;
                    }
                    // The screen center shifts against rotation. With Screen.HALF_WIDTH 88 and easedRotation
                    // 512, the shift is 512 * 8 >> 8 = 16, so centerX is 72. focalLength must
                    // not be zero.
                    cx = (cx + (((easedRotation) * (Screen.HALF_WIDTH / 10) * cameraBaseY / focalLength) >> 8));
                    centerX = Screen.HALF_WIDTH - ((easedRotation) * (Screen.HALF_WIDTH / 10) >> 8);
                    cameraPosX = cx;
                    // skipFollow 1 skips the follow block, so this debug mode drives cameraPosX
                    // directly.
                    skipFollow = 1;
                }
                // With no layer to follow and no anchor, the whole camera update is skipped.
                cameraUpdate:
                if (skipFollow == 0) {
                    // The cooldown only counts while no position lerp is running. resetCamera
                    // fires once, on the frame it reaches 0.
                    if (cameraReturnDelay > 0 && lerpFrames == 0) {
                        cameraReturnDelay--;
                        if (cameraReturnDelay == 0) {
                            resetCamera();
                        }
                    }
                    int goalX = 0;
                    int goalY = 0;
                    int goalZ = 0;
                    if (cameraTarget != null) {
                        goalX = ((cameraTarget.posX + cameraOffsetX + cameraBaseX));
                        goalY = (cameraTarget.posY + cameraOffsetY + cameraBaseY);
                        goalZ = ((cameraTarget.posZ + cameraOffsetZ + cameraBaseZ));
                        // When following the main sprite, the target is offset by the sprite's aim
                        // values and leads by the current rotation, as in debug mode 2.
                        if (cameraTarget == GameObject.player) {
                            goalX = (goalX + clampScroll()) - GameObject.cameraLeadX;
                            goalZ += GameObject.cameraLeadZ;
                            if (easedRotation < rotation) {
                                easedRotation += 256;
                            }
                            if (easedRotation > rotation) {
                                easedRotation -= 256;
                            }
                            goalX = (goalX + ((((easedRotation) >> 8)) * (Screen.HALF_WIDTH / 10) * cameraBaseY / focalLength));
                            centerX = Screen.HALF_WIDTH - ((easedRotation) * (Screen.HALF_WIDTH / 10) >> 8);
                        }
                    } else {
                        if (anchorIndex < 0) {
                            break cameraUpdate;
                        }
                        goalX = ((levelObjectX[anchorIndex] + cameraOffsetX + cameraBaseX));
                        goalY = (levelObjectY[anchorIndex] + cameraOffsetY + cameraBaseY);
                        goalZ = ((levelObjectZ[anchorIndex] + cameraOffsetZ + cameraBaseZ));
                    }
                    switch(cameraMode) {
                        // Snap when no lerp is pending or a layer is being followed. Otherwise
                        // move 1/lerpFrames of the remaining gap, so the last frame, with
                        // lerpFrames 1, covers the rest exactly. A gap of 90 over 3 frames moves
                        // 30, then 60/2 = 30, then 30/1 = 30.
                        case 0:
                            if (lerpFrames <= 0 || cameraTarget != null) {
                                cameraPosX = goalX;
                                cameraPosY = goalY;
                                cameraPosZ = goalZ;
                                break;
                            } else {
                                cameraPosX += (goalX - cameraPosX) / lerpFrames;
                                cameraPosY += (goalY - cameraPosY) / lerpFrames;
                                cameraPosZ += (goalZ - cameraPosZ) / lerpFrames;
                                lerpFrames--;
                                break;
                            }
                        case 1:
                            if (lerpFrames <= 0) {
                                cameraPosX += cameraVelX;
                                cameraPosY += cameraVelY;
                                cameraPosZ += cameraVelZ;
                                int vx = cameraVelX - (goalX - lastTargetX);
                                int vy = cameraVelY - (goalY - lastTargetY);
                                int vz = cameraVelZ - (goalZ - lastTargetZ);
                                // Mode 1 is a spring. cameraVelX, cameraVelY and cameraVelZ act as camera
                                // velocities, and vx is the camera's velocity relative to the
                                // target. If the spot 4 frames ahead (vx << 2) is still on the
                                // same side of the target, speed up by a quarter of the gap ((d <<
                                // 6) >> 8 == d / 4). Otherwise brake by a quarter of vx. For
                                // example, a gap of 400 with vx 0 adds 100 to cameraVelX. A zero
                                // difference counts as positive.
                                int accelX = (((goalX - (cameraPosX + (vx << 2))) < 0 ? -1 : 1) == ((goalX - cameraPosX) < 0 ? -1 : 1) ? ((((goalX - cameraPosX) << 6)) >> 8) : (-(((vx << 6)) >> 8)));
                                int accelY = (((goalY - (cameraPosY + (vy << 2))) < 0 ? -1 : 1) == ((goalY - cameraPosY) < 0 ? -1 : 1) ? ((((goalY - cameraPosY) << 6)) >> 8) : (-(((vy << 6)) >> 8)));
                                // The << 6 overflows int once a gap or relative velocity reaches
                                // 2^25 in magnitude, so camera and target must stay closer than
                                // that.
                                int accelZ = (((goalZ - (cameraPosZ + (vz << 2))) < 0 ? -1 : 1) == ((goalZ - cameraPosZ) < 0 ? -1 : 1) ? ((((goalZ - cameraPosZ) << 6)) >> 8) : (-(((vz << 6)) >> 8)));
                                cameraVelX += accelX;
                                cameraVelY += accelY;
                                cameraVelZ += accelZ;
                                break;
                            } else {
                                cameraPosX += (goalX - cameraPosX) / lerpFrames;
                                cameraPosY += (goalY - cameraPosY) / lerpFrames;
                                cameraPosZ += (goalZ - cameraPosZ) / lerpFrames;
                                lerpFrames--;
                                break;
                            }
                        case 2:
                            // Mode 2: X keeps drifting by the stored velocity while Y and Z snap
                            // to the target.
                            cameraPosX += cameraVelX;
                            cameraPosY = goalY;
                            cameraPosZ = goalZ;
                            break;
                        default:
                            break;
                    }
                    if (GameObject.player != null) {
                        // Bit 22 of GameObject.sceneFlags cancels the shake amplitude and shortens any
                        // long shake to at most 10 frames.
                        if ((GameObject.sceneFlags & 4194304) != 0) {
                            shakeAmount = 0;
                            if (shakeFramesLeft > 10) {
                                shakeFramesLeft = 10;
                            }
                        }
                    }
                    // Screen shake: undo last frame's offset first, then pick a new random one.
                    if (shakeFramesLeft >= 0) {
                        cameraPosX -= jitterX;
                        cameraPosZ -= jitterZ;
                        // shakeFramesLeft counts remaining shake frames. At 0 the old offset has already
                        // been removed, so the camera ends unshaken. It then drops to -1, which
                        // stops this block.
                        if (shakeFramesLeft > 0) {
                            jitterX = randomRange(-shakeAmount, shakeAmount);
                            jitterZ = randomRange(-shakeAmount, shakeAmount);
                            cameraPosX += jitterX;
                            cameraPosZ += jitterZ;
                        } else {
                            jitterX = 0;
                            jitterY = 0;
                            jitterZ = 0;
                        }
                        shakeFramesLeft--;
                    }
                    // Zoom uses the same remaining-gap lerp as position, so zoomLerpLeft 1 jumps
                    // straight to targetFocalLength and targetCenterY.
                    if (zoomLerpLeft > 0) {
                        focalLength += (targetFocalLength - focalLength) / zoomLerpLeft;
                        centerY += (targetCenterY - centerY) / zoomLerpLeft;
                        zoomLerpLeft--;
                    }
                    // scaleFactor is 8.8 fixed point. focalLength 182 gives 256 (1.0), 1274 gives
                    // 512, and values below 182 give less than 256.
                    scaleFactor = ((256 + ((((focalLength - 182) << 8 ) / 1092))));
                    // The target position is kept for mode 1's velocity estimate next frame. It
                    // only changes on frames where this block runs.
                    lastTargetX = goalX;
                    lastTargetY = goalY;
                    lastTargetZ = goalZ;
                }
                updateHoldCount((byte) 1);
                updateHoldCount((byte) 8);
                updateHoldCount((byte) 3);
                updateHoldCount((byte) 10);
                updateHoldCount((byte) 4);
                updateHoldCount((byte) 12);
                if (tickerTime > 0) {
                    tickerTime--;
                    // Unpausing happens only on the frame tickerTime reaches 0, and only if
                    // bonusValue is negative at that moment.
                    if (cutsceneActive && tickerTime == 0 && GameObject.bonusValue < 0) {
                        cutsceneActive = false;
                        cutsceneFastForward = false;
                    }
                }
                // Recomputed every pass. While it holds, every speed line gets a new random x up to
                // angleSteps and y up to 80.
                showSpeedLines = (GameObject.player != null && ((GameObject.player.type == 24 && GameObject.player.forwardSpeed >= 7680) || (GameObject.player.type == 20 && GameObject.player.state == 80)));
                if (showSpeedLines) {
                    index = 0;
                    while (index < speedLines.length) {
                        speedLines[index][0] = randomRange(0, angleSteps);
                        speedLines[index][1] = randomRange(0, 80);
                        index++;
                    }
                }
                showDots = ((currentLevel == 2 || currentLevel == 3) && GameObject.player != null && GameObject.player.type == 20 && GameObject.player.subType != 12 && GameObject.player.state != 80 && GameObject.player.state != 79);
                if (showDots) {
                    index = 0;
                    while (index < drops.length) {
                        // drops row layout: [0],[1] current x,y; [4],[5] spawn x,y, where 0,0
                        // marks a free slot; [3] moves toward dropEndY; [6] amplitude; [7] travel
                        // length; [8] frames to travel it; [9] frames elapsed. A drop that spawns
                        // at exactly 0,0 is treated as free and respawned.
                        if (drops[index][4] == 0 && drops[index][5] == 0) {
                            drops[index][0] = (drops[index][4] = randomRange(0, Screen.WIDTH));
                            drops[index][1] = (drops[index][5] = randomRange(0, Screen.HEIGHT));
                            drops[index][2] = randomRange(35, 40);
                            drops[index][3] = dropStartY;
                            // The amplitude never exceeds dropMaxLen or the room left below the
                            // spawn point.
                            drops[index][6] = randomRange(0, Screen.HEIGHT - drops[index][5] > dropMaxLen ? dropMaxLen : Screen.HEIGHT - drops[index][5]);
                            // The travel length is at least the distance from the spawn point to
                            // the right edge. The drop advances 6 per frame, so it always leaves
                            // the screen.
                            drops[index][7] = randomRange(Screen.WIDTH - drops[index][4], Screen.WIDTH);
                            // Frames to cross [7] at 6 per frame: 120 gives 20. The floor of 1
                            // keeps the division at 810 from being by zero.
                            drops[index][8] = drops[index][7] / 6;
                            if (drops[index][8] <= 0) {
                                drops[index][8] = 1;
                            }
                            drops[index][9] = 0;
                        }
                        if (drops[index][4] != 0 || drops[index][5] != 0) {
                            if ((drops[index][0] >= 0 && drops[index][0] <= Screen.WIDTH && drops[index][1] >= 0 && drops[index][1] <= Screen.HEIGHT)) {
                                drops[index][0] += 6;
                                drops[index][9]++;
                                // The argument falls from 64 at [9] = 0 to 0 at [9] = [8]. The
                                // result is used as an 8.8 factor on the amplitude.
                                int sway = cosineOf(64 - ((64 * drops[index][9]) / drops[index][8]));
                                drops[index][1] = drops[index][5] + ((sway * drops[index][6]) >> 8);
                                if (drops[index][3] < dropEndY) {
                                    drops[index][3] += dropSpeed;
                                } else if (drops[index][3] > dropEndY) {
                                    drops[index][3] = dropEndY;
                                }
                            } else {
                                // Zeroing [0], [1], [4] and
                                // [5] frees the slot for respawn next frame.
                                drops[index][5] = 0;
                                drops[index][1] = 0;
                                drops[index][4] = 0;
                                drops[index][0] = 0;
                            }
                        }
                        index++;
                    }
                }
                // Only one case loops. When cutsceneActive and cutsceneFastForward are both set in state 13, the whole
                // simulation pass runs again in the same call. A break (runEnded became true) and a
                // return both end the method.
                if (runEnded) {
                    break;
                } else if (cutsceneActive && cutsceneFastForward && currentState == 13) {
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
            loadingType = 2;
            targetState = 14;
        } else if (highestLevel > 5 || currentLevel == 4 || currentLevel == 5) {
            loadingType = 2;
            targetState = 20;
        } else if (currentLevel == 0 || currentLevel == 1 || currentLevel == 2) {
            if (currentState == 13) {
                releaseSprites();
            }
            targetState = 13;
            loadingType = 1;
            altLayout = false;
        } else if (currentLevel == 3) {
            if (currentState == 13) {
                releaseSprites();
            }
            targetState = 13;
            loadingType = 1;
            altLayout = true;
        }
        // Issued on every path, including a currentLevel that matches no branch above.
        requestState(5);
    }

    // Drops the cached sprites, keeping the ones that are shared between levels.
    private static void releaseSprites() {
        clearAllState();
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
        releaseBuffer();
    }

    /**
     * Reads the level resource and builds the static shape, object, group and route tables,
     * replacing those of any earlier level. Every multi-byte value in both inputs is
     * little-endian. Nothing checks lengths, so a short or inconsistent record throws
     * ArrayIndexOutOfBoundsException partway through. The restoring flag only decides which
     * objects are spawned.
     */
    private static void loadLevel(int level, boolean restoring, byte[] shapeData) {
        byte[] levelData = readEntry(level);
        int pos = 0;
        int shapeSetCount;
        shapeCounts = new short[shapeSetCount = shapeData[0] & 0xff | (shapeData[1] & 0xff) << 8];
        shapeSets = new short[shapeSetCount][][];
        // These increments account for the two count bytes, which are read by absolute index just
        // below, so the first set index comes from byte 2.
        pos++;
        int usedLow = levelData[0] & 0xff;
        pos++;
        short usedCount = (short) (usedLow + ((levelData[1] & 0xff) << 8));
        for (int used = 0; used < usedCount; used++) {
            short setIndex = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            byte[] data = shapeData;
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
            short shapeCount = shapeCounts[setIndex] = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
            shapeSets[setIndex] = new short[shapeCount][];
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
                            shapeSets[setIndex][shape] = triangle;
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
                                    short maxX = triangle[3] > (triangle[6] > triangle[9] ? triangle[6] : triangle[9]) ? triangle[3]
                                            : triangle[6] > triangle[9] ? triangle[6] : triangle[9];
                                    short minX = triangle[3] < (triangle[6] < triangle[9] ? triangle[6] : triangle[9]) ? triangle[3]
                                            : triangle[6] < triangle[9] ? triangle[6] : triangle[9];
                                    short maxY = triangle[4] > (triangle[7] > triangle[10] ? triangle[7] : triangle[10]) ? triangle[4]
                                            : triangle[7] > triangle[10] ? triangle[7] : triangle[10];
                                    short minY = triangle[4] < (triangle[7] < triangle[10] ? triangle[7] : triangle[10]) ? triangle[4]
                                            : triangle[7] < triangle[10] ? triangle[7] : triangle[10];
                                    short maxZ = triangle[5] > (triangle[8] > triangle[11] ? triangle[8] : triangle[11]) ? triangle[5]
                                            : triangle[8] > triangle[11] ? triangle[8] : triangle[11];
                                    short minZ = triangle[5] < (triangle[8] < triangle[11] ? triangle[8] : triangle[11]) ? triangle[5]
                                            : triangle[8] < triangle[11] ? triangle[8] : triangle[11];
                                    // All z are equal here, so maxZ equals minZ. The vertices
                                    // become (minX, maxY), (maxX, maxY) and (maxX, minY) at that
                                    // z.
                                    triangle[3] = minX;
                                    triangle[4] = maxY;
                                    triangle[5] = maxZ;
                                    triangle[6] = maxX;
                                    triangle[7] = maxY;
                                    triangle[8] = maxZ;
                                    triangle[9] = maxX;
                                    triangle[10] = minY;
                                    triangle[11] = maxZ;
                                    // 0x400: bounds within 9 units of the previous shape's
                                    if ((previous[0] - maxX < 0 ? -(previous[0] - maxX) : previous[0] - maxX) <= 9
                                            && (previous[1] - minX < 0 ? -(previous[1] - minX) : previous[1] - minX) <= 9
                                            && (previous[2] - maxY < 0 ? -(previous[2] - maxY) : previous[2] - maxY) <= 9
                                            && (previous[3] - minY < 0 ? -(previous[3] - minY) : previous[3] - minY) <= 9
                                            && (previous[4] - maxZ < 0 ? -(previous[4] - maxZ) : previous[4] - maxZ) <= 9
                                            && (previous[5] - minZ < 0 ? -(previous[5] - minZ) : previous[5] - minZ) <= 9) {
                                        triangle[12] |= 0x400;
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
                                    break;
                                }
                                if (triangle[3] == triangle[6] && triangle[6] == triangle[9] && triangle[5] != triangle[8]
                                        && triangle[8] != triangle[11] && triangle[11] != triangle[5]) {
                                    triangle[12] &= ~1;
                                    triangle[12] |= 4;
                                    break;
                                }
                                short[] previous = lastBounds;
                                short maxX = triangle[3] > (triangle[6] > triangle[9] ? triangle[6] : triangle[9]) ? triangle[3]
                                        : triangle[6] > triangle[9] ? triangle[6] : triangle[9];
                                short minX = triangle[3] < (triangle[6] < triangle[9] ? triangle[6] : triangle[9]) ? triangle[3]
                                        : triangle[6] < triangle[9] ? triangle[6] : triangle[9];
                                short maxY = triangle[4] > (triangle[7] > triangle[10] ? triangle[7] : triangle[10]) ? triangle[4]
                                        : triangle[7] > triangle[10] ? triangle[7] : triangle[10];
                                short minY = triangle[4] < (triangle[7] < triangle[10] ? triangle[7] : triangle[10]) ? triangle[4]
                                        : triangle[7] < triangle[10] ? triangle[7] : triangle[10];
                                short maxZ = triangle[5] > (triangle[8] > triangle[11] ? triangle[8] : triangle[11]) ? triangle[5]
                                        : triangle[8] > triangle[11] ? triangle[8] : triangle[11];
                                short minZ = triangle[5] < (triangle[8] < triangle[11] ? triangle[8] : triangle[11]) ? triangle[5]
                                        : triangle[8] < triangle[11] ? triangle[8] : triangle[11];
                                // The layout starting at minX is used when some original vertex
                                // lies at (minX, maxY). Otherwise the mirrored layout starting at
                                // maxX is used.
                                if (triangle[3] == minX && triangle[4] == maxY || triangle[6] == minX && triangle[7] == maxY
                                        || triangle[9] == minX && triangle[10] == maxY) {
                                    triangle[3] = minX;
                                    triangle[4] = maxY;
                                    triangle[5] = maxZ;
                                    triangle[6] = maxX;
                                    triangle[7] = minY;
                                    triangle[8] = maxZ;
                                    triangle[9] = maxX;
                                    triangle[10] = minY;
                                    triangle[11] = minZ;
                                } else {
                                    triangle[3] = maxX;
                                    triangle[4] = maxY;
                                    triangle[5] = maxZ;
                                    triangle[6] = minX;
                                    triangle[7] = minY;
                                    triangle[8] = maxZ;
                                    triangle[9] = minX;
                                    triangle[10] = minY;
                                    triangle[11] = minZ;
                                }
                                if ((previous[0] - maxX < 0 ? -(previous[0] - maxX) : previous[0] - maxX) <= 9
                                        && (previous[1] - minX < 0 ? -(previous[1] - minX) : previous[1] - minX) <= 9
                                        && (previous[2] - maxY < 0 ? -(previous[2] - maxY) : previous[2] - maxY) <= 9
                                        && (previous[3] - minY < 0 ? -(previous[3] - minY) : previous[3] - minY) <= 9
                                        && (previous[4] - maxZ < 0 ? -(previous[4] - maxZ) : previous[4] - maxZ) <= 9
                                        && (previous[5] - minZ < 0 ? -(previous[5] - minZ) : previous[5] - minZ) <= 9) {
                                    triangle[12] |= 0x400;
                                }
                                // The same overwrite-always rule applies here, using the history
                                // kept for non-flat triangles.
                                previous[0] = maxX;
                                previous[1] = minX;
                                previous[2] = maxY;
                                previous[3] = minY;
                                previous[4] = maxZ;
                                previous[5] = minZ;
                            }
                            break;
                        }
                    case 1:
                        {
                            // A quad takes 12 bytes after its header and is stored as read. Here
                            // [1] holds a full 16-bit value, unlike quads converted from
                            // triangles.
                            short[] quad = new short[8];
                            shapeSets[setIndex][shape] = quad;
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
                if ((entry = shapeSets[setIndex][k])[0] == 0) {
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
                        shapeSets[setIndex][k] = quad;
                    }
                }
            }
        }
        // Three 16-bit counts for objects, groups and routes follow the used-set list directly.
        short objectCount = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
        short groupCount = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
        short routeCount = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
        levelObjectCount = objectCount;
        // Each array is assigned both here and to a GameObject field, so both sides hold the same
        // object.
        GameObject.objectTypes = levelObjectTypes = new short[objectCount];
        GameObject.objectVariants = levelObjectVariants = new byte[levelObjectCount];
        GameObject.objectLinks = levelObjectLinks = new short[levelObjectCount];
        GameObject.objectX = levelObjectX = new int[levelObjectCount];
        GameObject.objectY = levelObjectY = new int[levelObjectCount];
        GameObject.objectZ = levelObjectZ = new int[levelObjectCount];
        GameObject.objectFlags = levelObjectFlags = new short[levelObjectCount];
        GameObject.objectParamA = levelObjectParamA = new short[levelObjectCount];
        GameObject.objectParamB = levelObjectParamB = new short[levelObjectCount];
        GameObject.objectParams = levelObjectParams = new short[levelObjectCount][];
        GameObject.objectRefs = levelObjectRefs = new short[levelObjectCount][];
        // The queue and camera position are reset on every load.
        spriteQueue = new GameObject[1600];
        spriteQueueSize = 0;
        for (int obj = 0; obj < objectCount; obj++) {
            levelObjectTypes[obj] = (short) (levelData[pos++] & 0xff);
            levelObjectVariants[obj] = levelData[pos++];
            levelObjectLinks[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            // Coordinates are sign-extended from 16 bits and then scaled by 256. Bytes 05 00 give
            // 1280, and FF FF give -256.
            levelObjectX[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8)) << 8;
            levelObjectY[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8)) << 8;
            levelObjectZ[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8)) << 8;
            levelObjectFlags[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            levelObjectParamA[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            levelObjectParamB[obj] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            int paramCount = levelData[pos++] & 0xff;
            // Type 4 gets three extra slots beyond the stored parameters, and these start at 0.
            if (levelObjectTypes[obj] == 4) {
                levelObjectParams[obj] = new short[paramCount + 3];
            } else {
                levelObjectParams[obj] = new short[paramCount];
            }
            for (int k = 0; k < paramCount; k++) {
                levelObjectParams[obj][k] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            }
            int refCount = levelData[pos++] & 0xff;
            levelObjectRefs[obj] = new short[refCount];
            for (int k = 0; k < refCount; k++) {
                levelObjectRefs[obj][k] = (short) ((levelData[pos++] & 0xff) + ((levelData[pos++] & 0xff) << 8));
            }
            switch (levelObjectTypes[obj]) {
                case 0:
                    {
                        GameObject actor = new GameObject(-1, levelObjectTypes[obj], obj, 0);
                        // No bound is checked here, so the number of type-0 objects per level is
                        // limited by the capacity of roadPieces.
                        roadPieces[roadPieceCount++] = actor;
                        addSprite(actor);
                        break;
                    }
                case 1:
                case 7:
                case 9:
                case 11:
                case 14:
                    {
                        addSlot(new GameObject(-1, levelObjectTypes[obj], obj, 0));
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
                        // The actor type comes from the first parameter, so type-3 records need at
                        // least one parameter.
                        GameObject actor = new GameObject(-1, levelObjectParams[obj][0], obj, 0);
                        addSlot(actor);
                        GameObject.player = actor;
                    }
                    break;
                case 4:
                    // A type-4 object spawns only with flag bit 4 set. When restoring, it also
                    // must not be reported removed for its first parameter.
                    if ((levelObjectFlags[obj] & 4) != 0 && (!restoring || restoring && !GameObject.isRestoredKind(levelObjectParams[obj][0]))) {
                        addSlot(new GameObject(-1, levelObjectParams[obj][0], obj, 0));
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
                        addSlot(new GameObject(-1, levelObjectTypes[obj], obj, 0));
                    }
                    break;
                case 10:
                    // Types 10 and 104 spawn only when their link is not -1.
                    if (levelObjectLinks[obj] != -1) {
                        addSlot(new GameObject(-1, levelObjectTypes[obj], obj, 0));
                    }
                    break;
                case 104:
                    if (levelObjectLinks[obj] != -1) {
                        addSlot(new GameObject(-1, levelObjectTypes[obj], obj, 0));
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
            firstStepCounts[route] = firstSteps;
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

	private static int addSprite(GameObject obj) {
		// spriteQueueSize is the count of queued sprites. There is no capacity check, so spriteQueue must
		// be longer than the number of live sprites.
		spriteQueue[spriteQueueSize++] = obj;
		sortSprites();
		return spriteQueueSize - 1;
	}

	private static void removeSprite(GameObject obj) {
		for (int i = 0; i < spriteQueueSize; i++) {
			if (spriteQueue[i] == obj) {
				System.arraycopy(spriteQueue, i + 1, spriteQueue, i, spriteQueueSize - i - 1);
				spriteQueue[--spriteQueueSize] = null;
				return;
			}
		}
	}

	static int addSlot(GameObject obj) {
		int i = 0;
		// The first hole is reused before the list grows. actors gets no bounds check here.
		while (i < actorCount && actors[i] != null)
			i++;
		actors[i] = obj;
		if (i == actorCount)
			actorCount++;
		addSprite(obj);
		return i;
	}

	static void removeSlot(GameObject obj) {
		if (obj.recordIndex >= 0)
			levelObjectFlags[obj.recordIndex] &= ~4;
		GameObject.release(obj.handle);
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == obj) {
				actors[i] = null;
				break;
			}
		}
		// Trailing holes are trimmed so actorCount stays one past the last used slot. Holes in the
		// middle stay null, so readers must skip them.
		while (actorCount > 0 && actors[actorCount - 1] == null) {
			actorCount--;
		}
		removeSprite(obj);
	}

	static boolean addPooled(GameObject obj) {
		int i = 0;
		while (i < poolCount && pooledObjects[i] != null)
			i++;
		// The cap of 150 limits only growth, so a hole can always be refilled. When refused, the
		// object is not queued for drawing.
		if (i == poolCount && poolCount >= 150)
			return false;
		pooledObjects[i] = obj;
		if (i == poolCount)
			poolCount++;
		addSprite(obj);
		return true;
	}

	static void removePooled(GameObject obj) {
		for (int i = 0; i < poolCount; i++) {
			if (pooledObjects[i] == obj) {
				pooledObjects[i] = null;
				break;
			}
		}
		while (poolCount > 0 && pooledObjects[poolCount - 1] == null)
			poolCount--;
		removeSprite(obj);
	}

	// Cocktail sort by depth; equal depths are ordered by horizontal distance to the player.
	private static void sortSprites() {
		boolean swapped;
		do {
			swapped = false;
			// Keeps the queue ascending by y. On equal y, the entry nearer the player in x goes
			// first. Equal keys never swap, so their order holds. Every entry below spriteQueueSize must
			// be non-null.
			for (int i = spriteQueueSize - 2; i >= 0; i--) {
				boolean shouldSwap = false;
				if (spriteQueue[i].posY > spriteQueue[i + 1].posY)
					shouldSwap = true;
				else if (spriteQueue[i].posY == spriteQueue[i + 1].posY && GameObject.player != null) {
					int d1 = spriteQueue[i].posX - GameObject.player.posX;
					int d2 = spriteQueue[i + 1].posX - GameObject.player.posX;
					if ((d1 < 0 ? -d1 : d1) > (d2 < 0 ? -d2 : d2))
						shouldSwap = true;
				}

				if (shouldSwap) {
					GameObject tmp = spriteQueue[i];
					spriteQueue[i] = spriteQueue[i + 1];
					spriteQueue[i + 1] = tmp;
					swapped = true;
				}
			}
			if (!swapped)
				break;

			swapped = false;
			for (int i = 0; i < spriteQueueSize - 1; i++) {
				boolean shouldSwap = false;
				if (spriteQueue[i].posY > spriteQueue[i + 1].posY)
					shouldSwap = true;
				else if (spriteQueue[i].posY == spriteQueue[i + 1].posY && GameObject.player != null) {
					int d1 = spriteQueue[i].posX - GameObject.player.posX;
					int d2 = spriteQueue[i + 1].posX - GameObject.player.posX;
					if ((d1 < 0 ? -d1 : d1) > (d2 < 0 ? -d2 : d2))
						shouldSwap = true;
				}

				if (shouldSwap) {
					GameObject tmp = spriteQueue[i];
					spriteQueue[i] = spriteQueue[i + 1];
					spriteQueue[i + 1] = tmp;
					swapped = true;
				}
			}
		} while (swapped);
	}

	private static int getBackgroundColor(boolean levelColor) {
		if (levelColor) {
			// Only level 2 gets a separate colour; every other case returns the default.
			int color = 11061712;
			switch (currentLevel) {
			case 2:
				color = -10040065;
				break;
			default:
				break;
			}
			return color;
		}
		return 11061712;
	}

	static void setTarget(GameObject target, int speed) {
		cameraTarget = target;
		anchorIndex = -1;
		lerpFrames = speed;
		cameraOffsetZ = 0;
		cameraOffsetY = 0;
		cameraOffsetX = 0;
	}

	static void setTargetOffset(GameObject target, int speed, int offX, int offY, int offZ) {
		cameraTarget = target;
		anchorIndex = -1;
		lerpFrames = speed;
		cameraOffsetX = offX;
		GameCanvas.cameraOffsetY = offY;
		GameCanvas.cameraOffsetZ = offZ;
	}

	static void setFixedTarget(int anchor, int time, int offX, int offY, int offZ) {
		anchorIndex = anchor;
		cameraTarget = null;
		lerpFrames = time;
		cameraOffsetX = offX;
		cameraOffsetY = offY;
		GameCanvas.cameraOffsetZ = offZ;
	}

	static void setFixedTargetWithSpeed(int anchor, int lerp, int speed, int offX, int offY, int offZ) {
		anchorIndex = anchor;
		cameraTarget = null;
		lerpFrames = lerp;
		cameraReturnDelay = speed;
		cameraOffsetX = offX;
		cameraOffsetY = offY;
		GameCanvas.cameraOffsetZ = offZ;
	}

	static void resetCamera() {
		cameraTarget = GameObject.player;
		anchorIndex = -1;
		cameraOffsetZ = 0;
		cameraOffsetY = 0;
		cameraOffsetX = 0;
		lerpFrames = 0;
		cameraReturnDelay = 0;
		centerX = Screen.HALF_WIDTH;
		rotation = 0;
		easedRotation = 0;
		cameraVelZ = 0;
		cameraVelY = 0;
		cameraVelX = 0;
		// Snaps straight to the target, so no interpolation runs from the old position.
		// GameObject.player must be non-null.
		lastTargetX = cameraPosX = cameraTarget.posX + cameraBaseX;
		lastTargetY = cameraPosY = cameraTarget.posY + cameraBaseY;
		lastTargetZ = cameraPosZ = cameraTarget.posZ + cameraBaseZ;
		cameraSideScroll = 0;
	}

	static void startShake(int duration, int amplitude) {
		// shakeAmount holds the amplitude in 8.8 form. A new request wins only if it is larger than
		// the current one, or if shakeFramesLeft is not positive. For example, with 0x500 set, an amplitude
		// of 3 is ignored.
		if ((shakeAmount >> 8) < amplitude || shakeFramesLeft <= 0) {
			shakeFramesLeft = duration;
			shakeAmount = amplitude << 8;
		}
	}

	static void setTilt(int a) {
		cameraVelX = a;
		setMode(2);
	}

	static void setMode(int value) {
		switch (value) {
		case 0:
			resetCamera();
			break;
		case 1:
			// Reads cameraTarget, so mode 1 needs an object target rather than a fixed anchor.
			lastTargetX = cameraPosX = cameraTarget.posX + cameraBaseX;
			lastTargetY = cameraPosY = cameraTarget.posY + cameraBaseY;
			lastTargetZ = cameraPosZ = cameraTarget.posZ + cameraBaseZ;
			break;
		default:
			break;
		}
		cameraMode = value;
	}

	private static int clampScroll() {
		// Holds cameraSideScroll within [-2*cameraBaseX, 0]; cameraBaseX 10 gives -20..0.
		if (cameraSideScroll < -cameraBaseX << 1)
			cameraSideScroll = -cameraBaseX << 1;
		else if (cameraSideScroll > 0)
			cameraSideScroll = 0;
		return cameraSideScroll;
	}

	static void setBase(int x, int y, int z) {
		cameraBaseX = x;
		cameraBaseY = y;
		cameraBaseZ = z;
		cameraSideScroll = 0;
		// Changing the base also resets the scroll and retargets the player over 5 frames.
		setTarget(GameObject.player, 5);
	}

	// Builds one-pixel-high road strips of growing width, faded towards colorTop in the distance.
	private static void buildRoadImages(int[] pixels, Image[] out, int count, int maxWidth, int colorTop, int fogFullWidth,
			int fogClearWidth, int pCount2) {
		int idx = 0;
		// Makes one image per 4 pixels of width, so out needs maxWidth / 4 slots. Each image is
		// half the width and is drawn mirrored.
		for (int w = 4; w <= maxWidth; w += 4) {
			int alpha = 0;
			int col = 0;
			if (w < fogClearWidth) {
				// fogClearWidth must exceed fogFullWidth. Example: fogFullWidth 20, fogClearWidth 100 and w 40
				// give (60 << 8) / 80 = 192.
				alpha = (fogClearWidth - w << 8) / (fogClearWidth - fogFullWidth);
				if (alpha > 255)
					alpha = 255;
				col = colorTop;
			}
			int z = 256000 / w;
			// pixels is read as 11 rows of 104. The row is picked from the strip's depth, 256000 /
			// w.
			int startRow = (z * 10 / 50) % 11;
			int half = w >> 1;
			// 26624 is 104 << 8, so each strip walks one source row in 8.8 steps; w 8 gives a step
			// of 26 pixels.
			int stepSize = 26624 / half;
			for (int y = 0; y < 1; y++) {
				int ty = startRow + y;
				while (ty >= 11)
					ty -= 11;
				int srcPos = ty * 104 << 8;
				int startIndex = y * half;
				for (int index = 0; index < half; index++) {
					int color = pixels[srcPos >> 8];
					// No blending across the row end, so the last column never reads into the next
					// row.
					if (((srcPos >> 8) + 1) % 104 != 0)
						color = blendColor(pixels[(srcPos >> 8) + 1], color, srcPos & 0xff);
					color = blendColor(col, color, alpha);
					int rRed = (color >> 16) & 255;
					int rGreen = (color >> 8) & 255;
					int rBlue = color & 255;
					// Random brightening that grows with strip width. Each channel is capped at
					// 255.
					int rAdd = randomRange(0, half * 15 / 550 > 1 ? half * 15 / 550 : 1);
					tempBuffer[startIndex + index] = ((rRed + rAdd > 255 ? 255 : rRed + rAdd) << 16)
							+ ((rGreen + rAdd > 255 ? 255 : rGreen + rAdd) << 8)
							+ (rBlue + rAdd > 255 ? 255 : rBlue + rAdd);
					srcPos += stepSize;
				}
			}
			out[idx] = Image.createRGBImage(tempBuffer, half, 1, false);
			idx++;
		}
	}

	/**
	 * alpha runs 0..256 in 1/256 steps: 0 gives c2 and 256 gives c1. The result is always fully
	 * opaque.
	 */
	static final int blendColor(int c1, int c2, int alpha) {
		int mask = 0xFF0000;
		int result = 0xff000000;
		if (alpha <= 0)
			return c2;
		if (alpha >= 256)
			return c1;
		while (mask > 0) {
			// The red product can pass Integer.MAX_VALUE (0xFF0000 * 256 wraps negative). The
			// arithmetic shift then fills the top with ones, which the mask drops, so each channel
			// still comes out right. Example: red 200 over red 100 at alpha 128 gives 150.
			result |= mask & ((c1 & mask) * alpha + (c2 & mask) * (256 - alpha) >> 8);
			mask >>= 8;
		}
		return result;
	}

	private static void clearImages() {
		roadImages = null;
		altRoadImages = null;
		sideImages = null;
	}

	// Returns the projected screen row of the object's top, or the screen height when it is not visible.
	private static int projectSprite(GameObject obj, int backdropHeight) {
		// Positions are 8.8 fixed point (256 is one unit). The object is culled unless part of it
		// lies between the near plane, one unit ahead, and drawDistance units, within 3000 units
		// sideways.
		if (obj.bounds[4] - cameraPosY >= 256 && obj.bounds[1] - cameraPosY <= drawDistance << 8
				&& obj.bounds[3] - cameraPosX >= -768000 && obj.bounds[0] - cameraPosX <= 768000) {
			// obj.posY is shifted for the span maths and put back by the matching add below. Every
			// return comes after that restore, so any new early exit must restore it first. The
			// span covered is y - 2*halfLength to y.
			obj.posY -= obj.halfLength;
			int top = obj.size[2] << 8;
			int farY = obj.posY + obj.halfLength;
			int nearY = obj.posY - obj.halfLength;
			int topZ = obj.posZ + top;
			int bottomZ = obj.posZ;
			// clip against the near plane
			if (nearY < cameraPosY + 256) {
				// a is the 0..256 fraction along the span where it meets the plane. The long keeps
				// the << 8 of a fixed-point difference from overflowing.
				int a = (int) (((long) (cameraPosY + 256 - farY) << 8) / (nearY - farY));
				nearY = farY + (int) ((long) a * (nearY - farY) >> 8);
				bottomZ = topZ + (int) ((long) a * (bottomZ - topZ) >> 8);
			}
			// clip against the far plane
			if (farY > cameraPosY + (drawDistance << 8)) {
				int a = (int) (((long) (cameraPosY + (drawDistance << 8) - nearY) << 8) / (farY - nearY));
				farY = nearY + (int) ((long) a * (farY - nearY) >> 8);
				topZ = bottomZ + (int) ((long) a * (topZ - bottomZ) >> 8);
			}
			// Fractions above 128 round up, and exactly one half rounds down.
			int y_max = (farY - cameraPosY & 0xFF) > 128 ? (farY - cameraPosY >> 8) + 1 : farY - cameraPosY >> 8;
			int y_min = (nearY - cameraPosY & 0xFF) > 128 ? (nearY - cameraPosY >> 8) + 1 : nearY - cameraPosY >> 8;
			int h_min = (cameraPosZ - topZ & 0xFF) > 128 ? (cameraPosZ - topZ >> 8) + 1 : cameraPosZ - topZ >> 8;
			int h_max = (cameraPosZ - bottomZ & 0xFF) > 128 ? (cameraPosZ - bottomZ >> 8) + 1 : cameraPosZ - bottomZ >> 8;
			obj.posY += obj.halfLength;
			if (y_max <= 0) {
				if (currentLevel == 2) {
					return Screen.HEIGHT + backdropHeight;
				}
				return Screen.HEIGHT;
			}
			// Clamping to 1 keeps the divisions below off zero.
			if (y_min <= 0)
				y_min = 1;
			int screenTop = h_min * focalLength / y_max + centerY;
			if (screenTop >= h_max * focalLength / y_min + centerY) {
				if (currentLevel == 2) {
					return Screen.HEIGHT + backdropHeight;
				}
				return Screen.HEIGHT;
			}
			return screenTop;
		}
		if (currentLevel == 2) {
			return Screen.HEIGHT + backdropHeight;
		}
		return Screen.HEIGHT;
	}

	private static void drawRoadSegment(Graphics g, int x1, int y1, int x2, int y2, int z1, int z2, int height1,
			int height2, boolean centerLine, boolean primaryStrips) {
		int dz = z1 - z2;
		// clip against the near plane
		if (z2 < cameraPosY + 256) {
			int a = (int) (((long) (cameraPosY + 256 - z1) << 8) / (z2 - z1));
			x2 = x1 + (int) ((long) a * (x2 - x1) >> 8);
			y2 = y1 + (int) ((long) a * (y2 - y1) >> 8);
			z2 = z1 + (int) ((long) a * (z2 - z1) >> 8);
			height2 = height1 + (int) ((long) a * (height2 - height1) >> 8);
		}
		// clip against the far plane
		if (z1 > cameraPosY + (drawDistance << 8)) {
			int a = (int) (((long) (cameraPosY + (drawDistance << 8) - z2) << 8) / (z1 - z2));
			x1 = x2 + (int) ((long) a * (x1 - x2) >> 8);
			y1 = y2 + (int) ((long) a * (y1 - y2) >> 8);
			z1 = z2 + (int) ((long) a * (z1 - z2) >> 8);
			height1 = height2 + (int) ((long) a * (height1 - height2) >> 8);
		}
		int x1_min = (x1 - cameraPosX & 0xFF) > 128 ? (x1 - cameraPosX >> 8) + 1 : x1 - cameraPosX >> 8;
		// y1 and y2 are horizontal positions too, the two edges at depths z1 and z2. z1 is the far
		// end and z2 the near end.
		int x2_min = (y1 - cameraPosX & 0xFF) > 128 ? (y1 - cameraPosX >> 8) + 1 : y1 - cameraPosX >> 8;
		int x1_max = (x2 - cameraPosX & 0xFF) > 128 ? (x2 - cameraPosX >> 8) + 1 : x2 - cameraPosX >> 8;
		int x2_max = (y2 - cameraPosX & 0xFF) > 128 ? (y2 - cameraPosX >> 8) + 1 : y2 - cameraPosX >> 8;
		int y_min = (z1 - cameraPosY & 0xFF) > 128 ? (z1 - cameraPosY >> 8) + 1 : z1 - cameraPosY >> 8;
		int y_max = (z2 - cameraPosY & 0xFF) > 128 ? (z2 - cameraPosY >> 8) + 1 : z2 - cameraPosY >> 8;
		int h_min = (cameraPosZ - height1 & 0xFF) > 128 ? (cameraPosZ - height1 >> 8) + 1 : cameraPosZ - height1 >> 8;
		int h_max = (cameraPosZ - height2 & 0xFF) > 128 ? (cameraPosZ - height2 >> 8) + 1 : cameraPosZ - height2 >> 8;
		// If the far end lies behind the near plane, nothing is visible.
		if (y_min <= 0)
			return;
		if (y_max <= 0)
			y_max = 1;
		int x1_draw = x1_min * focalLength / y_min + centerX;
		int x2_draw = x2_min * focalLength / y_min + centerX;
		int x1_s = x1_max * focalLength / y_max + centerX;
		int x2_s = x2_max * focalLength / y_max + centerX;
		int height = h_min * focalLength / y_min + centerY;
		int h2 = h_max * focalLength / y_max + centerY;
		if (height >= h2)
			return;
		// a and b are each edge's per-row x step in 8.8. height < h2 holds here, so the divisor is
		// positive.
		int a = (x1_s - x1_draw << 8) / ((h2 - height) < 0 ? -(h2 - height) : h2 - height);
		int b = (x2_s - x2_draw << 8) / ((h2 - height) < 0 ? -(h2 - height) : h2 - height);
		if (letterboxHeight > 0) {
			if (h2 < letterboxHeight)
				h2 = letterboxHeight;
			if (h2 > Screen.HEIGHT - letterboxHeight)
				h2 = Screen.HEIGHT - letterboxHeight;
		} else {
			if (h2 < 0)
				h2 = 0;
			if (h2 > Screen.HEIGHT)
				h2 = Screen.HEIGHT;
		}
		int x_draw = x1_draw << 8, x_s = x2_draw << 8;
		int dh = height;
		int inc = 1;
		if (h2 < height)
			inc = -1;
		for (; dh < h2 && dh < Screen.HEIGHT; dh += inc) {
			int span = (x_s - x_draw >> 8) - 4;
			int index = span >> 2;
			index++;
			Image[] strips;
			if (primaryStrips)
				strips = roadImages;
			else
				strips = altRoadImages;
			if (x_s >> 8 > 0 && x_draw >> 8 < Screen.WIDTH) {
				if (index < 0)
					index = 0;
				if (index >= strips.length - 1)
					index = strips.length - 1;
				int sw = strips[index].getWidth();
				// Each strip covers half the road: the plain copy ends at the centre and the
				// mirrored copy starts there.
				drawImageRegion(g, strips[index], 0, 0, sw, 1, Sprite.TRANS_NONE, (x_draw + x_s >> 1 >> 8) - sw, dh,
						Graphics.TOP | Graphics.LEFT);
				drawCount++;
				drawImageRegion(g, strips[index], 0, 0, sw, 1, Sprite.TRANS_MIRROR, x_draw + x_s >> 1 >> 8, dh,
						Graphics.TOP | Graphics.LEFT);
				drawCount++;
				// tile the strip out to both screen edges
				if (!primaryStrips && altRoadSpriteIds[currentLevel] == 8) {
					int ci = (x_draw + x_s >> 1 >> 8) - sw;
					while (ci > 0) {
						ci -= sw;
						drawImageRegion(g, strips[index], 0, 0, sw, 1, Sprite.TRANS_NONE, ci, dh,
								Graphics.TOP | Graphics.LEFT);
						drawCount++;
					}
					int cj = x_draw + x_s >> 1 >> 8;
					while (cj + sw < Screen.WIDTH) {
						cj += sw;
						drawImageRegion(g, strips[index], 0, 0, sw, 1, Sprite.TRANS_MIRROR, cj, dh,
								Graphics.TOP | Graphics.LEFT);
						drawCount++;
					}
				}
			}
			x_draw += a;
			x_s += b;
		}
		// centre line markings
		if (centerLine) {
			// Uses the unclipped length: one slice per 100 units, with a dash on every other
			// slice. A slice count of 0 draws nothing and avoids a zero divisor.
			int slices = (dz >> 8) / 100;
			for (int s = 0; s < slices; s += 2) {
				int color = -2971392;
				int mid0 = ((x1_min + x2_min) * s + (x1_max + x2_max) * (slices - s)) / slices >> 1;
				int hy0 = (h_min * s + h_max * (slices - s)) / slices;
				int d0 = (y_min * s + y_max * (slices - s)) / slices;
				int mid1 = ((x1_min + x2_min) * (s + 1) + (x1_max + x2_max) * (slices - s - 1)) / slices >> 1;
				int hy1 = (h_min * (s + 1) + h_max * (slices - s - 1)) / slices;
				int d1 = (y_min * (s + 1) + y_max * (slices - s - 1)) / slices;
				// Skips slices at or behind depth 1 so the divisions stay safe.
				if (d1 >= 1 && d0 >= 1) {
					// Each dash is 10 units wide, drawn as two triangles.
					int px0 = (mid1 + 5) * focalLength / d1 + centerX;
					int px1 = (mid1 - 5) * focalLength / d1 + centerX;
					int px2 = (mid0 - 5) * focalLength / d0 + centerX;
					int px3 = (mid0 + 5) * focalLength / d0 + centerX;
					int py1 = hy1 * focalLength / d1 + centerY;
					int py0 = hy0 * focalLength / d0 + centerY;
					g.setColor(color);
					g.fillTriangle(px0, py1, px1, py1, px2, py0);
					g.fillTriangle(px2, py0, px3, py0, px0, py1);
				}
			}
		}
	}

    // Projects the actor's footprint into screen space and tiles it with the current lane sprite.
    private static void drawActor(GameObject actor, int mode) {
        // Bit 4 of flags hides the actor.
        if ((actor.flags & 4) != 0) return;
        // Cull in fixed point: skip actors closer than one unit (256), beyond drawDistance units, or
        // more than 3000 units (768000 = 3000 << 8) to either side of the camera.
        if (actor.bounds[4] - cameraPosY < 256 ||
                actor.bounds[1] - cameraPosY > drawDistance << 8 ||
                actor.bounds[3] - cameraPosX < -768000 ||
                actor.bounds[0] - cameraPosX > 768000) return;
        // No tiles are drawn until the current level's lane sprite is present in bankCache.
        if (bankCache[roadSpriteIds[currentLevel]] == null) return;
        // posY is shifted back by halfLength only for the four lines below and restored right after them. So near
        // is the depth of posY itself and far is 2*halfLength smaller. Any return added between them
        // would leave posY shifted.
        actor.posY -= actor.halfLength;
        // Positions carry 8 fractional bits. The shift binds after the additions, so the whole
        // camera-relative difference is converted: (5120 - 256 - 2560) >> 8 = 9.
        int left = actor.posX - actor.halfWidth - cameraPosX >> 8;
        int right = actor.posX + actor.halfWidth - cameraPosX >> 8;
        int near = actor.posY + actor.halfLength - cameraPosY >> 8;
        int far = actor.posY - actor.halfLength - cameraPosY >> 8;
        int height = -actor.posZ + cameraPosZ >> 8;
        actor.posY += actor.halfLength;
        int spanX = right - left;
        int spanZ = near - far;
        int scaleK = 1000;
        int frameW = (bankCache[roadSpriteIds[currentLevel]]).frameWidths[0] & 0xFFFF;
        int frameH = (bankCache[roadSpriteIds[currentLevel]]).frameHeights[0] & 0xFFFF;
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
            if (topB >= Screen.HEIGHT && topA < Screen.HEIGHT) {
                int startX = leftB < leftA ? leftB : leftA;
                int stopX = rightB > rightA ? rightB : rightA;
                if (startX < 0) {
                    // Java's % keeps the sign of the dividend, so the start lies between -2*frameW
                    // and 0 and moves in step with the camera. cameraPosX >> 8 = 100 with frameW 32
                    // gives 4 - 32 = -28.
                    startX = (cameraPosX >> 8) % frameW - frameW;
                }
                for (; startX < stopX; startX += frameW) {
                    (bankCache[roadSpriteIds[currentLevel]]).drawFrame(screenGraphics, 0, startX, topA + frameH, 0, 0, 0);
                }
            } else if (topA < Screen.HEIGHT) {
                int startX = leftB < leftA ? leftB : leftA;
                int stopX = rightB > rightA ? rightB : rightA;
                if (startX < 0) {
                    startX = (cameraPosX >> 8) % frameW - frameW;
                }
                // Drawing is limited to the band between the two edges. The clip is put back to
                // the full screen afterwards so later draws are not cut.
                screenGraphics.setClip(0, topA, Screen.WIDTH, topB - topA);
                for (; startX < stopX; startX += frameW) {
                    (bankCache[roadSpriteIds[currentLevel]]).drawFrame(screenGraphics, 0, startX, (topA + topB + frameH) / 2, 0, 0, 0);
                }
                screenGraphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
            } else {
                // The quad width keeps each tile at the frame's aspect ratio: spanZ 64 with a 32 x
                // 16 frame gives 128. frameH must be nonzero.
                int stepX = spanZ * frameW / frameH;
                for (; left < endX; left += stepX) {
                    int stopX = left + stepX;
                    drawWarpedQuad(left, stopX, stopX, left, near, near, far, far, height, roadSpriteIds[currentLevel], scaleK);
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
                drawWarpedQuad(left, right, right, left, near, near, nextNear, nextNear, height, roadSpriteIds[currentLevel], scaleNext);
            }
        } else if (mode == 0 && near <= 120) {
            return;
        }
    }

    // Perspective-projects four floor corners and draws the sprite warped onto them.
    private static void drawWarpedQuad(int x1, int x2, int x3, int x4, int d1, int d2, int d3, int d4, int h, int spriteIdx, int scale) {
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
     * Folds alternative texture ids onto one id each; ids not listed come back unchanged. Rules
     * run in order on the running value, so where an id appears in two rules, as 30 does, the
     * earlier one decides. No resulting id is the input of a later rule.
     */
    static int canonicalTextureId(int id) {
        int k = id;
        if (id == 192 || id == 199 || id == 204) k = 190;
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
     * Every index written, including levelObjectParams values and code-36 arguments, must fit the array.
     * Always returns true.
     */
    private static boolean markUsedSprites() {
        for (int idx = 0; idx < 70; idx++) {
            spriteUsed[idx] = false;
        }
        for (int idx = spriteQueueSize - 1; idx >= 0; idx--) {
            GameObject obj;
            if ((obj = spriteQueue[idx]) != null) {
                // A negative sprite index means the object has none.
                if (obj.spriteBank >= 0) {
                    spriteUsed[obj.spriteBank] = true;
                }
                if (obj.spriteB >= 0) {
                    spriteUsed[obj.spriteB] = true;
                }
                if (obj.type == 113) {
                    spriteUsed[47] = true;
                    spriteUsed[46] = true;
                }
                if (obj.type == 122) {
                    spriteUsed[46] = true;
                }
                if (obj.type == 9) {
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
        // spriteIndex is not reset per row, so a command id missing from the switch marks the sprite of
        // the previous match, or 0 before any match.
        short spriteIndex = 0;
        // groupIds and groupLists are parallel: entry j of a row in one matches entry j of
        // the same row in the other.
        for (int idx = 0; idx < (GameObject.groupIds).length; idx++) {
            short[] row = (GameObject.groupIds)[idx];
            short[][] args = (GameObject.groupLists)[idx];
            int length = row.length;
            for (int j = 0; j < length; j++) {
                // Only code 2 rows whose second argument is not -1 are mapped. Code 36 rows carry
                // the sprite index directly in their first argument.
                if (row[j] == 2 && args[j][1] != -1) {
                    switch (args[j][0]) {
                        case 102:
                            spriteIndex = 5;
                            break;
                        case 105:
                            spriteIndex = 8;
                            break;
                        case 127:
                            spriteIndex = 20;
                            break;
                        case 128:
                            spriteIndex = 30;
                            break;
                        case 161:
                            spriteIndex = 38;
                            break;
                        case 159:
                            spriteIndex = 45;
                            break;
                        case 160:
                            spriteIndex = 49;
                            break;
                        case 118:
                            spriteIndex = 55;
                            spriteUsed[47] = true;
                            break;
                        case 154:
                            spriteIndex = 38;
                            break;
                        case 129:
                            spriteIndex = 50;
                            break;
                        case 110:
                        case 122:
                            spriteIndex = 11;
                            if (122 == args[j][0]) {
                                spriteUsed[46] = true;
                            }
                            break;
                        case 13:
                            // The sprite index is the first levelObjectParams entry of the referenced
                            // frame.
                            spriteIndex = levelObjectParams[args[j][1]][0];
                            break;
                        case 116:
                        case 117:
                            spriteIndex = 48;
                            break;
                        case 151:
                            spriteIndex = 13;
                            break;
                        case 158:
                            spriteIndex = 44;
                            break;
                        case 108:
                            spriteIndex = 14;
                            break;
                        case 123:
                            spriteIndex = 11;
                            break;
                        case 106:
                            spriteIndex = 11;
                            break;
                        case 152:
                            spriteIndex = 18;
                            break;
                        case 119:
                            spriteIndex = 56;
                            break;
                        case 150:
                            spriteIndex = 12;
                            break;
                        case 107:
                            spriteIndex = 11;
                            break;
                        case 112:
                            spriteIndex = 14;
                            break;
                        case 113:
                            spriteIndex = 46;
                            spriteUsed[47] = true;
                            spriteUsed[46] = true;
                            break;
                        case 124:
                            spriteIndex = 11;
                            break;
                        case 125:
                            spriteIndex = 11;
                            break;
                        case 126:
                            spriteIndex = 11;
                            break;
                        case 109:
                            spriteIndex = 5;
                            break;
                    }
                    spriteUsed[spriteIndex] = true;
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
                Sprite sprite;
                (sprite = loadSprite(index, 1, true, true)).prepare();
                sprites[index] = sprite;
                break;
            }
            case 66: {
                Sprite sprite;
                (sprite = loadSprite(index, 1, true, false)).prepare();
                sprites[index] = sprite;
                break;
            }
            case 60: {
                Sprite sprite;
                sprite = loadSprite(index, 1, true, false);
                sprites[index] = sprite;
                break;
            }
            case 67: {
                Sprite sprite;
                (sprite = loadSprite(index, 1, true, false)).buildFrames(0, 0, -1, -1);
                sprite.setPalette(0);
                for (int i = 0; i < sprite.getModuleCount(); i++) {
                    sprite.compactAt(i);
                }
                sprite.prepare();
                sprites[index] = sprite;
                break;
            }
            case 55: {
                Sprite sprite;
                (sprite = loadSprite(index, 1, false, false)).prepare();
                sprites[index] = sprite;
                // Sprite 38 is loaded alongside 55 only if absent; an existing one is kept.
                if (null == sprites[38]) {
                    sprites[38] = loadSprite(38, 1, true, false);
                    for (int i = 0; i < sprites[38].getModuleCount(); i++) {
                        sprites[38].compactAt(i);
                    }
                    sprites[38].prepare();
                }
                break;
            }
            case 0: {
                // Reuses the sprite already in slot 0, which must be loaded beforehand; only its
                // layout settings depend on altLayout.
                Sprite sprite = sprites[0];
                if (altLayout) {
                    sprite.buildFrames(1, 0, -1, -1);
                    sprite.setPalette(1);
                    sprite.setPalette(1);
                } else {
                    sprite.buildFrames(0, 0, -1, -1);
                    sprite.setPalette(0);
                    sprite.setPalette(0);
                }
                sprite.prepare();
                sprites[index] = sprite;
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
                Sprite sprite;
                (sprite = loadSprite(index, 1, false, false)).prepare();
                sprites[index] = sprite;
                break;
            }
            case 29: {
                Sprite sprite;
                (sprite = loadSprite(index, 1, true, false)).prepare();
                sprites[index] = sprite;
                break;
            }
            case 3:
            case 7:
            case 16:
            case 34:
            case 47: {
                Sprite sprite;
                sprite = loadSprite(index, 1, true, false);
                for (int i = 0; i < sprite.getModuleCount(); i++) {
                    sprite.compactAt(i);
                }
                sprite.prepare();
                sprites[index] = sprite;
                break;
            }
            case 10: {
                Sprite sprite;
                sprite = loadSprite(index, 1, true, true);
                sprites[index] = sprite;
                break;
            }
            case 17: {
                Sprite sprite;
                sprite = loadSprite(index, 15, true, false);
                sprites[index] = sprite;
                // Loading sprite 17 also creates a new avatar object, replacing any previous one.
                avatar = new GameObject(17, -1, -1, 0);
                break;
            }
            case 11: {
                Sprite sprite;
                (sprite = loadSprite(index, 1, false, false)).replacePalette(0, readEntry(21));
                sprite.replacePalette(1, readEntry(22));
                sprite.replacePalette(2, readEntry(23));
                sprite.replacePalette(3, readEntry(24));
                sprite.setPalette(0);
                sprite.prepare();
                sprites[index] = sprite;
                break;
            }
            case 56: {
                Sprite sprite;
                (sprite = loadSprite(index, 1, false, false)).prepare();
                sprites[index] = sprite;
                if (null == sprites[61]) {
                    sprites[61] = loadSprite(61, 1, false, false);
                    sprites[61].prepare();
                    sprites[61].prepare();
                }
                GameObject.menuX = sprites[61].getValue(0);
                GameObject.menuY = sprites[61].getValue(1);
                if (null == sprites[31]) {
                    sprites[31] = loadSprite(31, 1, false, false);
                    sprites[31].prepare();
                    sprites[31].prepare();
                }
                GameObject.menuZ = sprites[31].getValue(0);
                break;
            }
        }
    }

    /**
     * Sets textureNeeded for every texture used by shape set shapeSet. Textures run from 0 to 255,
     * so textureNeeded needs 256 entries.
     */
    private static void markShapeTextures(int shapeSet) {
        int texture = -1;
        short count = shapeCounts[shapeSet];
        for (int j = 0; j < count; j++) {
            short[] row;
            switch ((row = shapeSets[shapeSet][j])[0]) {
                case 0:
                    if ((row[12] & 0xF) != 0) {
                        // Type 0 rows count only when the low four bits of row[12] are set. &
                        // binds after +, and row[1] << 16 has no low bits, so this equals row[2] &
                        // 0xFF; row[2] 0x134 gives 0x34.
                        texture = (row[1] << 16) + row[2] & 0xFF;
                    }
                    break;
                case 1:
                    texture = row[1] & 0xFF;
                    break;
            }
            // texture carries over from earlier shapes, so one of another type marks it again.
            // It stays -1 until the first matching shape.
            if (texture >= 0 && !textureNeeded[texture]) {
                textureNeeded[texture] = true;
            }
        }
    }

    /**
     * Resets camera, HUD and grid state for a level. View and speed are kept while a save slot is
     * active, unless continueFromCheckpoint is set. GameObject.player must be non-null.
     */
    private static void resetRenderState() {
        GameObject.hudHidden = false;
        debugMenuOn = false;
        runEnded = false;
        cutsceneActive = false;
        GameObject.pickIndex = -1;
        cutsceneFastForward = false;
        if (checkpointSlot < 0 || continueFromCheckpoint) {
            GameObject.viewX = 0;
            GameObject.controlMode = 0;
        }
        GameObject.paused = false;
        GameObject.scaleX = 256;
        GameObject.scaleY = 256;
        GameObject.clearFlag = false;
        switch ((GameObject.player).type) {
            case 20: {
                if (GameObject.useAltCamera) {
                    setBase(13312, -68864, 25600);
                } else {
                    setBase(0, -59648, 37632);
                }
                GameObject.setControlMode(0);
                defaultCenterY = targetCenterY = centerY = 90;
                targetFocalLength = focalLength = 182;
                break;
            }
            case 24: {
                setBase(0, -59648, 37632);
                targetFocalLength = 182;
                focalLength = 182;
                // Falls through into case 25, which overwrites every value set here, so kind 24
                // ends in the same state as 25. Kinds not listed keep their previous camera
                // values.
                centerY = targetCenterY = defaultCenterY;
                // falls through
            }
            case 25: {
                setBase(0, -59648, 37632);
                GameObject.setControlMode(0);
                defaultCenterY = centerY = targetCenterY = 90;
                focalLength = targetFocalLength = 182;
                break;
            }
        }
        resetCamera();
        avatar.setAnim(0);
        GameObject.rot = 0;
        qteType = -1;
        qteRunning = false;
        qteSucceeded = false;
        qtePosition = 0;
        qtePositionFine = 0;
        qteTimeLeft = 0;
        qteBarLength = 82;
        // Centres the 82-pixel bar: a 176-wide screen gives 47.
        qteBarX = (Screen.WIDTH - qteBarLength) / 2;
        selectedX = -1;
        selectedY = -1;
        speedLines = new int[5][2];
        (speedLineCenter = new int[2])[0] = Screen.SPEED_LINE_CENTER_X;
        speedLineCenter[1] = Screen.SPEED_LINE_CENTER_Y;
        // 0xFFFFFF, white.
        speedLineColor = 16777215;
        drops = new int[20][10];
        GameObject.reset();
        GameObject.lockIdx = -1;
        GameObject.ready = false;
        GameObject.countX = 0;
        GameObject.offY = 0;
        if (checkpointSlot < 0 || continueFromCheckpoint) {
            GameObject.speedScale = 15360;
            GameObject.starSpeedBonus = 0;
        }
        GameObject.bufA = null;
        GameObject.bufB = null;
        GameObject.bufC = null;
        GameObject.bufD = null;
        if (checkpointSlot < 0) {
            hardMode = false;
            nightMode = false;
        }
        // A level outside the world range with no save slot yet gets slot 0 and is saved, and only
        // then is bonusRunScores copied into savedBonusRunScores.
        if (!isBonusLevel(currentLevel)) {
            if (checkpointSlot < 0) {
                checkpointSlot = 0;
                saveCheckpoint();
                restoreSavedFlags();
            }
        }
    }

    /**
     * Drops all level data, then calls System.gc before allocating the fixed-size pools, so old
     * and new arrays need not fit in the heap together. System.gc is only a request.
     */
    private static void clearAllState() {
        Sprite.pixelBuffer = null;
        damageFlash = 0;
        tickerTime = 0;
        tickerTextId = -1;
        GameObject.frameCounter = 0;
        roadPieces = null;
        roadPieceCount = 0;
        shapeCounts = null;
        shapeSets = null;
        spriteQueue = null;
        spriteQueueSize = 0;
        GameObject.player = null;
        GameObject.handleCount = 0;
        actors = null;
        actorCount = 0;
        bitmapsA = null;
        effectSlotCount = 0;
        GameObject.triggerCount = 0;
        pooledObjects = null;
        poolCount = 0;
        levelObjectTypes = null;
        GameObject.objectTypes = null;
        levelObjectVariants = null;
        GameObject.objectVariants = null;
        levelObjectLinks = null;
        GameObject.objectLinks = null;
        levelObjectX = null;
        GameObject.objectX = null;
        levelObjectY = null;
        GameObject.objectY = null;
        levelObjectZ = null;
        GameObject.objectZ = null;
        levelObjectFlags = null;
        GameObject.objectFlags = null;
        levelObjectParamA = null;
        GameObject.objectParamA = null;
        levelObjectParamB = null;
        GameObject.objectParamB = null;
        levelObjectParams = null;
        GameObject.objectParams = null;
        levelObjectRefs = null;
        GameObject.objectRefs = null;
        levelObjectCount = 0;
        GameObject.groupIds = null;
        GameObject.groupLists = null;
        GameObject.routeKeys = null;
        GameObject.routeValues = null;
        GameObject.stepX = null;
        GameObject.stepY = null;
        GameObject.stepZ = null;
        GameObject.stepTimes = null;
        GameObject.stepArgs = null;
        GameObject.stepStates = null;
        GameObject.firstStepCounts = null;
        GameObject.cellsB = null;
        GameObject.busyG = null;
        GameObject.player = null;
        GameObject.triggerRecords = null;
        GameObject.triggerCount = 0;
        GameObject.zoneRecords = null;
        GameObject.zoneCount = 0;
        GameObject.framesA2 = null;
        GameObject.soundOnG = null;
        GameObject.objectsByHandle = null;
        GameObject.priorityG = 0;
        System.gc();
        roadPieces = new GameObject[400];
        actors = new GameObject[1300];
        pooledObjects = new GameObject[150];
        bitmapsA = new GameObject[6];
        GameObject.triggerRecords = new short[300];
        GameObject.zoneRecords = new short[400];
        GameObject.framesA2 = new int[800][];
        GameObject.soundOnG = new short[800];
        GameObject.objectsByHandle = new GameObject[800];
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
     * True only for levels 6, 7 and 8.
     */
    static boolean isBonusLevel(int level) {
        if (level >= 6 && level < 9) {
            return true;
        }
        return false;
    }

    /**
     * Copies the first three bonusRunScores into savedBonusRunScores; both arrays need at least three
     * entries.
     */
    static void restoreSavedFlags() {
        for (int i = 0; i < 3; i++) {
            savedBonusRunScores[i] = bonusRunScores[i];
        }
    }

    /**
     * Zeroes the first three entries of both arrays.
     */
    private static void clearSavedFlags() {
        for (int i = 0; i < 3; i++) {
            (savedBonusRunScores)[i] = (bonusRunScores)[i] = 0;
        }
    }

    // Serializes the player and every saveable object so the level can be restored later.
    static void saveCheckpoint() {
        lastLevel = (byte) currentLevel;
        savedGoalReached = GameObject.goalReached;
        savedProgress = GameObject.progress;
        savedProgressStep = GameObject.lastCheckpointRecord;
        byte[] buffer = new byte[40000];
        // The player always goes first at offset 0. write() returns the bytes it used, and that
        // count is the next offset. Everything must fit in the 40000-byte scratch buffer.
        int length = GameObject.player.write(buffer, 0);
        for (int index = 0; index < actorCount; index++) {
            // Type 127 objects are skipped only while in state 8. All other types still need
            // isSaveable.
            if (actors[index] != null && (actors[index].type != 127 || actors[index].type == 127 && actors[index].state != 8) && GameObject.isSaveable(actors[index].type)) {
                length += actors[index].write(buffer, length);
            }
        }
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        checkpointData = data;
        saveSettings();
    }

    static void clearCheckpoint() {
        // A negative checkpoint makes restoreCheckpoint fall back to clearSavedFlags.
        checkpointSlot = -1;
        savedGoalReached = false;
        savedProgress = 0;
        savedProgressStep = 0;
        clearSavedFlags();
    }

    private static void restoreCheckpoint() {
        if (checkpointSlot >= 0) {
            byte[] data = checkpointData;
            int offset = 0;
            // Each record starts with x and y as two shorts, followed by whatever read() consumes
            // and reports. The first record is the player's from saveCheckpoint, and it is rebuilt
            // here like any other object.
            while (offset < data.length) {
                short x = ByteUtil.readShort(data, offset);
                offset += 2;
                short y = ByteUtil.readShort(data, offset);
                offset += 2;
                GameObject object = new GameObject(-1, x, y, 0);
                offset += object.read(data, offset);
                addSlot(object);
            }
            for (int index = 0; index < 3; index++) {
                bonusRunScores[index] = savedBonusRunScores[index];
            }
            GameObject.goalReached = savedGoalReached;
            GameObject.progress = savedProgress;
            GameObject.lastCheckpointRecord = savedProgressStep;
            return;
        }
        clearSavedFlags();
        GameObject.goalReached = false;
    }

    static final void showTicker(int textId, int time) {
        tickerTextId = textId;
        Sprite font = fonts[2];
        String text = getString(tickerTextId);
        font.measureText(text, null);
        int width;
        // measureText() reports its result through Sprite.measuredWidth, so it must run before that
        // field is read.
        if ((width = Sprite.measuredWidth) > Screen.TICKER_WIDTH) {
            // long texts stay at least until they have scrolled through once
            tickerTime = time > (width + Screen.TICKER_WIDTH) / 4 - 1 ? time : (width + Screen.TICKER_WIDTH) / 4 - 1;
        } else {
            tickerTime = time;
        }
        tickerX = Screen.TICKER_START;
    }

    private static void paintHud(Graphics graphics) {
        // The flash counter is not decremented during cinematics, so the flash resumes afterwards.
        if (damageFlash > 0 && !cutsceneActive) {
            graphics.setColor(16711680);
            fillRectangle(0, 0, 5, Screen.HEIGHT, graphics);
            fillRectangle(Screen.WIDTH - 5, 0, 5, Screen.HEIGHT, graphics);
            damageFlash--;
        }
        if (tickerTime > 0) {
            int textId = tickerTextId;
            setFontPalette(2, 0);
            Sprite font = fonts[2];
            String text = getString(textId);
            font.measureText(text, null);
            int width = Sprite.measuredWidth;
            if (tickerX + width > (Screen.WIDTH - Screen.TICKER_WIDTH) / 2) {
                sprites[60].drawFrame(graphics, 107, Screen.WIDTH >> 1, 74, 0, 0, 0);
            }
            graphics.setClip((Screen.WIDTH - Screen.TICKER_WIDTH) / 2, 0, Screen.TICKER_WIDTH, Screen.HEIGHT);
            if (width > Screen.TICKER_WIDTH) {
                // In state 10 the ticker stays frozen but is still drawn.
                if (currentState != 10) {
                    tickerX -= 4;
                }
                fonts[2].drawString(graphics, getString(textId), tickerX, 64, 6, true);
                // Once the text has fully left the window on the left, it restarts from
                // TICKER_START.
                if (tickerX + width < (Screen.WIDTH - Screen.TICKER_WIDTH) / 2) {
                    tickerX = Screen.TICKER_START;
                }
            } else {
                fonts[2].drawString(graphics, getString(textId), Screen.HALF_WIDTH, 64, 3, true);
            }
            graphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
        }
        sprites[65].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
        int gaugeSize = sprites[65].getFrameWidth(2);
        sprites[65].getFrameHeight(2);
        // The clip top falls as points are earned, revealing more of the gauge. For example, a
        // threshold of 100, 25 points still needed and a size of 40 put the top at 8 + 30 = 38.
        graphics.setClip(0, 8 + gaugeSize * (nextThreshold() - upgradeCoins) / nextThreshold(), Screen.WIDTH, Screen.HEIGHT);
        sprites[65].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
        graphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
        if (upgradePoints < 10) {
            sprites[65].drawFrame(graphics, 3 + upgradePoints, 11, 10, 0, 0, 0);
        } else {
            // Only two digit frames exist, so level itself is capped at 99 here, not just its
            // display.
            if (upgradePoints > 99) {
                upgradePoints = 99;
            }
            sprites[65].drawFrame(graphics, 3 + upgradePoints / 10, 7, 10, 0, 0, 0);
            sprites[65].drawFrame(graphics, 3 + upgradePoints % 10, 14, 10, 0, 0, 0);
        }
        // The bar is 48 pixels at full health. For example, 30 of 60 health shows 24 pixels.
        graphics.setClip(27, 0, 48 * GameObject.player.health / GameObject.player.maxHealth, Screen.HEIGHT);
        sprites[65].drawFrame(graphics, 1, 27, 4, 0, 0, 0);
        graphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
        sprites[65].drawFrame(graphics, 14, Screen.WIDTH, 0, 24, 0, 0);
        // Digit frames start at 15, and frame 25 is drawn between the two numbers.
        sprites[65].drawFrame(graphics, 15 + GameObject.coinCount / 10, 155, 4, 0, 0, 0);
        sprites[65].drawFrame(graphics, 15 + GameObject.coinCount % 10, 159, 4, 0, 0, 0);
        sprites[65].drawFrame(graphics, 25, 163, 4, 0, 0, 0);
        sprites[65].drawFrame(graphics, 15 + Layout.maxCounts[upgradeLevels[1]] / 10, 167, 4, 0, 0, 0);
        sprites[65].drawFrame(graphics, 15 + Layout.maxCounts[upgradeLevels[1]] % 10, 171, 4, 0, 0, 0);
        if (letterboxHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.WIDTH, letterboxHeight);
            graphics.fillRect(0, Screen.HEIGHT - letterboxHeight, Screen.WIDTH, letterboxHeight);
            graphics.setColor(16777215);
            graphics.drawLine(0, letterboxHeight, Screen.WIDTH, letterboxHeight);
            graphics.drawLine(0, Screen.HEIGHT - letterboxHeight, Screen.WIDTH, Screen.HEIGHT - letterboxHeight);
        }
        if (cutsceneActive) {
            // The bars grow 3 pixels per tick from 0, so they stop at 42. The skip hint shows only
            // once they are fully in.
            if (letterboxHeight < 40) {
                letterboxHeight += 3;
            } else if (cutsceneActive && GameObject.skippable && letterboxHeight >= 40 && currentState != 16 && !runEnded && !levelCleared) {
                setFontPalette(2, 0);
                fonts[2].drawString(graphics, getString(221), Screen.SOFTKEY_RIGHT, Screen.SOFTKEY_Y, 40, true);
            }
        } else if (letterboxHeight > 0) {
            letterboxHeight -= 3;
        }
        if (runEnded) {
            sprites[60].drawFrame(graphics, 110, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0, 0, 0);
            setFontPalette(2, 0);
            String message;
            if (isBonusLevel(currentLevel)) {
                // The record index is stage - 6, so a bonus stage must map into one of the three
                // record slots that restoreCheckpoint copies.
                message = formatMessage(getString(207), new String[]{String.valueOf(bonusRunScores[currentLevel - 6])});
            } else {
                message = getString(18);
            }
            wrappedLines = fonts[2].wrapText(message, sprites[60].getFrameWidth(110), false);
            fonts[2].drawWrappedText(graphics, message, wrappedLines, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0, 999, 3, -1);
            setFontPalette(2, 0);
            if (!isBonusLevel(currentLevel)) {
                fonts[2].drawString(graphics, getString(20), 2, Screen.SOFTKEY_Y, 36, true);
            }
            fonts[2].drawString(graphics, isBonusLevel(currentLevel) ? getString(1) : getString(21), Screen.SOFTKEY_RIGHT, Screen.SOFTKEY_Y, 40, true);
        }
        if (levelCleared) {
            int frameWidth = sprites[60].getFrameWidth(110);
            int frameHeight = sprites[60].getFrameHeight(110);
            // the panel grows from the centre over the first eight ticks
            int clipWidth = levelClearTicks * frameWidth / 8;
            int clipHeight = levelClearTicks * frameHeight / 8;
            graphics.setClip(Screen.WIDTH - clipWidth >> 1, Screen.HEIGHT - clipHeight >> 1, clipWidth, clipHeight);
            sprites[60].drawFrame(graphics, 110, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0, 0, 0);
            graphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
            setFontPalette(2, 0);
            int step = Screen.WIDTH / 15;
            if (levelClearTicks > 8) {
                int textX;
                // The text enters at 1.5 screen widths and moves WIDTH / 15 pixels per tick once
                // levelClearTicks passes 8. After 15 ticks (levelClearTicks 23) it has reached the centre.
                // The clamp absorbs the rounding of the integer step.
                if ((textX = Screen.WIDTH + (Screen.WIDTH >> 1) - (levelClearTicks - 8) * step) < Screen.WIDTH >> 1) {
                    textX = Screen.WIDTH >> 1;
                }
                fonts[2].drawString(graphics, getString(19), textX, Screen.HEIGHT >> 1, 3, true);
            }
            // Tick 23 is when the sliding text lands, so the softkey label appears only after it
            // has settled.
            if (levelClearTicks >= 23) {
                fonts[2].drawString(graphics, getString(6), 2, Screen.SOFTKEY_Y, 36, true);
            }
        }
        if (debugMenuOn) {
            setFontPalette(1, 0);
            fonts[1].drawString(screenGraphics, "*", 1, 1, 20, true);
            setFontPalette(1, 1);
            String label = "";
            for (int bit = 0; bit < 10; bit++) {
                if ((cheatFlags & 1 << bit) != 0) {
                    switch (bit) {
                        case 0:
                            label = "invincible";
                            break;
                        case 1:
                            label = "free move";
                            break;
                        case 2:
                            label = "show debug";
                            if (debugDisplayMode == 3) {
                                label = "undraw perspectiove";
                                break;
                            }
                            if (debugDisplayMode == 4) {
                                label = "undraw texture 3D";
                                break;
                            }
                            if (debugDisplayMode == 5) {
                                label = "undraw triangle";
                            }
                            break;
                        case 3:
                            label = "debug camera";
                            break;
                        case 4:
                            label = "swtich camera";
                            break;
                        case 5:
                            label = "show collision";
                            break;
                        case 6:
                            label = "mini game";
                            break;
                        case 7:
                            label = "autoFire";
                            break;
                        default:
                            break;
                    }
                    // Each set bit gets its own row, 10 pixels apart, right-aligned.
                    fonts[1].drawString(screenGraphics, label, Screen.WIDTH - 1, (bit + 1) * 10, 24, true);
                }
            }
        }
        if (debugInfo == 1) {
            screenGraphics.setColor(16711680);
            screenGraphics.drawString("Pos", Screen.WIDTH - 1, Screen.HEIGHT - 60, 40);
            screenGraphics.drawString("hY = " + defaultCenterY, Screen.WIDTH - 1, Screen.HEIGHT - 50, 40);
            screenGraphics.drawString("Dis = " + focalLength, Screen.WIDTH - 1, Screen.HEIGHT - 40, 40);
            // Positions carry 8 fractional bits, so >> 8 shows whole units.
            screenGraphics.drawString("X : " + (cameraBaseX >> 8), Screen.WIDTH - 1, Screen.HEIGHT - 30, 40);
            screenGraphics.drawString("Y : " + (cameraBaseY >> 8), Screen.WIDTH - 1, Screen.HEIGHT - 20, 40);
            screenGraphics.drawString("Z : " + (cameraBaseZ >> 8), Screen.WIDTH - 1, Screen.HEIGHT - 10, 40);
        }
        if (debugInfo == 2) {
            screenGraphics.setColor(16711680);
            screenGraphics.drawString("Angle", Screen.WIDTH - 1, Screen.HEIGHT - 20, 40);
            screenGraphics.drawString("Rot : " + (rotation >> 8), Screen.WIDTH - 1, Screen.HEIGHT - 10, 40);
        }
    }

    static int nextThreshold() {
        int total = upgradePoints;
        for (int index = 0; index < upgradeLevels.length; index++) {
            total += upgradeLevels[index];
        }
        // The table index is level plus all bonus levels. Past the end of the table, a fixed 100
        // is used.
        if (total >= upgradeCoinThresholds.length) {
            return 100;
        }
        return upgradeCoinThresholds[total];
    }

    static void startQte(int type, int duration, int param, int amount, int y) {
        // A negative qteType means idle, and starting a second QTE while one is running is
        // refused. The bar geometry in qteBarLength and qteBarX must already be set before this call.
        if (qteType >= 0) {
            throw new RuntimeException("QTE has been already started!");
        }
        qteBarY = y;
        qteType = type;
        qteRunning = true;
        qtePosition = 0;
        qtePositionFine = 0;
        qteTimeLeft = 0;
        switch (qteType) {
            case 1:
                qteWindowLow = 0;
                qteWindowHigh = qteBarLength;
                if (duration != 0) {
                    // Speed is in 8.8 fixed point and covers the whole bar in the given number of
                    // ticks. For example, a length of 80 over 40 ticks gives 20480 / 40 = 512, or
                    // 2 pixels per tick.
                    qteFillStep = (qteBarLength << 8) / duration;
                } else {
                    qteFillStep = 256;
                }
                qteMarkerAnim = 1;
                break;
            case 5:
            case 7:
                {
                    qteFillStep = 256;
                    qtePositionFine = (qteBarLength << 8) / 2;
                    int multiplier = duration;
                    if (duration <= 0) {
                        multiplier = 10;
                    }
                    if (amount != 0) {
                        // The marker starts mid-bar, so this many steps of qteDrainStep move it from
                        // the centre to either end. An amount of zero falls back to one whole unit
                        // (256).
                        qteDrainStep = qtePositionFine / amount;
                    } else {
                        qteDrainStep = qteFillStep;
                    }
                    qteFillStep *= multiplier;
                    qteKeyPair = param;
                    (qteEffect = new Effect(GameObject.sprites[15], qteBarX + qteBarLength / 2, qteBarY)).setAnimation(0, -1);
                    break;
                }
            case 8:
                {
                    qteFillStep = 256;
                    qtePositionFine = (qteBarLength << 8) / 2;
                    int multiplier = duration;
                    if (duration <= 0) {
                        multiplier = 10;
                    }
                    qteDrainStep = qteFillStep;
                    qteFillStep *= multiplier;
                    qteKeyPair = param;
                    // A negative amount leaves qteTimeLeft at the zero set above.
                    if (amount >= 0) {
                        qteTimeLeft = amount;
                    }
                    (qteEffect = new Effect(GameObject.sprites[15], qteBarX + qteBarLength / 2, qteBarY)).setAnimation(0, -1);
                    break;
                }
            default:
                break;
        }
        // This percentage scaling applies to every type, including ones that never set qteFillStep
        // above.
        qteFillStep = qteFillStep * speedPercents[0] / 100;
    }

    static boolean isQteActive() {
        if (qteType >= 0) {
            return true;
        }
        return false;
    }

    static boolean isQteSucceeded() {
        return qteSucceeded;
    }

    private void layoutUpgradeMenu() {
        groupHeights = new int[Layout.categoryTitles.length];
        itemHeights = new int[Layout.itemTexts.length];
        labels = new String[Layout.categoryTitles.length];
        categoryTitleWidth = 0;
        captionWidth = 0;
        captionHeight = 0;
        // This is a copy of the bonus levels as they were when the menu opened.
        upgradeLevelFloors = new int[upgradeLevels.length];
        for (int index = 0; index < upgradeLevels.length; index++) {
            upgradeLevelFloors[index] = upgradeLevels[index];
        }
        int rowHeight = fonts[2].getLineHeight() + 4;
        for (int index = 0; index < Layout.categoryTitles.length; index++) {
            short[] lines = fonts[2].wrapText(getString(Layout.categoryTitles[index]), 126, false);
            if (categoryTitleWidth < lines[2]) {
                categoryTitleWidth = lines[2];
            }
        }
        categoryTitleWidth += 8;
        // Item and caption text is measured between these two buildUpgradeCaptions calls.
        buildUpgradeCaptions(true);
        int lineHeight = fonts[1].getLineHeight() + fonts[1].getLineSpacing();
        int tallestGroup = 0;
        for (int index = 0; index < Layout.itemTexts.length; index++) {
            short[] lines = fonts[1].wrapText(getString(Layout.itemTexts[index]), 80, false);
            // The 3 pixels add a gap below each item. Each group then gets 18 more pixels for its
            // header.
            itemHeights[index] = lines[0] * lineHeight + 3;
            groupHeights[Layout.itemCategories[index]] += itemHeights[index];
        }
        for (int index = 0; index < groupHeights.length; index++) {
            groupHeights[index] += 18;
            if (groupHeights[index] > tallestGroup) {
                tallestGroup = groupHeights[index];
            }
        }
        // Shift binds looser than addition, so this evaluates as (68 + 108 - rows - tallestGroup)
        // >> 1. For example, 5 titles with a row height of 14 and a tallest group of 40 give (68 +
        // 108 - 110) >> 1 = 33.
        listTop = 68 + (108 - (rowHeight * Layout.categoryTitles.length + tallestGroup)) >> 1;
        for (int index = 0; index < labels.length; index++) {
            // wrap result: line count first, then three entries per line with the width at offset 2
            short[] lines = fonts[1].wrapText(labels[index], 60, false);
            if (captionHeight < lines[0] * lineHeight) {
                captionHeight = lines[0] * lineHeight;
            }
            for (int line = 0; line < lines[0]; line++) {
                if (captionWidth < lines[2 + line * 3]) {
                    captionWidth = lines[2 + line * 3];
                }
            }
        }
        captionWidth += 8;
        // For example, 2 lines with height 10 and spacing 2 give 24 + 8 - 10 = 22.
        captionHeight += 8 - fonts[1].getLineHeight();
        // This centres the caption inside a 60-pixel box at x 106 and a 48-pixel box at y 20.
        captionX = 106 + (60 - captionWidth >> 1);
        captionY = 20 + (48 - captionHeight >> 1);
        buildUpgradeCaptions(false);
    }

	private void drawUpgradeMenu() {
		screenGraphics.setColor(0);
		fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
		setClipRect(0, 0, Screen.WIDTH, Screen.HEIGHT, screenGraphics);
		sprites[60].drawFrame(screenGraphics, 17, 0, -2, 0, 0, 0);
		if (currentState != 16) {
			int rowY = listTop;
			drawPanel(captionX, captionY, captionWidth, captionHeight);
			fonts[1].drawString(screenGraphics, labels[Layout.itemCategories[selectedIndex]], captionX + 4, captionY + 4, 0, 0,
					labels[Layout.itemCategories[selectedIndex]].length());
			// Shift binds looser than minus, so this is (126 - categoryTitleWidth) / 2 - 15; an categoryTitleWidth
			// of 80 gives x = 8.
			int x = 1 + (126 - categoryTitleWidth >> 1) - 16;
			int headerHeight = fonts[2].getLineHeight() + 8 + 4;
			int group = Layout.itemCategories[selectedIndex];
			// At most two group headers are listed: the open group and the one before it. For
			// group 3 that is rows 2 and 3; groups 0 and 1 both show rows 0 and 1.
			int start = group < 2 ? 0 : group - 1;
			int endRow = Layout.categoryTitles.length < 2 ? Layout.categoryTitles.length : start + 2;
			for (int row = start; row < endRow; ++row) {
				if (Layout.itemCategories[selectedIndex] == row) {
					drawPanel(x, rowY - 1, categoryTitleWidth, headerHeight);
					drawText(2, 0, getStringAt(Layout.categoryTitles[row]), x + (categoryTitleWidth >> 1), rowY + (headerHeight >> 1), 3);
					rowY += headerHeight + 5;
				} else {
					drawBox(x, rowY - 1, categoryTitleWidth, headerHeight);
					drawText(2, 0, getStringAt(Layout.categoryTitles[row]), x + (categoryTitleWidth >> 1), rowY + (headerHeight >> 1), 3);
					rowY += headerHeight + 5;
				}
				if (Layout.itemCategories[selectedIndex] == row) {
					int height = groupHeights[row];
					int top = rowY;

					// frame around the open group's items, built from 7-pixel tiles
					int clamped = height;
					if (clamped < 28) {
						clamped = 28;
					}
					int rows = (clamped - 28) / 7;
					int remainder = (clamped - 28) - rows * 7;
					if (remainder != 0) {
						++rows;
					}

					int dx = 0;
					int dy = 0;
					sprites[60].drawFrame(screenGraphics, 45, 1, top, 0, 0, 0);
					sprites[60].drawFrame(screenGraphics, 51, 1, top + 7, 0, 0, 0);
					dx += 7;

					int pos;
					// Seven pixels for the left corner plus 16 tiles puts the right corner at x =
					// 120. The top edge steps down 5 pixels at tile 13.
					for (pos = 0; pos < 16; ++pos) {
						if (pos == 13) {
							sprites[60].drawFrame(screenGraphics, 54, dx + 1, top + dy, 0, 0, 0);
							sprites[60].drawFrame(screenGraphics, 53, dx + 1, top + dy + 7, 0, 0, 0);
							dy += 5;
							dx += 7;
						} else if (pos < 13) {
							sprites[60].drawFrame(screenGraphics, 49, dx + 1, top + dy, 0, 0, 0);
							sprites[60].drawFrame(screenGraphics, 53, dx + 1, top + dy + 7, 0, 0, 0);
							dx += 7;
						} else {
							sprites[60].drawFrame(screenGraphics, 49, dx + 1, top + dy, 0, 0, 0);
							sprites[60].drawFrame(screenGraphics, 53, dx + 1, top + dy + 7, 0, 0, 0);
							dx += 7;
						}
					}

					sprites[60].drawFrame(screenGraphics, 47, dx + 1, top + dy, 0, 0, 0);
					sprites[60].drawFrame(screenGraphics, 52, dx + 1, top + dy + 7, 0, 0, 0);
					pos = 14;
					dx = 0;

					int r;
					for (r = 0; r < rows; ++r) {
						sprites[60].drawFrame(screenGraphics, 51, 1, top + pos, 0, 0, 0);
						dx += 7;

						for (int col = 0; col < 16; ++col) {
							sprites[60].drawFrame(screenGraphics, 53, dx + 1, top + pos, 0, 0, 0);
							dx += 7;
						}

						sprites[60].drawFrame(screenGraphics, 52, dx + 1, top + pos, 0, 0, 0);
						pos += 7;
						dx = 0;
					}

					// With no middle rows, the bottom edge uses the raw height, not the clamped
					// one. A height of 20 puts it at top + 6.
					if (rows == 0) {
						pos = height - 14;
					}

					// This pulls the bottom edge back up so the frame ends at the real height. For
					// a height of 45, pos goes from 28 to 24.
					if (remainder != 0) {
						pos -= 7 - remainder;
					}

					sprites[60].drawFrame(screenGraphics, 46, 1, top + pos, 0, 0, 0);
					dx += 7;

					// The bottom edge steps down 6 pixels at tile 12, and the tiles after it fill
					// the gap above with frame 53.
					for (r = 0; r < 16; ++r) {
						if (r == 12) {
							pos += 6;
							sprites[60].drawFrame(screenGraphics, 55, dx + 1, top + pos, 0, 0, 0);
							sprites[60].drawFrame(screenGraphics, 53, dx + 1, top + pos - 7, 0, 0, 0);
							dx += 7;
						} else if (r < 12) {
							sprites[60].drawFrame(screenGraphics, 50, dx + 1, top + pos, 0, 0, 0);
							dx += 7;
						} else {
							sprites[60].drawFrame(screenGraphics, 53, dx + 1, top + pos - 7, 0, 0, 0);
							sprites[60].drawFrame(screenGraphics, 50, dx + 1, top + pos, 0, 0, 0);
							dx += 7;
						}
					}

					sprites[60].drawFrame(screenGraphics, 52, dx + 1, top + pos - 7, 0, 0, 0);
					sprites[60].drawFrame(screenGraphics, 48, dx + 1, top + pos, 0, 0, 0);
					int lineY = top + 5 + 2;

					int item;
					for (item = 0; item < Layout.itemCategories.length; ++item) {

						if (Layout.itemCategories[item] == row) {
							if (item == selectedIndex) {
								drawBox(5, lineY - 1, 80, itemHeights[item]);
							}

							fonts[1].drawWrappedText(screenGraphics, getStringAt(Layout.itemTexts[item]),
									fonts[1].wrapText(getStringAt(Layout.itemTexts[item]), 80, false), 8, lineY + 2, 0, 999,
									0, -1);
							int iconX = 88;

							// filled, available and locked level icons
							for (int level = 1; level < valuesA.length; ++level) {
								int iconY = lineY + 2;
								if (upgradeLevelFloors[item] >= level) {
									sprites[60].drawFrame(screenGraphics, 30, iconX, iconY, 0, 0, 0);
								} else if (upgradeLevels[item] >= level && upgradeLevelFloors[item] < level) {
									sprites[60].drawFrame(screenGraphics, 31, iconX, iconY, 0, 0, 0);
								} else {
									sprites[60].drawFrame(screenGraphics, 32, iconX, iconY, 0, 0, 0);
								}

								iconX += 12;
							}

							lineY += itemHeights[item];
						}
					}

					// The open group's header has already advanced rowY. This adds the body height
					// plus a 5-pixel gap.
					rowY += groupHeights[row] + 5;
				}
			}

			sprites[60].drawFrame(screenGraphics, 1, 50, 38, 0, 0, 0);
			sprites[60].drawFrame(screenGraphics, 2, 50, 146, 0, 0, 0);
		}

		setFontPalette(1, 0);
		String title = getStringAt(212);
		wrappedLines = fonts[1].wrapText(title, categoryTitleWidth, false);
		fonts[1].drawWrappedText(screenGraphics, title, wrappedLines, Layout.POINTS_TEXT_X, 170, 0, 999, 3, -1);
		sprites[60].drawFrame(screenGraphics, 26, 50, Layout.POINTS_ICON_Y, 0, 0, 0);
		drawText(2, 0, "x " + upgradePoints, 102, 203, 40);
		drawText(2, 0, getStringAt(165), 58, 10, 33);
	}

	/**
	 * buildUpgradeCaptions does nothing while labels is null.
	 */
	private static void clearUpgradeMenu() {
		groupHeights = null;
		itemHeights = null;
		labels = null;
		upgradeMenuOpen = false;
	}

	private static void buildUpgradeCaptions(boolean showMax) {
		if (labels != null) {
			// With showMax, most values come from index 2. Otherwise each value is looked up by
			// the item's level in upgradeLevels, using entries 0 to 5.
			if (showMax) {
				labels[0] = getStringAt(Layout.categoryTitles[0]) + "\n" + formatNumber(valuesA[2], numberFormat);
				labels[1] = getStringAt(Layout.categoryTitles[1]) + "\n" + getStringAt(labelIds[1]) + " "
						+ formatNumber(Layout.maxCounts[2], numberFormat) + "\n" + getStringAt(labelIds[2]) + " "
						+ formatNumber(valuesC[2], numberFormat);
				labels[2] = getStringAt(Layout.categoryTitles[2]) + "\n" + getStringAt(labelIds[3]) + " "
						+ formatNumber(valuesD[0], numberFormat) + "\n" + getStringAt(labelIds[4]) + " "
						+ formatNumber(valuesE[2], numberFormat) + "\n" + getStringAt(labelIds[5]) + " "
						+ formatNumber(valuesF[2], numberFormat);
			} else {
				labels[0] = getStringAt(Layout.categoryTitles[0]) + "\n"
						+ formatNumber(valuesA[upgradeLevels[0]], numberFormat);
				labels[1] = getStringAt(Layout.categoryTitles[1]) + "\n" + getStringAt(labelIds[1]) + " "
						+ formatNumber(Layout.maxCounts[upgradeLevels[1]], numberFormat) + "\n" + getStringAt(labelIds[2]) + " "
						+ formatNumber(valuesC[upgradeLevels[2]], numberFormat);
				labels[2] = getStringAt(Layout.categoryTitles[2]) + "\n" + getStringAt(labelIds[3]) + " "
						+ formatNumber(valuesD[upgradeLevels[3]], numberFormat) + "\n" + getStringAt(labelIds[4]) + " "
						+ formatNumber(valuesE[upgradeLevels[4]], numberFormat) + "\n" + getStringAt(labelIds[5]) + " "
						+ formatNumber(valuesF[upgradeLevels[5]], numberFormat);
			}
		}
	}

	private static void drawBox(int x, int y, int width,
			int height) {
		setFillColor(-1442807616);
		drawClipped(screenGraphics, x, y, width, height);
		screenGraphics.setColor(16777215);
		drawRectangle(x, y, width, height);
	}

	private static void drawPanel(int x, int y, int width,
			int height) {
		setFillColor(-1437036061);
		drawClipped(screenGraphics, x, y, width, height);
		screenGraphics.setColor(15134202);
		drawRectangle(x, y, width, height);
		screenGraphics.setColor(10854357);
		drawRectangle(x - 1, y - 1, width + 2, height + 2);
	}

	// entering the whole key sequence toggles the debug menu; leaving it resets the debug options
	private static boolean advanceCheatCode() {
		int key = findReleasedKey();
		// Only a wrong key restarts the sequence. A result of -1 leaves the progress as it is. A
		// wrong key that equals the first code is not counted as a new start.
		if (key == cheatCode[cheatIndex]) {
			++cheatIndex;
			// Returns true only on the key that completes the sequence. Switching the menu on
			// clears cheatFlags but keeps the current options. Switching it off also resets every
			// option.
			if (cheatIndex == cheatCode.length) {
				cheatIndex = 0;
				debugMenuOn = !debugMenuOn;
				cheatFlags = 0;
				if (!debugMenuOn) {
					debugInvincible = false;
					debugFreeMove = false;
					debugDisplayMode = 0;
					debugInfo = 0;
					debugCameraChanged = false;
					pauseTimer = 0;
					debugPaused = false;
					collisionDisplayMode = 0;
				}

				return true;
			}
		} else if (key != -1) {
			cheatIndex = 0;
		}

		return false;
	}

	private static void handleDebugKeys() {
		// Each option checks isKeyHeldFor with its own id, and all of them use the same key 16.
		if (debugMenuOn) {
			if (isKeyHeld(16) && isKeyHeldFor(7, 73L)) {
				clearKeys();
				debugInvincible = !debugInvincible;
				if (debugInvincible) {
					cheatFlags |= 1;
				} else {
					// These masks are bit complements: -2 clears bit 1, -3 clears bit 2, -5 clears
					// 4, -9 clears 8, -17 clears 16, -33 clears 32 and -129 clears 128.
					cheatFlags &= -2;
				}
			}

			if (isKeyHeld(16) && isKeyHeldFor(8, 73L)) {
				clearKeys();
				debugFreeMove = !debugFreeMove;
				if (debugFreeMove) {
					cheatFlags |= 2;
				} else {
					cheatFlags &= -3;
				}
			}

			if (isKeyHeld(16) && isKeyHeldFor(9, 73L)) {
				clearKeys();
				// debugDisplayMode cycles 0 to 5, while debugInfo and collisionDisplayMode cycle 0 to 2. The flag
				// bit is set for any value other than 0.
				debugDisplayMode = (debugDisplayMode + 1) % 6;
				if (debugDisplayMode > 0) {
					cheatFlags |= 4;
				} else {
					cheatFlags &= -5;
				}
			}

			if (isKeyHeld(16) && isKeyHeldFor(10, 73L)) {
				clearKeys();
				debugInfo = (debugInfo + 1) % 3;
				debugCameraChanged = true;
				if (debugInfo > 0) {
					cheatFlags |= 8;
				} else {
					cheatFlags &= -9;
				}
			}

			if (isKeyHeld(16) && isKeyHeldFor(11, 73L)) {
				clearKeys();
				levelCleared = true;
				levelClearTicks = 0;
				cheatFlags &= -17;
			}

			if (isKeyHeld(16) && isKeyHeldFor(12, 73L)) {
				clearKeys();
				collisionDisplayMode = (collisionDisplayMode + 1) % 3;
				if (collisionDisplayMode > 0) {
					cheatFlags |= 32;
				} else {
					cheatFlags &= -33;
				}
			}

			if (isKeyHeld(16) && isKeyHeldFor(13, 73L)) {
				clearKeys();
				GameObject.player.ammo = 0;
			}

			GameObject actor;
			int idx;
			if (isKeyHeld(16) && isKeyHeldFor(14, 73L)) {
				clearKeys();

				// Each active actor with flag 32 and ammo above 0 takes damage equal to its own
				// ammo, credited to the player.
				for (idx = 0; idx < actorCount; ++idx) {
					actor = actors[idx];
					if (actor != null && actor.ammo > 0 && (actor.flags & 32) != 0
							&& actor.active) {
						actor.applyDamage(actor.ammo, GameObject.player);
					}
				}
			}

			if (isKeyHeld(16) && isKeyHeldFor(6, 73L)) {
				clearKeys();
				GameObject.debugAutoFire = !GameObject.debugAutoFire;
			}

			// The dark-mode bit is re-synced on every call, so it follows GameObject.debugAutoFire even
			// when that changes elsewhere.
			if (GameObject.debugAutoFire) {
				cheatFlags |= 128;
			} else {
				cheatFlags &= -129;
			}

		}
	}

	/**
	 * Prints the accumulated timing slots in rows 20 px apart, starting at y = i.
	 */
	private static void drawStats(int i) {
		drawCount = 0;
		testIndex = 0;
		testOffset = 0;
		
		Sprite font = fonts[1];
		// Slot 3 is subtracted from slot 0 here, and slot 3 is also shown on its own line as
		// DRAW_TEXTURE_3D.
		String text = new StringBuffer().append("DRAW_ZOOMED_SPRITE = ").append(timerTotals[0]
				- timerTotals[3]).toString();
		font.drawString(screenGraphics, text, 1, i, 20, true);
		
		i += 20;
		
		text = new StringBuffer().append("DRAW_PERSPECTIVE = ").append(timerTotals[1]).toString();
		font.drawString(screenGraphics, text, 1, i, 20, true);
		
		i += 20;
		
		text = new StringBuffer().append("DRAW_PERSPECTIVE_HORIZONTAL = ").append(timerTotals[2]).toString();
		font.drawString(screenGraphics, text, 1, i, 20, true);
		
		i += 20;
		
		text = new StringBuffer().append("DRAW_TEXTURE_3D = ").append(timerTotals[3]).toString();
		font.drawString(screenGraphics, text, 1, i, 20, true);
		
		i += 20;
		
		text = new StringBuffer().append("DRAW_TRIANGLE = ").append(timerTotals[4]).toString();
		font.drawString(screenGraphics, text, 1, i, 20, true);
		
		i += 20;
		
		text = new StringBuffer().append("DRAW_ROAD = ").append(timerTotals[5]).toString();
		font.drawString(screenGraphics, text, 1, i, 20, true);
		
		i += 20;
		
		text = new StringBuffer().append("DRAW_BG = ").append(timerTotals[7]).toString();
		font.drawString(screenGraphics, text, 1, i, 20, true);
		
		i += 20;
		
		text = new StringBuffer().append("DRAW_ALL = ").append(timerTotals[8]).toString();
		font.drawString(screenGraphics, text, 1, i, 20, true);
		
		i += 20;
		
		text = new StringBuffer().append("AI = ").append(timerTotals[6]).toString();
		font.drawString(screenGraphics, text, 1, i, 20, true);
		
		// Zeroing the slots makes each call show only the time gathered since the previous call.
		// timerTotals needs at least 20 entries.
		for (i = 0; i < 20; i++) {
			timerTotals[i] = 0L;
		}
	}

	public static void startTimer(int slot) {
		if (debugDisplayMode != 1) {
			return;
		}
		timeStarts[slot] = System.currentTimeMillis();
	}

	/**
	 * Adds the time elapsed since the matching startTimer, so both calls must use the same slot.
	 * Timing runs only while debugDisplayMode is 1.
	 */
	public static void stopTimer(int slot) {
		if (debugDisplayMode != 1) {
			return;
		}
		timerTotals[slot] += System.currentTimeMillis() - timeStarts[slot];
	}
	private static void handleLoadingScreen(int phase) {
		switch (phase) {
		
		case 0:
			dotPhase = 0;
			stopMusic(0);
			if (fonts[24] == null) {
				// Each load sits between openFile and releaseBuffer. The null check means it loads
				// once, until case 3 clears fonts[24].
				openFile("/8");
				fonts[24] = loadSprite(1, 1, true, true);
				releaseBuffer();
			}
			setSoftKeys(-1, -1, false);
			loadingDone = false;
			targetStatePending = true;
			progress = 0;
			// loadingType values not listed, including 17, leave loadingStepCount at its previous value.
			switch (loadingType) {
			default:
				break;
			case 0:
				loadingStepCount = 15;
				break;
			case 1:
				loadingStepCount = 25;
				break;
			case 2:
				loadingStepCount = 3;
				break;
			case 3:
				loadingStepCount = 4;
				break;
			case 4:
			case 5:
				loadingStepCount = 3;
				break;
			case 6:
				loadingStepCount = 1;
				break;
			case 7:
				loadingStepCount = 2;
				break;
			case 8:
			case 9:
				loadingStepCount = 2;
				break;
			case 10:
				loadingStepCount = 1;
				break;
			case 11:
				loadingStepCount = 1;
				break;
			case 12:
				loadingStepCount = 1;
				break;
			case 13:
				loadingStepCount = 4;
				break;
			case 14:
				loadingStepCount = 3;
				break;
			case 15:
				loadingStepCount = 1;
				break;
			case 16:
				loadingStepCount = 1;
				break;
			case 18:
				loadingStepCount = 3;
				break;
			}
			if (loadingType != 0) {
				// Levels 0 and 1 both map to message 98, and level 3 maps to 101. Levels above 5
				// fall back to a random message.
				if (loadingType == 1 && currentLevel <= 5) {
					loadingTextId = 98 + currentLevel;
					if (loadingTextId == 99) {
						loadingTextId = 98;
					}
					if (loadingTextId == 105) {
						loadingTextId = 103;
					}
				} else {
					loadingTextId = randomRange(8, 16);
					// Messages 12 to 14 draw a frame of sprites[29] at paint time, so it must be
					// loaded here first.
					if (loadingTextId == 12 || loadingTextId == 13 || loadingTextId == 14) {
						if (sprites[29] == null) {
							openFile("/7");
							sprites[29] = loadSprite(29, 1, true, false);
							sprites[29].prepare();
							releaseBuffer();
						}
					}
				}
			}
			break;
		case 3:
			loadingType = 17;
			fonts[24] = null;
			break;
		case 1:
			loadStep();
			if (debugMenuOn) {
				if (isKeyPressed(11) || isKeyPressed(5)) {
					// With the debug menu on, holding key 11 or 5 runs every remaining loading
					// step within a single frame.
					while (!loadingDone) {
						loadStep();
					}
				}
			}
			if (targetStatePending && loadingDone) {
				// Mode 1 waits for key 5 or 11 to be released before issuing the pending command.
				// Other modes issue it as soon as loading is done.
				if (loadingType == 1) {
					int key;
					if ((key = findReleasedKey()) == 5 || key == 11) {
						requestState(targetState);
						// Clearing targetStatePending and resetting targetState to -1 keeps the command from
						// being issued again on later frames.
						targetStatePending = false;
						targetState = -1;
						clearKeys();
					}
				} else {
					requestState(targetState);
					targetStatePending = false;
					targetState = -1;
				}
			}
			break;

		case 2:
			screenGraphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
			// Modes 0, 2 and 18 get a plain black screen with the loading text instead of the
			// backdrop.
			if (loadingType != 0 && loadingType != 2 && loadingType != 18) {
				// Phase 0 redraws the whole backdrop into the back buffer. Other phases only blit
				// the cached backBuffer image.
				if (dotPhase == 0) {
					Graphics savedTarget = paintGraphics;
					Graphics backdropTarget;
					// The backdrop is drawn through backBufferGraphics when it exists, and through
					// lastPaintGraphics otherwise. The previous target is restored before the
					// blit.
					if ((backdropTarget = backBufferGraphics) == null) {
						screenGraphics = lastPaintGraphics;
					} else {
						screenGraphics = backdropTarget;
					}
					screenGraphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
					// vertical colour gradient as background
					int height = Screen.HEIGHT;
					for (int row = 0; row <= Screen.HEIGHT; row++) {
						// Each channel rises from near 0 at the top to its full value at the
						// bottom: blue 192, green 108, red 6. With height 220, row 109 gives
						// 0x033660.
						int color = 192 * (row + 1) / height + (108 * (row + 1) / height << 8)
								+ (6 * (row + 1) / height << 16);
						screenGraphics.setColor(color);
						screenGraphics.drawLine(0, row, Screen.WIDTH, row);
					}
					if (sprites[51] == null) {
						openFile("/7");
						sprites[51] = loadSprite(51, 1, true, false);
						releaseBuffer();
					}
					if (currentLevel <= 5) {
						Sprite sprite = sprites[51];
						sprite.drawFrame(screenGraphics, 8, 20, 60, 0, 0, 0);
					}
					Sprite loadingSprite = fonts[24];
					loadingSprite.drawFrame(screenGraphics, 0, Anchors.spriteX, Anchors.spriteY, 0, 0, 0);
					setFontPalette(1, 0);
					if (currentLevel <= 5) {
						Sprite font = fonts[1];
						String heading = getStringAt(177);
						font.drawString(screenGraphics, heading, 110, 18, 17, true);
					}
					String text = getStringAt(loadingTextId);
					currentText = text;
					String appProperty = midlet.getAppProperty("MIDlet-Version");
					// The MIDlet-Version property is passed as the first format argument.
					currentText = formatMessage(text, new String[] { appProperty });
					Sprite textFont = fonts[1];
					wrappedLines = textFont.wrapText(currentText, Screen.WIDTH - 20, false);
					if (loadingTextId == 12) {
						Sprite picture = sprites[29];
						int pictureX = (Screen.WIDTH >> 1) - (sprites[29].getFrameWidth(10) >> 1);
						int pictureY = Layout.tipPictureY;
						picture.drawFrame(screenGraphics, 10, pictureX, pictureY, 0, 0, 0);
						Sprite font = fonts[1];
						int textY = Layout.tipPictureY + (sprites[29].getFrameHeight(10) << 2) / 3;
						font.drawWrappedText(screenGraphics, currentText, wrappedLines, Layout.HELP_TEXT_X, textY, 0, 999, 17, -1);
					} else if (loadingTextId == 13) {
						Sprite picture = sprites[29];
						int pictureX = (Screen.WIDTH >> 1) - (sprites[29].getFrameWidth(1) >> 1);
						int pictureY = Layout.tipPictureY;
						picture.drawFrame(screenGraphics, 1, pictureX, pictureY, 0, 0, 0);
						Sprite font = fonts[1];
						int textY = Layout.tipPictureY + (sprites[29].getFrameHeight(10) << 2) / 3;
						font.drawWrappedText(screenGraphics, currentText, wrappedLines, Layout.HELP_TEXT_X, textY, 0, 999, 17, -1);
					} else if (loadingTextId == 14) {
						Sprite picture = sprites[29];
						int pictureX = (Screen.WIDTH >> 1) - (sprites[29].getFrameWidth(6) >> 1);
						int pictureY = Layout.tipPictureY;
						picture.drawFrame(screenGraphics, 6, pictureX, pictureY, 0, 0, 0);
						Sprite font = fonts[1];
						int textY = Layout.tipPictureY + (sprites[29].getFrameHeight(10) << 2) / 3;
						font.drawWrappedText(screenGraphics, currentText, wrappedLines, Layout.HELP_TEXT_X, textY, 0, 999, 17, -1);
					} else {
						Sprite font = fonts[1];
						int textY = (currentLevel <= 5) ? Layout.tipYWithBriefing : Layout.tipYCentred;
						font.drawWrappedText(screenGraphics, currentText, wrappedLines, Layout.HELP_TEXT_X, textY, 0, 999, 3, -1);
					}
					if (currentLevel <= 5) {
						String levelText = getStringAt(levelLoadingTextIds[currentLevel]);
						String version = midlet.getAppProperty("MIDlet-Version");
						levelText = formatMessage(levelText, new String[] { version });
						setFontPalette(1, 2);
						Sprite font = fonts[1];
						short[] lines = font.wrapText(levelText, 110, false);
						font.drawWrappedText(screenGraphics, levelText, lines, 115, 40, 0, 999, 3, -1);
					}
					if (savedTarget == null) {
						screenGraphics = lastPaintGraphics;
					} else {
						screenGraphics = savedTarget;
					}
					screenGraphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
					drawImageSafe(screenGraphics, backBuffer, 0, 0, 20);
				} else {
					drawImageSafe(screenGraphics, backBuffer, 0, 0, 20);
				}
				// Integer percent, e.g. progress 5 of loadingStepCount 15 gives 33. Division by zero
				// throws here, so loadingStepCount must be non-zero before painting.
				int percent = progress * 100 / loadingStepCount;
				String percentText = "" + percent;
				setFontPalette(2, 0);
				// The percentage shows until loading is done. In mode 1 it then gives way to
				// string 42, which is visible on 4 of every 10 frames (counter values 6 to 9).
				if (!loadingDone || loadingType != 1) {
					Sprite font = fonts[2];
					String percentLabel = percentText + "  %";
					font.drawString(screenGraphics, percentLabel, Screen.HALF_WIDTH, Anchors.statusTextY, 17, true);
					break;
				}
				if (frameCounter % 10 > 5) {
					Sprite font = fonts[2];
					String prompt = getStringAt(42);
					font.drawString(screenGraphics, prompt, Screen.HALF_WIDTH, Anchors.statusTextY, 17, true);
				}
				break;
			} else {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
				String loadingText = getStringAt(40);
				// Appends 1 to 3 dots, cycling with dotPhase.
				for (int dot = 0; dot <= dotPhase % 3; dot++) {
					loadingText = loadingText + ".";
				}
				Sprite font = fonts[2];
				font.drawString(screenGraphics, loadingText, Screen.HALF_WIDTH, Anchors.statusTextY, 17, true);

				break;
			}
		}
	}

    /**
     * Handles the main menu in phases: state 0 sets up, 1 reads input, 2 draws and 3 saves the
     * selection in savedMenuIndices[0].
     */
    private void handleMenu(int state) {
        if (confirmTicks >= 0) {
            needsRepaint = true;
        }
        // Confirming only starts a countdown (confirmTicks = 0). Once confirmTicks passes 10, the
        // chosen item is acted on here and the countdown is stopped with -1. Each branch compares
        // only the low 28 bits, so flag bits set by replaceMenuItem do not affect the match.
        if (confirmTicks > 10) {
            if ((menuItems[selectedIndex] & 0xfffffff) == 66) {
                currentLevel = 0;
                fadeAction = 1;
                targetState = 13;
                loadingType = 1;
                altLayout = false;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 92) {
                // A saved level past 5 restarts from level 0.
                if (lastLevel > 5) {
                    lastLevel = 0;
                }
                currentLevel = lastLevel;
                fadeAction = 1;
                targetState = 13;
                loadingType = 1;
                if (checkpointSlot >= 0) {
                    continueFromCheckpoint = true;
                }
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 76) {
                fadeAction = 4;
                targetState = 15;

                savedMenuIndices[1] = 0;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 176) {
                fadeAction = 4;
                targetState = 21;

                savedMenuIndices[1] = 0;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 70) {
                fadeAction = 4;
                targetState = 19;
                menuType = -1;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 69) {
                fadeAction = 4;
                targetState = 8;
                savedMenuIndices[1] = 0;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 72) {
                fadeAction = 4;
                targetState = 14;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 74) {
                fadeAction = 2;
                startDialog(43, 0, true);
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 67
                    || (menuItems[selectedIndex] & 0xfffffff) == 210
                    || (menuItems[selectedIndex] & 0xfffffff) == 211) {
                stopMusic(0);
                fadeAction = 4;
                targetState = 23;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 209) {
                stopMusic(0);
                fadeAction = 4;
                targetState = 24;
            }

            confirmTicks = -1;

            confirmedMenuRows = null;
            updateMenuFade(true);

            return;
        }

        if (state == 0) {
            loadSettings();

            slideInDone = false;
            // Clearing the offsets makes the rows slide in again each time the menu opens.
            for (int i = 0; i < rowSlideOffsets.length; ++i)
                rowSlideOffsets[i] = 0;

            rowTextScroll = 0;

            if (!SoundPlayer.isPlaying(0)) {
                // Track 0 is restarted only when coming back from state 5 or 23 and it is not
                // already playing.
                if (previousState == 5 || previousState == 23) {
                    playMusicTrack(0, true);
                }
            }

            // Sprites 57 and 58 are loaded once from file "/7" and kept in the sprites array for
            // later visits.
            if (sprites[57] == null) {
                openFile("/7");
                sprites[57] = loadSprite(57, 1, true, false);
                releaseBuffer();
            }
            if (sprites[58] == null) {
                openFile("/7");
                sprites[58] = loadSprite(58, 1, true, false);
                releaseBuffer();
            }

            // A level past 5 resets progress, so the check below keeps item 66.
            if (currentLevel > 5) {
                checkpointSlot = -1;
                currentLevel = 0;
            }
            initMenu(0, mainMenuIds, 5);
            // Any progress (a level above 0 or checkpointSlot >= 0) turns item 66, which starts at level
            // 0, into item 92, which resumes lastLevel.
            if (checkpointSlot >= 0 || currentLevel > 0)
                replaceMenuItem(66, 92);

            // Item 176 stays only when highestLevel exceeds 5 or levels are unlocked; debugMenuOn sets
            // both.
            if (highestLevel <= 5 && !levelsUnlocked) {
                removeMenuItem(176, false);
            }

            setSoftKeys(-1, 24, false);
            fadeDirection = 1;

            fadeTimer = 0L;
            needsRepaint = true;
            selectedIndex = 0;
            scrollOffset = 0;

            // A result of -1 drops item 67, and 0, 1 and 2 swap its text id. Any other result
            // leaves item 67 as it is.
            switch (Menu.selection()) {
                case -1:
                    removeMenuItem(67, true);
                    break;
                case 0:
                    // These values keep the flag bits 0x40000000 and 0x20000000 on top of the text
                    // id. 1610612803 is 0x60000000 + 67, 1610612947 is 0x60000000 + 211 and
                    // 1610612946 is 0x60000000 + 210, which is why the confirm branch accepts 67,
                    // 210 and 211.
                    replaceMenuItem(67, 1610612803);
                    break;
                case 1:
                    replaceMenuItem(67, 1610612947);
                    break;
                case 2:
                    replaceMenuItem(67, 1610612946);
                    break;
            }
            if (!Menu.hasItems()) {
                removeMenuItem(209, true);
            } else {
                // 536871121 is 0x20000000 + 209, so the id stays 209 with only the 0x20000000 flag
                // set.
                replaceMenuItem(209, 536871121);
            }
        }
        if (state == 3)
            savedMenuIndices[0] = selectedIndex;

        if (state == 1) {

            advanceCheatCode();

            if (debugMenuOn) {
                levelsUnlocked = true;
                highestLevel = 6;
            }

            // Input is ignored while a confirmed item's countdown runs; only -1 means no selection
            // is pending.
            if (!(confirmTicks == -1)) {
                return;
            }

            if (dialogClosed) {
                dialogClosed = false;
                fadeTimer = 0L;
                fadeDirection = 1;
                // Command 43 with parameter 1 ends the application instead of returning to the
                // menu.
                if (dialogTextId == 43 && dialogChoice == 1) {
                    GloftIRO2.instance.destroyApp(true);
                    return;
                }
            } else {
                navigateMenu();
                int event = findReleasedKey();
                // The first confirm only ends the slide-in animation. A confirm after that marks
                // the selected row in confirmedMenuRows and starts the countdown.
                if (event == 18 || event == 5 || event == 11) {
                    if (slideInDone) {
                        // confirmedMenuRows is created lazily, sized to the current menu, and dropped
                        // again when the selected item is acted on.
                        if (confirmedMenuRows == null) {
                            confirmedMenuRows = new int[menuItems.length];

                            for (int i = 0; i < menuItems.length; ++i)
                                confirmedMenuRows[i] = 0;
                        }

                        confirmedMenuRows[selectedIndex] = 1;
                        confirmTicks = 0;
                    } else {
                        slideInDone = true;
                    }
                }
            }

            updateMenuFade(true);
        }

        if (state == 2) {

            if (arrowDrawn) {
                needsRepaint = true;
                arrowDrawn = false;
            }

            // This forces a full redraw every frame, so the needsRepaint test below always passes.
            needsRepaint = true;

            if (needsRepaint || justResumed) {
                screenGraphics.setColor(0x000000);
                fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);

                // Both title sprites share the x that centres frame 0 of sprite 58.
                int titleX = Screen.HALF_WIDTH - sprites[58].getFrameWidth(0) / 2;
                sprites[57].setPalette(0);

                sprites[57]
                        .drawFrame(screenGraphics, 0, titleX, 33, 0, 0, 0);

                sprites[58].drawFrame(
                        screenGraphics,
                        0,
                        titleX,
                        0,
                        0, 0, 0);

                if (!dialogOpen) {

                    setFontPalette(2, 2);
                    fonts[2].drawString(screenGraphics,
                            getStringAt(65), (Screen.WIDTH >> 1) + 10,
                            Layout.HEADER_Y + 10 + 2, Graphics.HCENTER
                                    | Graphics.VCENTER,
                            true);

                    if (!slideInDone) {
                        // Centres the visible rows, 27 pixels apart, around the list's middle.
                        // With 5 visible rows, topY starts 52 above middle + 6, so the last row
                        // sits 56 below it.
                        int topY = Layout.MENU_TOP
                                + (Layout.MENU_HEIGHT >> 1)
                                + 6
                                - ((menuLength < visibleRows ? menuLength
                                        : visibleRows) - 1) * 13;

                        for (int i = 0; i < (menuLength < visibleRows ? menuLength
                                : visibleRows); ++i) {
                            // The row index wraps at menuLength. Java's % keeps the sign, so
                            // a negative scrollOffset gives a negative idx and that row is
                            // skipped, though topY still advances.
                            int idx = (scrollOffset + i) % menuLength;

                            if (idx >= 0) {
                                // Without itemIds, each row is labelled with string 0 followed
                                // by its 1-based position.
                                String txt = itemIds != null ? getStringAt(menuItems[idx] & 0xfffffff)
                                        : getStringAt(0) + " "
                                                + (idx + 1);

                                // measureText must run before Sprite.measuredWidth is read, since that
                                // field holds the width of the last label set.
                                fonts[2].measureText(txt
                                        .toUpperCase(), null);
                                int txtWidth = Sprite.measuredWidth;
                                int textOffset;
                                int left;
                                int textX;

                                if ((menuItems[idx] & 0x80000000) == 0x80000000) {
                                    textOffset = (sprites[58].getFrameWidth(2) >> 1) - 14;
                                    // Each row starts 200 pixels left of Layout.ROW_ICON_X[i] and moves 40 per
                                    // frame, so it reaches Layout.ROW_ICON_X[i] after 5 frames. The offset is
                                    // capped at 200, so the row never overshoots.
                                    left = Layout.ROW_ICON_X[i] - 200 + rowSlideOffsets[i];
                                    if (left >= Layout.ROW_ICON_X[i]) {
                                        left = Layout.ROW_ICON_X[i];
                                    }
                                    textX = left + textOffset;

                                    // Items slide in one after another from the left
                                    if (i == 0) {
                                        rowSlideOffsets[i] += 40;
                                    } else if (rowSlideOffsets[i - 1] > 100) {
                                        rowSlideOffsets[i] += 40;
                                    }

                                    if (rowSlideOffsets[i] >= 200) {
                                        rowSlideOffsets[i] = 200;
                                    }

                                    setFontPalette(2, 1);

                                    sprites[58].drawFrame(screenGraphics, 2, left, topY
                                            - 8,
                                            0, 0, 0);

                                    fonts[2]
                                            .drawString(screenGraphics, txt
                                                    .toUpperCase(),

                                                    textX, topY,
                                                    Graphics.HCENTER
                                                            | Graphics.VCENTER,
                                                    true);

                                    sprites[58]
                                            .drawFrame(
                                                    screenGraphics,
                                                    6,
                                                    left + 10
                                                            + sprites[58].getFrameWidth(2),
                                                    topY + 9,
                                                    0,
                                                    0, 0);

                                } else if (i + scrollOffset != selectedIndex) {
                                    // Rows other than the selected one use frame 2. The selected
                                    // row uses frame 1, drawn 3 pixels higher.
                                    textOffset = sprites[58].getFrameWidth(2) >> 1;
                                    left = Layout.ROW_ICON_X[i] - 200 + rowSlideOffsets[i];
                                    if (left >= Layout.ROW_ICON_X[i]) {
                                        left = Layout.ROW_ICON_X[i];
                                    }
                                    textX = left + textOffset;

                                    if (i == 0) {
                                        rowSlideOffsets[i] += 40;
                                    } else if (rowSlideOffsets[i - 1] > 100) {
                                        rowSlideOffsets[i] += 40;
                                    }

                                    if (rowSlideOffsets[i] >= 200) {
                                        rowSlideOffsets[i] = 200;
                                    }

                                    setFontPalette(2, 1);

                                    sprites[58].drawFrame(screenGraphics, 2, left, topY
                                            - 8,
                                            0, 0, 0);

                                    if (txtWidth > sprites[58]
                                            .getFrameWidth(2)
                                            - 10) {
                                        // Text too wide for its frame scrolls inside a clip
                                        screenGraphics.setClip(left - 14 + 12,
                                                0,
                                                sprites[58].getFrameWidth(2)
                                                        - 24,
                                                Screen.HEIGHT);

                                        fonts[2].drawString(screenGraphics, txt.
                                                toUpperCase(),
                                                textX + rowTextScroll,
                                                topY,
                                                Graphics.HCENTER
                                                        | Graphics.VCENTER,
                                                true);

                                        // The clip must be restored before the next row, or
                                        // everything drawn afterwards would be cut off.
                                        screenGraphics.setClip(0, 0, Screen.WIDTH,
                                                Screen.HEIGHT);

                                        // rowTextScroll is shared by every overflowing row.
                                        // It moves one pixel left per frame and, once the text has
                                        // fully left, restarts at half the width. For a 120-pixel
                                        // text it runs from 60 down to -121, then back to 60.
                                        if (--rowTextScroll < -txtWidth) {
                                            rowTextScroll = txtWidth >> 1;
                                        }
                                    } else {
                                        fonts[2].drawString(screenGraphics, txt
                                                .toUpperCase(),
                                                textX,
                                                topY, Graphics.HCENTER | Graphics.VCENTER,
                                                true);

                                    }

                                    if ((menuItems[idx] & 0x20000000) == 0x20000000) {
                                        setFontPalette(2, 3);

                                    }

                                } else {

                                    textOffset = sprites[58].getFrameWidth(1) >> 1;

                                    left = Layout.ROW_ICON_X[i] - 200 + rowSlideOffsets[i];
                                    if (left >= Layout.ROW_ICON_X[i]) {
                                        left = Layout.ROW_ICON_X[i];
                                    }
                                    textX = left + textOffset;

                                    if (i == 0) {
                                        rowSlideOffsets[i] += 40;
                                    } else if (rowSlideOffsets[i - 1] > 100) {
                                        rowSlideOffsets[i] += 40;
                                    }

                                    if (rowSlideOffsets[i] >= 200) {
                                        rowSlideOffsets[i] = 200;
                                    }

                                    setFontPalette(2, 0);

                                    sprites[58].drawFrame(screenGraphics, 1, left, topY
                                            - 11,
                                            0, 0, 0);

                                    if (txtWidth > sprites[58]
                                            .getFrameWidth(1)
                                            - 12) {
                                        screenGraphics.setClip(left + 12,
                                                0,
                                                sprites[58].getFrameWidth(1)
                                                        - 24,
                                                Screen.HEIGHT);

                                        fonts[2].drawString(screenGraphics, txt
                                                .toUpperCase(),
                                                textX
                                                        + rowTextScroll,
                                                topY,
                                                Graphics.HCENTER
                                                        | Graphics.VCENTER,
                                                true);

                                        screenGraphics.setClip(0, 0, Screen.WIDTH,
                                                Screen.HEIGHT);

                                        if (--rowTextScroll < -txtWidth) {
                                            rowTextScroll = txtWidth >> 1;
                                        }
                                    } else {

                                        fonts[2].drawString(screenGraphics, txt.
                                                toUpperCase(),
                                                textX, topY, Graphics.HCENTER | Graphics.VCENTER,
                                                true);
                                    }

                                    if ((menuItems[idx] & 0x20000000) == 0x20000000) {
                                        setFontPalette(2, 3);

                                    }

                                }

                                // Rows flagged 0x40000000 get an arrow after their frame. A true
                                // result from drawArrow forces a repaint on the next frame through
                                // arrowDrawn.
                                if ((menuItems[idx] & 0x40000000) == 0x40000000) {
                                    int frameWidth
                                            = sprites[58]
                                                    .getFrameWidth(
                                                            idx == selectedIndex ? 1
                                                                    : 2);

                                    arrowDrawn = Menu.drawArrow(
                                            screenGraphics,
                                            iconImages[1],
                                            Layout.ROW_ICON_X[i] + frameWidth + 3,
                                            topY - 4, 0x0014);

                                }
                            }

                            topY += 27;

                            int max = (menuLength < visibleRows ? menuLength
                                    : visibleRows);
                            // This runs inside the loop, so max is at least 1. Once the last
                            // visible row has fully slid in, later frames draw with
                            // drawLeftAlignedList instead.
                            if (rowSlideOffsets[max - 1] >= 200) {
                                slideInDone = true;
                            }
                        }
                    } else {
                        drawLeftAlignedList(Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 1));
                    }

                    setClipRect(screenGraphics, 0, 0, Screen.WIDTH,
                            Screen.HEIGHT);
                }

                needsRepaint = false;
            }
        }
    }

    private static void drawMenuItems(int[] items, int middleY, int unused) {
        // Line count of each item once wrapped
        int[] lineCounts = new int[items.length];

        int totalHeight = 0;
        final int n = items.length;
        int lineHeight = fonts[1].getLineHeight() + fonts[1].getLineSpacing();

        for (int i = 0; i < items.length; ++i) {
            String txt = getStringAt(items[i]);

            // Each string is formatted with the MIDlet-Version application property as its only
            // argument.
            txt = formatMessage(txt,
                    new String[]{midlet.getAppProperty("MIDlet-Version")});

            lineCounts[i] = fonts[1].wrapText(txt, Screen.WIDTH - 16, false)[0];
            totalHeight += lineHeight * lineCounts[i];
        }

        // Centres the block on middleY using the total line height plus 10-pixel gaps, halved.
        // For 3 items of 2 lines each with a 12-pixel line height, the block is 72 + 20 = 92
        // pixels, so y starts 46 above middleY.
        int y = middleY - (totalHeight + 10 * (n - 1)) / 2;

        for (int i = 0; i < items.length; ++i) {
            String txt = getStringAt(items[i]);

            txt = formatMessage(txt,
                    new String[]{midlet.getAppProperty("MIDlet-Version")});

            wrappedLines = fonts[1].wrapText(txt, canvasWidth - 16, false);

            fonts[1].drawWrappedText(
                    screenGraphics,
                    txt,
                    wrappedLines,
                    Layout.HELP_TEXT_X,
                    y, 0, 999,
                    Graphics.TOP | Graphics.HCENTER, -1);

            // Advances by the item's wrapped height plus the same 10-pixel gap used in the
            // centring above.
            y += lineHeight * lineCounts[i] + 10;
        }
    }

    /**
     * Maps levels 0 to 5 in pairs to 1, 2 and 3, and levels 6, 7 and 8 to 1, 2 and 3. Any other
     * level gives 3.
     */
    static int levelMusicTrack() {

        switch (currentLevel) {
            case 0:
            case 1:
                return 1;

            case 2:
            case 3:
                return 2;

            case 4:
            case 5:
                return 3;

            case 6:
                return 1;

            case 7:
                return 2;

            case 8:
                return 3;
        }
        return 3;
    }

    /**
     * Uses the same phases as the menus: state 0 sets up, 1 reads keys and 2 draws.
     */
    private static void handleUpgradePrompt(int state) {
        if (state == 0) {
            setSoftKeys(23, 24, false);

            loadingType = 17;

        }
        if (state == 1) {
            int event = findReleasedKey();
            // Keys 18, 5 and 11 confirm here as in the menus, and 19 goes back.
            if (event == 18 || event == 5 || event == 11) {
                // After the last regular level the game wraps to level 0 and issues command 7.
                // Otherwise the state is reset and command 5 is issued.
                if (currentLevel > 5) {
                    currentLevel = 0;
                    playTone(7);
                    requestState(7);
                } else {
                    clearCheckpoint();
                    targetState = 13;
                    loadingType = 1;
                    requestState(5);
                }
            } else if (event == 19) {
                playTone(7);
                requestState(17);
            }
        }
        if (state == 2) {

            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
            setFontPalette(2, 0);
            fonts[2].drawString(screenGraphics, "WIP VERSION", Screen.HALF_WIDTH, 70,
                    Graphics.TOP | Graphics.HCENTER, true);

            setFontPalette(1, 0);
            fonts[1].drawString(screenGraphics, "BACK TO GAME UPGRADE   ",
                    Screen.HALF_WIDTH,
                    150, Graphics.TOP | Graphics.HCENTER, true);

            fonts[1].drawString(screenGraphics, "SELECT TO NEXT LEVEL   ",
                    Screen.HALF_WIDTH,
                    180, Graphics.TOP | Graphics.HCENTER, true);
        }
    }

    /**
     * Level select uses the same phases as handleMenu.
     */
    private void handleLevelSelect(int state) {

        if (state == 0) {
            initMenu(4, levelMenuIds, 5);

            setSoftKeys(23, 24, false);

            // Capping highestLevel at 6 keeps at most the first seven entries before the loop removes
            // every entry after index highestLevel.
            if (highestLevel > 6) {
                highestLevel = 6;
            }
            // Hide the levels that are not unlocked yet
            for (int i = highestLevel + 1; i < levelMenuIds.length; i++) {
                removeMenuItem(levelMenuIds[i], true);
            }

            if (highestLevel > 8) {
                highestLevel = 8;
            }
            // At 6 the entry at index 6 is removed too, leaving levels 0 to 5.
            if (highestLevel == 6) {
                removeMenuItem(levelMenuIds[6], true);
            }

            fadeDirection = 1;

            fadeTimer = 0L;
            needsRepaint = true;
        }
        if (state == 3) {
            savedMenuIndices[0] = selectedIndex;
        }
        if (state == 1) {
            // A pending command only restarts the fade; keys are read again on the next frame.
            if (dialogClosed) {
                dialogClosed = false;
                fadeTimer = 0L;
                fadeDirection = 1;
            } else {
                navigateMenu();
                int event = findReleasedKey();
                if (event == 18 || event == 5 || event == 11) {
                    // The selected row index is used as the level number. This holds because only
                    // entries after highestLevel are removed.
                    currentLevel = selectedIndex;
                    clearCheckpoint();

                    runEnded = false;

                    // Once more than five levels are free, or for levels 4 and 5, the choice goes
                    // through state 20. Levels 0 to 2 start directly with altLayout false, and
                    // level 3 with altLayout true.
                    if (highestLevel > 5 || currentLevel == 4 || currentLevel == 5) {
                        fadeAction = 4;
                        targetState = 20;

                    } else if (currentLevel == 0 || currentLevel == 1
                            || currentLevel == 2) {
                        fadeAction = 1;
                        targetState = 13;
                        loadingType = 1;
                        altLayout = false;
                    } else if (currentLevel == 3) {
                        fadeAction = 1;
                        targetState = 13;
                        loadingType = 1;
                        altLayout = true;
                    }
                    savedMenuIndices[1] = 0;

                } else if (event == 19) {
                    playTone(7);
                    fadeAction = 4;
                    targetState = 7;
                }
            }

            updateMenuFade(true);
        }
        if (state == 2) {
            if (needsRepaint || justResumed) {
                screenGraphics.setColor(0x000000);

                fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);

                int titleX = Screen.HALF_WIDTH - sprites[58].getFrameWidth(0) / 2;

                sprites[57].drawFrame(screenGraphics, 0, titleX, 33,
                        0, 0, 0);

                sprites[58].drawFrame(
                        screenGraphics,
                        0, titleX,
                        0,
                        0, 0, 0);

                if (!dialogOpen) {

                    setFontPalette(2, 2);
                    fonts[2].drawString(screenGraphics,
                            getStringAt(76), (Screen.WIDTH >> 1) + 10,
                            Layout.HEADER_Y + 10 + 2, Graphics.HCENTER
                                    | Graphics.VCENTER,
                            true);

                    drawCenteredList(Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 1));

                    setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                }

                needsRepaint = false;

            }
        }
    }

    // Phase 0 sets the menu up, 1 handles keys, 2 paints, 3 stores the selection.
    private void handleBonusLevelSelect(int state)
    {
        if(state == 0)
        {
            // The loop below reads levelMenuIds[0] to levelMenuIds[5], so that array needs at least six
            // entries.
            initMenu(4, levelMenuIds, 5);
            for (int index = 0; index < 6; index++)
            {
                removeMenuItem(levelMenuIds[index], true);
            }
            setSoftKeys(23, 24, false);
            fadeDirection = 1;
            fadeTimer = 0L;
            needsRepaint = true;
        }
        if(state == 3)
             {
            savedMenuIndices[0] = selectedIndex;
        }
        if(state == 1)
        {
            // A pending input is used up here without acting on any key. It only restarts the
            // fade.
            if(dialogClosed)
            {
                dialogClosed = false;
                fadeTimer = 0L;
                fadeDirection = 1;
            }
            else
            {
                navigateMenu();
                int key;
                // Codes 18, 5 and 11 are all accepted as a selection, and 19 backs out with tone
                // 7. Every menu handler here treats these codes the same way.
                if((key = findReleasedKey()) == 18 || key == 5 || key == 11)
                {
                    // Rows map to levels starting at 6, so row 0 starts level 6 and row 2 starts
                    // level 8.
                    currentLevel = selectedIndex + 6;
                    clearCheckpoint();
                    fadeAction = 4;
                    targetState = 20;
                    // This resets the mode menu's stored selection, which handlePauseOptions writes to
                    // savedMenuIndices[1] in phase 3.
                    savedMenuIndices[1] = 0;
                }
                else if(key == 19)
                {
                    playTone(7);
                    fadeAction = 4;
                    targetState = 7;
                }
            }
            // The fade is updated on every key phase, whether or not a key was released.
            updateMenuFade(true);
        }
        if(state == 2)
        {
            // Painting only happens when phase 0 requested it or something marked the screen
            // dirty.
            if(needsRepaint || justResumed)
            {
                screenGraphics.setColor(0);
                fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                sprites[57].drawFrame(screenGraphics, 0, 0, 33, 0, 0, 0);
                sprites[58].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                if(!dialogOpen)
                {
                    int rowY = Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 1);
                    // The first row is lifted (n-1)*22 above the middle of the menu area. Here n
                    // is the number of rows shown, the smaller of menuLength and visibleRows.
                    rowY -= ((menuLength < visibleRows ? menuLength : visibleRows) - 1) * 22;
                    screenGraphics.setColor(-1);
                    drawTriangle(Screen.WIDTH >> 1, rowY - 16, 0, 5);
                    for (int row = 0; row < (menuLength < visibleRows ? menuLength : visibleRows); row++)
                    {
                        int item;
                        // Java's % keeps the sign of the left operand, so a negative scrollOffset
                        // gives a negative index. Such rows are skipped but still advance rowY.
                        // When menuLength is zero the loop never runs, so the modulo cannot
                        // divide by zero.
                        if((item = (scrollOffset + row) % menuLength) >= 0)
                        {
                            // The low 28 bits of menuItems hold a string id, and the top three bits
                            // are flags tested below. Without itemIds, a label is built from
                            // string 0 and the 1-based item number, so item 2 shows as that string
                            // followed by " 3".
                            String label = itemIds != null ? getStringAt(menuItems[item] & 0xfffffff) : getStringAt(0) + " " + (item + 1);
                            fonts[2].measureText(label.toUpperCase(), null);
                            // Masking with the sign bit leaves a negative int, which is why the
                            // result is compared with Integer.MIN_VALUE.
                            if((menuItems[item] & 0x80000000) == Integer.MIN_VALUE)
                            {
                                setFontPalette(2, 2);
                                // Shift binds looser than minus, so this is (Screen.WIDTH - frame
                                // width) >> 1, which centres the frame.
                                sprites[58].drawFrame(screenGraphics, 2, Screen.WIDTH - sprites[58].getFrameWidth(2) >> 1, rowY - 8, 0, 0, 0);
                                fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.WIDTH >> 1, rowY, 3, true);
                            }
                            else if(row + scrollOffset == selectedIndex)
                            {
                                setFontPalette(2, 0);
                                sprites[58].drawFrame(screenGraphics, 1, Screen.WIDTH - sprites[58].getFrameWidth(1) >> 1, rowY - 11, 0, 0, 0);
                                fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.WIDTH >> 1, rowY, 3, true);
                                if((menuItems[item] & 0x20000000) == 536870912)
                                {
                                    setFontPalette(2, 3);
                                }
                            }
                            else
                            {
                                setFontPalette(2, 1);
                                sprites[58].drawFrame(screenGraphics, 2, Screen.WIDTH - sprites[58].getFrameWidth(2) >> 1, rowY - 8, 0, 0, 0);
                                fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.WIDTH >> 1, rowY, 3, true);
                                if((menuItems[item] & 0x20000000) == 536870912)
                                {
                                    setFontPalette(2, 3);
                                }
                            }
                            // Bit 30 adds an icon to the row, and drawArrow's result is kept in
                            // arrowDrawn.
                            if((menuItems[item] & 0x40000000) == 1073741824)
                            {
                                arrowDrawn = Menu.drawArrow(screenGraphics, iconImages[1], Layout.ROW_ICON_X[row] + 3, rowY - 4, 24);
                            }
                        }
                        rowY += 45;
                    }
                    // This undoes the last step so rowY points at the last drawn row, and the
                    // lower triangle goes below it.
                    rowY -= 45;
                    screenGraphics.setColor(-1);
                    drawTriangle(Screen.WIDTH >> 1, rowY + 32, 1, 5);
                    setFontPalette(2, 0);
                    for (int row = 0; row < 3; row++)
                    {
                        Sprite font = fonts[2];
                        String text = getStringAt(227);
                        // This draws three scores from bonusBestScores[0..2], each inserted into string
                        // 227, spaced 45 pixels apart like the list rows.
                        String score = String.valueOf(bonusBestScores[row]);
                        text = formatMessage(text, new String[]{score});
                        font.drawString(screenGraphics, text, Layout.SCORE_X, 98 + row * 45, 3, true);
                    }
                    // This restores a full-screen clip once drawing is done.
                    setClipRect(0, 0, Screen.WIDTH, Screen.HEIGHT, screenGraphics);
                    setFontPalette(2, 2);
                    fonts[2].drawString(screenGraphics, getStringAt(176), (Screen.WIDTH >> 1) + 10, Layout.HEADER_Y + 10 + 2, 3, true);
                }
                // The flag is cleared even when dialogOpen caused the list to be skipped.
                needsRepaint = false;
            }
        }
    }

    private void handlePauseOptions(int state)
    {
        if(state == 0)
        {
            initMenu(1, optionsMenuIds, 5);
            removeMenuItem(79, true);
            setSoftKeys(23, 24, false);
            selectedIndex = 0;
            fadeDirection = 1;
            fadeTimer = 0L;
            needsRepaint = true;
        }
        if(state == 3)
             {
            savedMenuIndices[1] = selectedIndex;
        }
        if(state == 1)
        {
            navigateMenu();
            int key;
            if((key = findReleasedKey()) == 18 || key == 5 || key == 11)
            {
                // The chosen row is matched by its string id: 82 opens the toggle menu as type 1
                // and 83 as type 4. The toggle menu then shows that same string as its title. Any
                // other id leaves the screen unchanged.
                if((menuItems[selectedIndex] & 0xfffffff) == 82)
                {
                    fadeAction = 4;
                    targetState = 12;
                    menuType = 1;
                }
                else if((menuItems[selectedIndex] & 0xfffffff) == 83)
                {
                    fadeAction = 4;
                    targetState = 12;
                    menuType = 4;
                }
            }
            else if(key == 19)
            {
                playTone(7);
                fadeAction = 4;
                targetState = 10;
            }
            updateMenuFade(true);
        }
        if(state == 2)
        {
            if(needsRepaint || justResumed)
            {
                renderFrame();
                sprites[60].drawFrame(screenGraphics, 11, 0, 0, 0, 0, 0);
                fonts[2].drawString(screenGraphics, getStringAt(69), (Screen.WIDTH >> 1) - 20, (Screen.HEIGHT >> 1) - 42, 3, true);
                int rowY = Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 1);
                // Rows are 24 apart, so lifting the start by (n-1)*12 centres the list. With 3
                // rows, they land at mid-24, mid and mid+24.
                rowY -= ((menuLength < visibleRows ? menuLength : visibleRows) - 1) * 12;
                screenGraphics.setColor(-1);
                drawTriangle((Screen.WIDTH >> 1) - 3, rowY - 24, 0, 5);
                for (int row = 0; row < (menuLength < visibleRows ? menuLength : visibleRows); row++)
                {
                    int item;
                    if((item = (scrollOffset + row) % menuLength) >= 0)
                    {
                        String label = itemIds != null ? getStringAt(menuItems[item] & 0xfffffff) : getStringAt(0) + " " + (item + 1);
                        fonts[2].measureText(label.toUpperCase(), null);
                        if((menuItems[item] & 0x80000000) == Integer.MIN_VALUE)
                        {
                            setFontPalette(2, 4);
                            drawBarRow(2, 60, label.toUpperCase(), (Screen.WIDTH >> 1) - 40, rowY - 8, 6, 6, 7, 8);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), (Screen.WIDTH >> 1) - 30, rowY, 6, true);
                        }
                        else if(row + scrollOffset == selectedIndex)
                        {
                            // Sprite.measuredWidth comes from the measureText call just above, so
                            // the bar is centred on this label. For example, a 60-pixel label on a
                            // 176-pixel screen starts at (176-60)>>1 = 58.
                            drawBarRow(2, 60, label.toUpperCase(), Screen.WIDTH - Sprite.measuredWidth >> 1, rowY - 8, 6, 3, 4, 5);
                            setFontPalette(2, 0);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.WIDTH >> 1, rowY, 3, true);
                            if((menuItems[item] & 0x20000000) == 536870912)
                            {
                                setFontPalette(2, 3);
                            }
                        }
                        else
                        {
                            setFontPalette(2, 4);
                            drawBarRow(2, 60, label.toUpperCase(), Screen.WIDTH - Sprite.measuredWidth >> 1, rowY - 8, 6, 6, 7, 8);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.WIDTH >> 1, rowY, 3, true);
                            if((menuItems[item] & 0x20000000) == 536870912)
                            {
                                setFontPalette(2, 3);
                            }
                        }
                        if((menuItems[item] & 0x40000000) == 1073741824)
                        {
                            arrowDrawn = Menu.drawArrow(screenGraphics, iconImages[1], Layout.ROW_ICON_X[row] + 3, rowY - 4, 24);
                        }
                    }
                    rowY += 24;
                }
                rowY -= 24;
                screenGraphics.setColor(-1);
                drawTriangle((Screen.WIDTH >> 1) - 3, rowY + 24, 1, 5);
                setClipRect(0, 0, Screen.WIDTH, Screen.HEIGHT, screenGraphics);
                needsRepaint = false;
            }
        }
    }

    private void handleToggleMenu(int state)
    {
        if(state == 0)
        {
            initMenu(-1, onOffMenuIds, 5);
            // This preselects row 0 when the option is on and row 1 when it is off. Any other
            // menuType keeps whatever selectedIndex initMenu left.
            switch(menuType)
            {
                case 1:
                    selectedIndex = musicOn ? 0 : 1;
                    break;
                case 4:
                    selectedIndex = effectsOn ? 0 : 1;
                    break;
            }
            setSoftKeys(23, 24, false);
            fadeDirection = 1;
            fadeTimer = 0L;
            needsRepaint = true;
        }
        if(state == 1)
        {
            navigateMenu();
            int key;
            if((key = findReleasedKey()) == 18 || key == 5 || key == 11)
            {
                // String id 84 turns the option on and 85 turns it off, and each change is saved
                // at once. Selecting, with or without a change, and backing out both lead to
                // targetState 11.
                if((menuItems[selectedIndex] & 0xfffffff) == 84)
                {
                    switch(menuType)
                    {
                        case 1:
                            musicOn = true;
                            playEffect(0, 7, false);
                            saveOptions();
                            break;
                        case 4:
                            effectsOn = true;
                            playEffect(0, 7, false);
                            saveOptions();
                    }
                }
                else if((menuItems[selectedIndex] & 0xfffffff) == 85)
                {
                    switch(menuType)
                    {
                        case 1:
                            // Switching musicOn off also calls stopMusic(0). Switching sound off
                            // does not stop music.
                            stopMusic(0);
                            musicOn = false;
                            saveOptions();
                            break;
                        case 4:
                            effectsOn = false;
                            saveOptions();
                    }
                }
                fadeAction = 4;
                targetState = 11;
            }
            else if(key == 19)
            {
                playTone(7);
                fadeAction = 4;
                targetState = 11;
            }
            updateMenuFade(true);
        }
        if(state == 2)
        {
            if(needsRepaint || justResumed)
            {
                renderFrame();
                sprites[60].drawFrame(screenGraphics, 11, 0, 0, 0, 0, 0);
                switch(menuType)
                {
                    case 1:
                        fonts[2].drawString(screenGraphics, getStringAt(82), (Screen.WIDTH >> 1) - 20, (Screen.HEIGHT >> 1) - 42, 3, true);
                        break;
                    case 4:
                        fonts[2].drawString(screenGraphics, getStringAt(83), (Screen.WIDTH >> 1) - 20, (Screen.HEIGHT >> 1) - 42, 3, true);
                }

                int rowY = Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 1);
                rowY -= ((menuLength < visibleRows ? menuLength : visibleRows) - 1) * 12;
                screenGraphics.setColor(-1);
                drawTriangle((Screen.WIDTH >> 1) - 14, rowY - 24, 0, 5);
                for (int row = 0; row < (menuLength < visibleRows ? menuLength : visibleRows); row++)
                {
                    int item;
                    if((item = (scrollOffset + row) % menuLength) >= 0)
                    {
                        String label = itemIds != null ? getStringAt(menuItems[item] & 0xfffffff) : getStringAt(0) + " " + (item + 1);
                        fonts[2].measureText(label.toUpperCase(), null);
                        if(row + scrollOffset == selectedIndex)
                        {
                            drawBarRow(2, 60, label.toUpperCase(), (Screen.WIDTH >> 1) - 22, rowY - 8, 35, 3, 4, 5);
                            setFontPalette(2, 3);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), (Screen.WIDTH >> 1) - 22, rowY, 6, true);
                            if((menuItems[item] & 0x20000000) == 536870912)
                            {
                                // The palette is changed after the label is drawn, so it only
                                // affects later drawing.
                                fonts[2].setPalette(3);
                            }
                        }
                        else
                        {
                            setFontPalette(2, 4);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), (Screen.WIDTH >> 1) - 22, rowY, 6, true);
                            if((menuItems[item] & 0x20000000) == 536870912)
                            {
                                fonts[2].setPalette(3);
                            }
                        }
                        if((menuItems[item] & 0x40000000) == 1073741824)
                        {
                            arrowDrawn = Menu.drawArrow(screenGraphics, iconImages[1], Layout.ROW_ICON_X[row] + 3, rowY - 4, 24);
                        }
                    }
                    rowY += 24;
                }
                rowY -= 24;
                screenGraphics.setColor(-1);
                drawTriangle((Screen.WIDTH >> 1) - 14, rowY + 24, 1, 5);
                setClipRect(0, 0, Screen.WIDTH, Screen.HEIGHT, screenGraphics);
                needsRepaint = false;
            }
        }
    }

    private static void handleSystemMenu(int state)
    {
        if(state == 0)
        {
            setSoftKeys(-1, -1, false);
            Menu.open();
        }
        if(state == 1)
        {
            int key = findReleasedKey();
            // Translate the released key into the menu's own action code
            int action = 0;
            // Each action is reached by two key codes, or three for 25. A key not listed here
            // passes action 0.
            switch(key)
            {
                case 2:
                case 14:
                    action = 32;
                    break;
                case 3:
                case 10:
                    action = 23;
                    break;
                case 4:
                case 12:
                    action = 24;
                    break;
                case 1:
                case 8:
                    action = 21;
                    break;
                case 18:
                case 5:
                case 11:
                    action = 25;
                    break;
                case 19:
                    action = 26;
            }

            // Command 7 is queued only when Menu reports that it handled the action.
            if(Menu.handleKey(action))
            {
                requestState(7);
            }
        }
        if(state == 2)
        {
            // Any Throwable from Menu.paint, errors included, is dropped here, so a painting
            // failure never leaves the paint phase.
            try
            {
                Menu.paint(screenGraphics);
            }
            catch(Throwable ignored)
            {
            }
        }
        if(state == 4)
        {
            Menu.setActive(false);
        }
        if(state == 5)
        {
            Menu.setActive(true);
        }
    }

    private static void handleEndingNotice(int state)
    {
        if(state == 0)
        {
            setSoftKeys(-1, 25, false);
            needsRepaint = true;
        }
        if(state == 3)
        {
            endingSeen = false;
        }
        if(state == 1)
        {
            int key;
            // Only key 18 leaves this screen, and codes 5 and 11 are ignored here.
            if((key = findReleasedKey()) == 18)
            {
                requestState(23);
            }
        }
        if(state == 2)
        {
            if(needsRepaint | justResumed)
            {
                // The flag is cleared before drawing, so the text is drawn once until justResumed is set
                // again.
                needsRepaint = false;
                screenGraphics.setColor(0);
                // This screen uses a fixed 176x220 area, and the text is centred at 88,110, half
                // of each dimension.
                screenGraphics.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                String text = getStringAt(241);
                setFontPalette(2, 0);
                // A wrap width of 166 leaves 5 pixels on each side of 176. The line breaks from
                // wrapText are kept in wrappedLines and passed to drawText.
                wrappedLines = fonts[2].wrapText(text, 166, false);
                fonts[2].drawWrappedText(screenGraphics, text, wrappedLines, Screen.HALF_WIDTH, Screen.HEIGHT / 2, 0, 999, 3, -1);
            }
        }
    }

    private static void handleNotifyScreen(int state)
    {
        if(state == 0)
        {
            setSoftKeys(-1, 25, false);
            needsRepaint = true;
        }
        if(state == 3)
        {
            finalStagePassed = false;
        }
        if(state == 1)
        {
            int key;
            if((key = findReleasedKey()) == 18)
            {
                // Key 18 queues command 7 here, where the loading screen queues 23.
                requestState(7);
            }
        }
        if(state == 2)
        {
            if(needsRepaint | justResumed)
            {
                needsRepaint = false;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
                String text = getStringAt(223);
                setFontPalette(2, 0);
                // The wrap width here comes from notifyTextWidth rather than a constant.
                wrappedLines = fonts[2].wrapText(text, notifyTextWidth, false);
                fonts[2].drawWrappedText(screenGraphics, text, wrappedLines, Screen.HALF_WIDTH, Screen.HEIGHT / 2, 0, 999, 3, -1);
            }
        }
    }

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
        arrowKeyMap = new Hashtable();
        (keyCodeMap = new Hashtable()).put(new Integer(KEY_NUM0), new Integer(6));
        keyCodeMap.put(new Integer(KEY_NUM1), new Integer(7));
        keyCodeMap.put(new Integer(KEY_NUM2), new Integer(1));
        keyCodeMap.put(new Integer(KEY_NUM3), new Integer(9));
        keyCodeMap.put(new Integer(KEY_NUM4), new Integer(3));
        keyCodeMap.put(new Integer(KEY_NUM5), new Integer(5));
        keyCodeMap.put(new Integer(KEY_NUM6), new Integer(4));
        keyCodeMap.put(new Integer(KEY_NUM7), new Integer(13));
        keyCodeMap.put(new Integer(KEY_NUM8), new Integer(2));
        keyCodeMap.put(new Integer(KEY_NUM9), new Integer(15));
        keyCodeMap.put(new Integer(KEY_POUND), new Integer(17));
        keyCodeMap.put(new Integer(KEY_STAR), new Integer(16));
        keyCodeMap.put(new Integer(-6), new Integer(18));
        keyCodeMap.put(new Integer(-7), new Integer(19));
        arrowKeyMap.put(new Integer(-5), new Integer(5));
        arrowKeyMap.put(new Integer(-1), new Integer(1));
        arrowKeyMap.put(new Integer(-2), new Integer(2));
        arrowKeyMap.put(new Integer(-3), new Integer(3));
        arrowKeyMap.put(new Integer(-4), new Integer(4));
        lastPaintTime = System.currentTimeMillis();
        lastTickTime = lastPaintTime;
        levelsUnlocked = false;
        // These entries replace the earlier ones for the digits 2, 4, 6, 8 and 5, so those keys
        // report 8, 10, 12, 14 and 11.
        mapKey(false, KEY_NUM2, 8);
        mapKey(false, KEY_NUM4, 10);
        mapKey(false, KEY_NUM6, 12);
        mapKey(false, KEY_NUM8, 14);
        mapKey(false, KEY_NUM5, 11);
        currentState = 1;
        previousState = -1;
        nextState = -1;
        stateChangePending = false;
        stateEnterPending = true;
        frameCounter = 0;
        splashTimer = 0;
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
        canvasWidth = Screen.WIDTH;
        canvasHeight = Screen.HEIGHT;
        // The key arrays exist only from here on; until then the key handlers and clearKeys return
        // without doing anything.
        keySnapshot = new byte[keyCount];
        keyState = new byte[keyCount];
        long seed = System.currentTimeMillis();
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
        threadState = 0;
        new Thread(this).start();
    }

    protected static void pauseGame() {
        if (!appPaused) {
            appPaused = true;
            SoundPlayer.pauseAll();
        }
    }

    protected final void resumeGame() {
        if (!appPaused) {
            return;
        }
        long now;
        frameStartTime = now = System.currentTimeMillis();
        lastPaintTime = now;
        lastTickTime = now;
        appPaused = false;
        setupDisplay();
        justResumed = true;
        if (!painting) {
            repaint();
        }
        clearKeys();
    }

    public final void sizeChanged(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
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
                if (!appPaused) {
                    repaint();
                    // serviceRepaints waits for paint, so the key snapshot and frameTime are
                    // updated before this tick's logic runs.
                    serviceRepaints();
                    // justResumed is set by resumeGame and cleared at the end of the tick, so the music
                    // restarts only on the first tick after returning.
                    if (justResumed) {
                        if (currentState == 15 || currentState == 6 || currentState == 20 || currentState == 21
                                || currentState == 8 || currentState == 14 || currentState == 19 && previousState != 10
                                || currentState == 7 || currentState == 9) {
                            playMusicTrack(0, true);
                        }
                        if (currentState == 17) {
                            playMusicTrack(0, true);
                        }
                        if (currentState == 13 && cutsceneActive) {
                            playMusicTrack(levelMusicTrack(), false);
                        }
                        if (currentState == 16) {
                            if (previousState == 17) {
                                playMusicTrack(0, true);
                            } else {
                                playMusicTrack(levelMusicTrack(), false);
                            }
                        }
                    }
                    startTimer(6);
                    dotPhase++;
                    // Message 3 must reach the state being left while currentState still names it.
                    // Message 0 then reaches the new state in the same tick, with frameCounter and
                    // splashTimer reset.
                    if (stateChangePending) {
                        handleMessage(3);
                        stateChangePending = false;
                        stateEnterPending = true;
                        // previousState keeps the state that was just left; the music choice above
                        // reads it.
                        previousState = currentState;
                        currentState = nextState;
                        nextState = -1;
                    }
                    if (stateEnterPending) {
                        stateEnterPending = false;
                        frameCounter = 0;
                        splashTimer = 0;
                        handleMessage(0);
                    }
                    if (dialogOpen) {
                        int releasedKey = findReleasedKey();
                        if (dialogKind == 1) {
                            if (justResumed) {
                                dialogChoice = dialogDefaultChoice;
                                needsRepaint = true;
                            }
                            // Both the direction keys and their digit equivalents switch the
                            // highlighted option between 0 and 1. A value of 2 also moves to 1.
                            if (releasedKey == 2 || releasedKey == 14 || releasedKey == 1 || releasedKey == 8) {
                                playTone(SOUND_CURSOR);
                                dialogChoice = (dialogChoice + 1) % 2;
                                needsRepaint = true;
                            }
                        }
                        handled:
                        {
                            if (releasedKey == 18 || releasedKey == 5 || releasedKey == 11) {
                                fadeAction = 3;
                                dialogClosed = true;
                                // Confirming dialog 43 with option 1 ends the application and
                                // skips updateMenuFade for this tick.
                                if (dialogTextId == 43 && dialogChoice == 1) {
                                    GloftIRO2.instance.destroyApp(true);
                                    break handled;
                                }
                            }
                            if (dialogKind == 1 && dialogCancelable && releasedKey == 19) {
                                playTone(7);
                                dialogClosed = true;
                                fadeAction = 3;
                                dialogChoice = 2;
                            }
                            updateMenuFade(true);
                        }
                        // If updateMenuFade closed the dialog, the normal update still runs in this
                        // same tick.
                        if (!dialogOpen) {
                            handleMessage(1);
                        }
                    } else {
                        handleMessage(1);
                    }
                    frameCounter++;
                    splashTimer += frameTime;
                    SoundPlayer.update();
                    stopTimer(6);
                    justResumed = false;
                    long now = System.currentTimeMillis();
                    // If the clock has gone backwards, lastTickTime is clamped so the elapsed time
                    // is never negative.
                    lastTickTime = Math.min(lastTickTime, now);
                    // Pads each tick to frameDelayMs. A tick that took 12 ms with a delay of 50
                    // sleeps 38 ms. The sleep is never below 1 ms.
                    Thread.sleep(Math.max(1L, frameDelayMs - (now - lastTickTime)));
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
        keySnapshot = null;
        keyState = null;
        stringTableBytes = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        paintGraphics = g;
        if (appPaused) {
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
            keySnapshot[i] = keyState[i];
            if (keyState[i] != 0) {
                // A negative value is shown for exactly one snapshot, then cleared.
                if (keyState[i] < 0) {
                    keyState[i] = 0;
                } else if (keyState[i] < 126) {
                    if (keyState[i] == 1) {
                        keyPressTime = frameStartTime;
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
                messageTimer -= frameTime;
            }
            clearKeys();
        }
        frameStartTime = System.currentTimeMillis();
        // Frame time is clamped to 0..1000 ms, so a clock jump or a long stall cannot push timers
        // forward by more than one second.
        frameTime = (int) (frameStartTime - lastPaintTime);
        if (frameTime < 0) {
            frameTime = 0;
        }
        if (frameTime > 1000) {
            frameTime = 1000;
        }
        lastPaintTime = frameStartTime;
        totalTime = totalTime + frameTime;
        frameCount++;
        try {
            lastPaintGraphics = g;
            screenGraphics = g;
            startTimer(8);
            if (dialogOpen) {
                if (needsRepaint || justResumed) {
                    handleMessage(2);
                    // The subtraction binds before the shift, so the bar is centred. With width
                    // 176 and fadeTimer 150 the bar is 88 wide at x 44; an fadeTimer of 300
                    // fills the width.
                    int barWidth = (int) (Screen.WIDTH * fadeTimer / 300L);
                    int barX = Screen.WIDTH - barWidth >> 1;
                    setClipRect(screenGraphics, barX, 0, barWidth, Screen.HEIGHT);
                    int centerY = Layout.POPUP_CENTER_Y;
                    int boxHeight = dialogTextHeight + 32;
                    if (dialogKind == 0) {
                        setFillColor(-2147483393);
                        // The fill is inset by one pixel on each side, so the border drawn next
                        // frames it without overlap.
                        drawClipped(screenGraphics, Layout.POPUP_LEFT + 1, Layout.POPUP_CENTER_Y - (boxHeight >> 1) + 1, Layout.POPUP_WIDTH - 1, boxHeight - 1);
                        screenGraphics.setColor(-1);
                        drawRectangle(Layout.POPUP_LEFT, Layout.POPUP_CENTER_Y - (boxHeight >> 1), Layout.POPUP_WIDTH, boxHeight);
                        fonts[2].drawString(screenGraphics, currentText, Screen.WIDTH >> 1, centerY, 3, 0, currentText.length());
                    } else if (dialogKind == 1) {
                        if (currentState == 17) {
                            screenGraphics.setColor(0);
                            fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        }
                        // The two-option box is 76 pixels taller than the message-only box.
                        boxHeight += 76;
                        if (currentState != 10) {
                            setFillColor(-2147483393);
                            drawClipped(screenGraphics, Layout.POPUP_LEFT + 1, Layout.POPUP_CENTER_Y - (boxHeight >> 1) + 1, Layout.POPUP_WIDTH - 1, boxHeight - 1);
                            screenGraphics.setColor(-1);
                            drawRectangle(Layout.POPUP_LEFT, Layout.POPUP_CENTER_Y - (boxHeight >> 1), Layout.POPUP_WIDTH, boxHeight);
                        }
                        int textY = centerY - (boxHeight >> 1) + 16 + (dialogTextHeight >> 1);
                        fonts[2].drawString(screenGraphics, currentText, Screen.WIDTH >> 1, textY, 3, 0, currentText.length());
                        int optionY = textY + ((dialogTextHeight >> 1) + 16 + 22);
                        screenGraphics.setColor(-1);
                        drawTriangle(Screen.WIDTH >> 1, optionY - 16, 0, 5);
                        fonts[2].measureText(getString(20), null);
                        if (dialogChoice != 2) {
                            if (currentState == 10) {
                                String label;
                                int offset;
                                if (dialogChoice == 1) {
                                    label = getString(20);
                                    offset = 0;
                                } else {
                                    label = getString(21);
                                    offset = 5;
                                }
                                drawBarRow(2, 60, label, offset + 75, optionY - 8 + (dialogChoice == 1 ? 0 : 22), 35, 3, 4, 5);
                            } else {
                                // Centres the cursor frame; the second option sits 22 pixels below
                                // the first.
                                int cursorX = Screen.WIDTH - sprites[58].getFrameWidth(1) >> 1;
                                int cursorY = optionY - 11 + (dialogChoice == 1 ? 0 : 22);
                                sprites[58].drawFrame(screenGraphics, 1, cursorX, cursorY, 0, 0, 0);
                            }
                        }
                        if (currentState != 4 && currentState != 7) {
                            setFontPalette(2, dialogChoice == 1 ? 3 : 4);
                        } else {
                            setFontPalette(2, dialogChoice == 1 ? 0 : 1);
                        }
                        fonts[2].drawString(screenGraphics, getString(20), Screen.WIDTH >> 1, optionY, 3, true);
                        optionY += 22;
                        if (currentState != 4 && currentState != 7) {
                            setFontPalette(2, dialogChoice == 0 ? 3 : 4);
                        } else {
                            setFontPalette(2, dialogChoice == 0 ? 0 : 1);
                        }
                        fonts[2].drawString(screenGraphics, getString(21), Screen.WIDTH >> 1, optionY, 3, true);
                        screenGraphics.setColor(-1);
                        drawTriangle(Screen.WIDTH >> 1, optionY + 16, 1, 5);
                    }
                    // Soft keys of the dialog replace the current ones only while it is drawn
                    int savedIndex = leftSoftKey;
                    int savedCount = rightSoftKey;
                    boolean savedFlag = softKeysActive;
                    if (dialogKind == 1) {
                        if (dialogCancelable) {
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
            if (debugDisplayMode == 2) {
                int free = (int) Runtime.getRuntime().freeMemory();
                int total = (int) Runtime.getRuntime().totalMemory();
                if (fonts != null && fonts[1] != null && fonts[1].image != null) {
                    setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                    setFontPalette(1, 1);
                    fonts[1].drawString(screenGraphics, "HEAP = " + (total - free) + "K / " + total + "K", 1, 1, 20, true);
                }
            }
            if (debugDisplayMode > 0) {
                fpsFrames++;
                long now;
                if ((now = System.currentTimeMillis()) - fpsWindowStart > 1000L) {
                    // Frames per second in tenths
                    fpsValue = 1000 * fpsFrames * 10 / (int) (now - fpsWindowStart);
                    fpsFrames = 0;
                    fpsWindowStart = now;
                }
                if (fonts != null && fonts[1] != null && fonts[1].image != null) {
                    int offsetY = debugDisplayMode == 2 ? 20 : 0;
                    setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                    setFontPalette(1, 1);
                    fonts[1].drawString(screenGraphics, "FPS = " + fpsValue / 10 + "." + fpsValue % 10, 1, offsetY + 1, 20, true);
                }
            }
            if (debugDisplayMode > 0 && fonts != null && fonts[1] != null && fonts[1].image != null) {
                int offsetY = debugDisplayMode == 2 ? 20 : 0;
                setClipRect(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                setFontPalette(1, 1);
                fonts[1].drawString(screenGraphics, "frameDT = " + frameTime, 1, offsetY + 11, 20, true);
                drawStats(offsetY + 20);
            }
        } catch (Exception ex) {
            threadState = -1;
        }
        painting = false;
        paintGraphics = null;
    }

    protected final void keyPressed(int keyCode) {
        byte action = keyToAction(keyCode);
        if (keyState == null) {
            return;
        }
        if (keyState[action] > 0) {
            return;
        }
        // A press arriving before the previous release was shown drops that release and starts a
        // new count at 1.
        if (keyState[action] < 0) {
            keyState[action] = 0;
        }
        if (keyState[action] < 126) {
            keyState[action]++;
        }
    }

    protected final void keyReleased(int keyCode) {
        byte action = keyToAction(keyCode);
        if (keyState == null) {
            return;
        }
        // Only a held key can be released; a release with no matching press is ignored.
        if (keyState[action] > 0) {
            keyState[action] = (byte) -keyState[action];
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
        value = arrowKeyMap.get(key);
        if (value != null) {
            return ((Integer) value).byteValue();
        }
        return 0;
    }

    public static void clearKeys() {
        if (keySnapshot == null) {
            return;
        }
        if (keyState == null) {
            return;
        }
        for (int i = 0; i < keyCount; i++) {
            keySnapshot[i] = 0;
            keyState[i] = 0;
        }
    }

    private static void clearKey(int actionIndex) {
        keySnapshot[actionIndex] = 0;
        keyState[actionIndex] = 0;
    }

    public static boolean isKeyHeld(int actionIndex) {
        if (keySnapshot[actionIndex] > 0) {
            return true;
        }
        return false;
    }

    public static int findPressedKey() {
        // Scans from the highest action down, so when several keys qualify the highest index is
        // returned. The same applies to findReleasedKey.
        for (int i = keyCount; --i >= 0; ) {
            if (keySnapshot[i] == 1) {
                return i;
            }
        }
        return -1;
    }

    private static int findReleasedKey() {
        for (int i = keyCount; --i >= 0; ) {
            if (keySnapshot[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isKeyPressed(int actionIndex) {
        if (keySnapshot[actionIndex] == 1) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(int actionIndex) {
        if (keySnapshot[actionIndex] < 0) {
            return true;
        }
        return false;
    }

    private static void loadCosineTable(String localizedFilename, int screenWidth, int fontSize) {
        openFile(localizedFilename);
        angleTable = (int[]) readObject(0);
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

    // The table holds one quarter of the cosine wave; the other quadrants are mirrored from it
    static int cosineOf(int angle) {
        if (angle < 0) {
            angle = -angle;
        }
        // Negative angles are folded to their absolute value first. The mask wraps correctly only
        // when angleNorth is a power of two.
        angle &= angleNorth - 1;
        // The table is indexed from 0 up to and including angleEast.
        if (angle <= angleEast) {
            return angleTable[angle];
        }
        if (angle < angleSouth) {
            angle = angleSouth - angle;
            return -angleTable[angle];
        }
        if (angle <= angleWest) {
            angle -= angleSouth;
            return -angleTable[angle];
        }
        angle = angleNorth - angle;
        return angleTable[angle];
    }

    /**
     * Returns sin/cos in 8.8 fixed point, so equal sine and cosine give 256; it rises over
     * 0..angleEast, as findAngleIndex's search needs. A zero cosine returns Integer.MAX_VALUE
     * instead of dividing.
     */
    private static int tangentRatio(int angle) {
        int cosa = cosineOf(angle);
        if (cosa == 0) {
            return Integer.MAX_VALUE;
        }
        int sina = cosineOf(angleEast - angle);
        return (sina << 8) / cosa;
    }

    /**
     * Linear search over lowAngle..topAngle-1 for the angle whose tangentRatio range contains ratio.
     * If none is found, angleEast or angleWest is returned when either bound equals it; otherwise
     * 0.
     */
    private static int findAngleIndex(int lowAngle, int topAngle, int ratio) {
        int i = lowAngle;
        while (i < topAngle) {
            if (tangentRatio(i) <= ratio && ratio < tangentRatio(i + 1)) {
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

	// angles - arctangent table; a full turn is angleSteps

	/**
	 * Angle of the vector (dx, dy), looked up in the arctangent table.
	 *
	 * @param dx x component
	 * @param dy y component
	 * @return angle, a full turn being angleSteps
	 */
	static int atan2Lookup(int dx, int dy)
	{
		int i, ret;

		if (angleTable == null)
		{
		// The table has angleSteps + 1 slots because the index (smaller * angleSteps) / larger
		// runs from 0 to angleSteps inclusive, reaching angleSteps when the two components are
		// equal.
		angleTable = new int[angleSteps + 1];
		for (i = 0; i < angleSteps + 1; i++)
		{
			// angleSteps is positive, so only the first branch runs: slot 0 is 0 and every other
			// slot is findAngleIndex(0, angleEast, i).
			angleTable[i] =
				(angleSteps > 0) ?
		
					(i > 0 ?
						findAngleIndex(
							0,
							angleEast,
							(i * angleSteps) / angleSteps
						)
					:
						(i == 0) ? 0 : findAngleIndex(angleWest, angleNorth, (i * angleSteps) / angleSteps))
				:
					(angleSteps == 0) ?
						(i > 0) ?
							angleEast
						:
							(i == 0) ? 0 : angleWest
					:
						(i > 0) ?
							findAngleIndex(
								angleEast,
								angleSouth,
								(i * angleSteps) / angleSteps
							)
						:
							(i == 0) ? angleSouth : findAngleIndex(angleSouth, angleWest, (i * angleSteps) / angleSteps);

		}
		}

		// The axis and the zero vector are handled first, so later divisions by dx never see zero.
		// dy is a divisor only when it exceeds dx, so it is then positive.
		if (dx == 0) 
			return (dy > 0) ? angleEast : ((dy == 0) ? 0 : angleWest);

		if (dx > 0)
		{
			if (dy >= 0)
			{
				// Within each quadrant the smaller component is divided by the larger, keeping the
				// index in 0..angleSteps. A component times angleSteps must fit in an int.
				ret = ((dx >= dy) ?
					angleTable[(dy * angleSteps) / dx]
				:
					angleEast - angleTable[(dx * angleSteps) / dy]
				);
			}
			else
			{
				// Negated so the table index stays non-negative; the base angle restores the
				// quadrant.
				dy = -dy;
				ret = ((dx >= dy) ?
					angleNorth - angleTable[(dy * angleSteps) / dx]
				:
					angleWest + angleTable[(dx * angleSteps) / dy]
				);
			}
		}
		else // < 0
		{
			dx = -dx;

			if (dy >= 0)
			{
				ret = ((dx >= dy) ?
					angleSouth - angleTable[(dy * angleSteps) / dx]
				:
					angleEast + angleTable[(dx * angleSteps) / dy]
				);
			}
			else
			{
				dy = -dy;
				ret = ((dx >= dy) ?
					angleSouth + angleTable[(dy * angleSteps) / dx]
				:
					angleWest - angleTable[(dx * angleSteps) / dy]
				);
			}
		}

		return ret;
	}

	// Integer square root, one bit per step
	static int integerSqrt(long a)
	{
		// Builds the root one bit at a time from the top. With b = 2^y, t = (2x + b) * b, which is
		// how much x squared grows if bit b is added; the shift binds looser than +. Results stop
		// at 65535. Example: a = 10 takes b = 2, then b = 1, giving 3.
		long x = 0L;

		for (long b = 0x8000, y = 15; b > 0; b >>= 1, y--)
		{
			long t = (x << 1) + b << y;
			if (a >= t)
			{
			a -= t;
			x += b;
			}
		}

			return (int) x;
	}

  static final void openFile(String filename) {

    		sourceKind = 1;

        // Reopens only when the name differs or either name is null, so repeated calls for the
        // same file keep its stream and position.
        if (currentPath == null || filename == null || filename.compareTo(currentPath) != 0) {

          releaseBuffer();

          currentPath = filename;

          dataBuffer = null;
          bufferOffset = 0;

          dataStream = openStream(currentPath);
		
          // Header: the entry total and the section count, then the first entry of each section,
          // all UInt16 little-endian. The block table of section 0 follows.
          entryCount = (short)readShort();

          sectionCount = (short)readShort();

          sectionStart = new short[sectionCount];

          for (int i = 0; i < sectionCount; i ++) {
              sectionStart[i] = (short)readShort();
          }

          currentSection = 0;

          readBlockTable();

        }
	  }
	
	 private static InputStream openStream(String path) {

		 InputStream in = null;
		 
		 switch (sourceKind) {
		 	case 3:
		 		
		        in = new ByteArrayInputStream(dataBuffer, bufferOffset, dataBuffer.length - bufferOffset);
		        
		         break;
		 	// Kind 2 opens nothing and yields null.
		 	case 2:
		        break;
			        
		 	case 1:
	            
	            in = "".getClass().getResourceAsStream(path);
       		    
		     break;
		 }

		 return in;
	   }

	 private static void releaseBuffer() {
	        closeStream();

	        // Only a memory source drops its buffer; closeStream also resets readPosition to 0.
	        if (sourceKind == 3) {
	            dataBuffer = null;
	        }

	        System.gc();
	   }

	 private static final void closeStream() {
	        if (dataStream != null) {
	            try {
	                dataStream.close();
	            } catch (Exception e) {
	            }

	            dataStream = null;
	        }

	        readPosition = 0;
	 }

	 static final byte[] readEntry(int entry) {

		        byte data[] = new byte[seekEntry(entry)];

		        readFully(data, 0, data.length);

        return data;
		   }

	 /**
	  * Positions the stream at an entry and returns its length minus one, because the entry's
	  * first byte is already read into lastByte. An empty entry leaves lastByte unchanged and
	  * returns 0.
	  */
	 private static int seekEntry(int entry) {

	        	int section;

	            // Picks the last section whose first entry is not above the wanted one. The loop
	            // has no body; the condition does the work.
	            for (section = sectionCount - 1; section >= 0 && sectionStart[section] > entry; section --) {
	            }

		            if (currentSection != section) {

		                currentSection = section;

		                releaseBuffer();

		                   if (currentSection == 0) {

		                       // Clearing currentPath makes openFile reread the header instead of
		                       // treating the same name as already open.
		                       String tmpPath = currentPath;
		                       currentPath = null;
		                       
		                       openFile(tmpPath);
		                       
		                   } else {

		                       // Sections after the first are read from path.N, where N is the
		                       // section number.
		                       dataStream = openStream(currentPath + "." + currentSection);

		                       readBlockTable();

		                   }

		            } else if (dataStream == null) {

		                if (currentSection == 0) {

		                    String tmpPath = currentPath;
		                    currentPath = null;
		                    
		                    openFile(tmpPath);
		                    
		                } else {

		                    dataStream = openStream(currentPath + "." + currentSection);
		                }

		            }

		            // entryOffsets holds one more offset than there are entries, so entry + 1 is
		            // valid and the difference is the entry's length.
		            entry -= sectionStart[currentSection];

		            int skip = entryOffsets[entry];

		            int len = entryOffsets[entry + 1] - entryOffsets[entry];

		            // Offsets count from the start of the stream, header included. Going back
		            // means reopening at position 0 and skipping forward; going forward only skips
		            // the gap.
		            if (readPosition != skip) {

		                if (readPosition > skip) {

		                    closeStream();

			                  if (currentSection == 0) {

			                      dataStream = openStream(currentPath);
			                      
			                  } else {

			                      dataStream = openStream(currentPath + "." + currentSection);
			                  }

		                } else {

		                    skip -= readPosition;

		                }

		                skipBytes(skip);

		            }

		            keepFlag = false;

		            if (len > 0) {

		                lastByte = readByte() & 0xFF;

		                len --;

		            }

		            return len;

	    }

	  private static void skipBytes(int n) {

		  if (n == 0) {
		      return;
		  }

		  // Here skip moves the stream, so readPosition is advanced by hand. The other path goes
		  // through readFully, which counts for itself.
		  if (sourceKind == 3) {

			  readPosition += n;
			  
		      try {
		    	  
		          while (n > 0) {
		              n -= dataStream.skip(n);
		          }
		          
		      } catch (Exception e) {
		      }

		      return;
		  }

		  if (scratch == null) {
		      scratch = new byte[256];
		  }

		  while (n > 256) {

		      readFully(scratch, 0, 256);

		      n -= 256;

		  }

		  if (n > 0) {
		      readFully(scratch, 0, n);
		  }

	  }

	  private static int readByte() {
  
		  int value = 0;
  
		  	try {
		  	  // End of stream gives -1 and a failure gives 0, but readPosition advances either
		  	  // way.
		  	  value = dataStream.read();
		  	} catch (Exception ex) {
			}
  
		  	readPosition++;
  
		  	return value;
	  }
  
	  private static int readShort() { // UInt16
		  
		  // Java evaluates operands left to right, so the first byte read is the low one: 0x34
		  // then 0x12 gives 0x1234.
		  return (readByte() & 0xFF) |
		          (readByte() & 0xFF) << 8;
	  }
  
	  private static int readFully(byte[] b, int off, int len) {

		  int count = len;
		  int offset = 0;
		  
		  try {
			  while (count > 0) {

				  int n =	dataStream.read(b, offset, count);
				  count -= n;
				  offset += n;
			  }  

		 } catch (Exception ex) {
		 }

		 readPosition += len;

		 return len;
	  }
	   
	  private static void readBlockTable() {
  
		  int blockCount;
  
		  // The last section's entry count comes from the file total, the others from the next
		  // section's start.
		  if (currentSection == sectionCount - 1) {
			  
		      blockCount = entryCount - sectionStart[currentSection];
		      
		  } else {
			  
		      blockCount = sectionStart[currentSection + 1] - sectionStart[currentSection];
		           
		  }
  
		 // One extra 32-bit little-endian offset marks the end of the last entry.
		 entryOffsets = new int[blockCount + 1];
		  
		  for (int i = 0; i < blockCount + 1; i ++) {
			  entryOffsets[i] =
				  (readByte() & 0xFF) |
				  (readByte() & 0xFF) << 8 | 
				  ((readByte() & 0xFF) << 16 |
				  (readByte() & 0xFF) << 24);
		  }
		  
	  }
	  
	  private static Object readObject(int entry) {

		  Object obj = null;
		  
	      seekEntry(entry);
	      
	      // The typed reader counts into bytesRead, not readPosition, so the count is reset before
	      // the read and added after it to keep seekEntry's position right.
	      bytesRead = 0;
	                 
	      obj = readTypedValue(dataStream);
            
	      readPosition += bytesRead;
	     
	      return obj;
	}
	  
	  private static void loadStringTable(String path) {
		  
		    // Loads only once. The count and each length are single bytes, so there are at most
		    // 255 strings of up to 255 bytes each.
		    if (stringTableBytes == null) {
	
		        // Save the currently open stream and its position.
		        InputStream savedStream = dataStream;
		        int position = readPosition;
	
		        // Open a stream to the String Table.
		        dataStream = openStream(path);
	
		        // Read the table of raw string data.
		        stringTableBytes = new byte[readByte()][];
	
		        for (int j = 0; j < stringTableBytes.length; ++j) {
	
		            stringTableBytes[j] = new byte[readByte()];
		            readFully(stringTableBytes[j], 0, stringTableBytes[j].length);
		            
		        }
	
		        // Close the String Table stream.
		        try {
		             dataStream.close();
		        } catch (Exception ex) {
		        }
		        
		        // Restore the previously open stream.
		        dataStream = savedStream;
		        readPosition = position;
		    }
	}
	  
	  static String getString(int index) {

		   // Needs loadStringTable to have run. An index past the table, or bytes that fail to
		   // decode, give an empty string.
		   if (index >= stringTableBytes.length) {
		       return "";
		   }

		   String s = "";

		    try
		    {
		        s = new String(stringTableBytes[index], "UTF-8");
		    } catch (Exception e)	{
		    }

		  return s;
	  }	  
	
	///////////////////////////////////////////////
	// graphics system
	///////////////////////////////////////////////
	
	static final void setClipRect(Graphics g, int x, int y, int width, int height) {

		g.setClip(x, y, width, height);
		
	}
	
	private static void drawLine(int x1, int y1, int x2, int y2) {
		
		screenGraphics.drawLine(x1, y1, x2, y2);
		
	}
	
	static final  void fillRectangle(Graphics g, int x, int y, int width, int height) {
	    
	    g.fillRect(x, y, width, height);        
	}
	
    static final void drawRectangle(int x, int y, int width, int height) {
    	screenGraphics.drawRect(x, y, width, height);
    	
    }
 	
	private static void drawImageSafe(Graphics g, Image img, int x, int y, int flags) {
		
            try {
            	        	
                  g.drawImage(img, x, y, flags);
                  
            } catch (Exception ex) {
            }
	}
	
	static final void drawTransformedRgb(Graphics g, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,	boolean processAlpha, boolean rotate, int transform) {
		
		if (transform != 0)
		{
			// Bit 4 of transform swaps width and height, and scanlength becomes the new width.
			if ((transform & 4) != 0)
			{
				int w = width;
				width = height;
				height = w;
				scanlength = width;
			}
			rgbData = Sprite.transformPixels(rgbData, width, height, transform);
		}
	
		g.drawRGB(
			rgbData,
			offset, 
			scanlength,
			x,
			y,
			width,
			height,
			processAlpha
		);
	}
	
	///////////////////////////////////////////////
	// memory
	///////////////////////////////////////////////
	
    private static Object readTypedValue(InputStream in) {

    	int header;
        Object data = null;
        
        try {
        	
            // Header byte: the high nibble is the element width code, the low three bits the array
            // kind, and bit 3 selects a 16-bit length over an 8-bit one. For example 0x19 gives a
            // short array with a UInt16 length and UInt16 elements.
            header = readUnsignedByte(in);
            int type = header >> 4;
            int arrayType = header & 0x7;
            int len = (header & 0x8) != 0 ? readUnsignedShort(in) : readUnsignedByte(in);

            switch (arrayType) {
            
                case 0: // byte
                {
                    byte[] a = new byte[len];

                    for (int i = 0; i < len; ++i) {
                        a[i] = (byte)readUnsignedByte(in);
                    }

                    data = a;
                    break;
                }
            case 1: // short
            {
                short[] a = new short[len];
                // Code 0 stores each element as one byte, sign-extended by the (byte) cast.
                if (type == 0) {
                    for (int i = 0; i < len; ++i) {
                    	a[i] = (byte)readUnsignedByte(in);
                    }
                } else {
                    for (int i = 0; i < len; ++i) {
                        a[i] = (short)readUnsignedShort(in);
                    }
                }
                data = a;
                break;
            }
                case 2: // int
                {
                    int[] a = new int[len];

                    if (type == 0) {

                        for (int i = 0; i < len; ++i) {
                        	a[i] = (byte) readUnsignedByte(in);
                        }

                    } else if (type == 1) {

                        // Code 1 stores 16-bit values, sign-extended into the int.
                        for (int i = 0; i < len; ++i) {
                        	a[i] = (short) readUnsignedShort(in);
                        }

                    } else {

                        for (int i = 0; i < len; ++i) {
                            a[i] = readInt(in);
                        }

                    }

                    data = a;
                    break;
                }

                // Kinds 3 to 7 are arrays of arrays. The low two bits pick byte, short or int;
                // code 2 gives two dimensions and any other code three. Each element carries its
                // own header and is read recursively.
                default:
                {
                    Object[] a;

                    switch (arrayType & 0x3) {
                    
                        case 0: // byte
	                            if (type == 2) {
	                                a = new byte[len][];
	                            } else {
	                                a = new byte[len][][];
	                            }
	                            break;
                      case 1: // short
	                            if (type == 2) {
	                                a = new short[len][];
	                            } else {
	                                a = new short[len][][];
	                            }
	                            break;

                        default: // int
                            	if (type == 2) {
                                	a = new int[len][];
                            	} else {
                                	a = new int[len][][];
                            	}
                            	break;
                    }

                    for (int i = 0; i < len; ++i) {
                        a[i] = readTypedValue(in);
                    }

                    data = a;
                }
            }

        } catch (Exception ex) {        	               
        }

        // data is set only after a full read, so any exception returns null. Nested calls catch
        // their own, so a bad nested element leaves only that slot null.
        return data;
    }
	
	  private static int readUnsignedByte(InputStream in) throws IOException {

			int value = in.read();
			
		  if (value >= 0) {
		      ++bytesRead;
		  }

		  return value;
	  }
	
	  private static int readUnsignedShort(InputStream in) throws IOException {
		  
	     return	readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8;
	  }
	
	  private static int readInt(InputStream in) throws IOException {
			  
		  return readUnsignedByte(in) & 0xFF			  
				  | (readUnsignedByte(in) & 0xFF) << 8
				  | ((readUnsignedByte(in) & 0xFF) << 16
				  | (readUnsignedByte(in) & 0xFF) << 24);
	  }
	  
	  private static int readBytesFully(InputStream in, byte[] b, int off,	int len)	{
		  
		  int count = len;
	      int offset = 0;

	      try {

	          while (count > 0) {

	              int n = in.read(b, offset, count);
	              
	              count -= n;
	              offset += n;
	              
	          }

	      } catch (Exception e) {
	      }

	    bytesRead += len;  
	  return len;
	  }
	  
	  private static int readStringTable(InputStream in)	  {
		  
          try    {
        	  
              stringCount = readInt(in);

              // Offsets are end positions: slot 0 stays 0 and the last slot is the total byte
              // count, so string i spans offsets i to i + 1.
              stringOffsets = new int[stringCount + 1];
        	  
              for (int i = 1; i < stringCount + 1; ++i) {
            	  stringOffsets[i] = readInt(in);
              }

              stringBytes = new byte[stringOffsets[stringCount]];

              readBytesFully(in, stringBytes, 0, stringBytes.length);
              
          } catch (Exception ex) {	        
		  }

          	// Returns the bytes held. For 3 strings totalling 20 bytes this is 20 + 4 * 4 = 36.
          	return stringBytes.length + ((stringCount + 1) << 2);

	  }
	  
	  private static String decodeUtf8(byte[] bytes, int off, int len) {

		   // Each char takes at least one byte, so len chars is enough; k holds the real count.
		   char[] chars = new char[len];
		   int i = off;
		   int end = off + len;
		   int k = 0;

		   while (i < end) {

		       if ((bytes[i] & (byte)0x80) == 0) {

		           chars[k++] = (char)bytes[i++];

		       } else if ((bytes[i] & (byte)0xE0) == (byte)0xE0 && i + 2 < end && (bytes[i+1] & (byte)0xC0) == (byte)0x80 &&	(bytes[i+2] & (byte)0xC0) == (byte)0x80)  {

		           chars[k++] = (char)((bytes[i] & 0xF) << 12 | (bytes[i+1] & 0x3F) << 6 | (bytes[i+2] & 0x3F));

		           i += 3;

		       } else if ((bytes[i] & (byte)0xC0) == (byte)0xC0 && i + 1 < end && (bytes[i+1] & (byte)0xC0) == (byte)0x80)   {

		           chars[k++] = (char)((bytes[i] & 0x1F) << 6 | (bytes[i+1] & 0x3F));

		           i += 2;

		       }   else  {
		           // Invalid or truncated sequence.
		           return "";
		       }

		   }

		   return new String(chars, 0, k);
	  	}
	  
	  private static String getStringAt(int index)   {

		   if (strings != null)    {
		       return strings[index];
		   }

		   String str = null;

		      try      {    

		          int dataSize = stringOffsets[index + 1] - stringOffsets[index];  
		          
		          // A zero-length string comes back as null, not as an empty string.
		          if (dataSize == 0)          {
		              return null;
		          }

	              if (encoding.equals("UTF-8"))          {
	                  // own UTF-8 decoder
	                  str = decodeUtf8(stringBytes, stringOffsets[index], dataSize);
	              }  else   
	              {
	                  str = new String(stringBytes, stringOffsets[index], dataSize, encoding);
	              }
	         
		      } catch (Exception ex) {
		    	  
		      }

		      return str;
	  }
	    
	  private static void buildStringCache() {

		  // Needs stringOffsets and stringBytes still present. After decoding they are dropped,
		  // and getStringAt then reads only the cache.
		  String[] cache = new String[stringCount];
		        
		  for (int i = 0; i < stringCount; ++i)
		  {
			  cache[i] = getStringAt(i);
		  }
		  
		  strings = cache;
		  stringOffsets = null;
		  stringBytes = null;
		  
		  System.gc();
	  }
	  
	  private static void clearStringCache() {
		  
		   if (strings != null) {
			   
		       for (int i = 0; i < stringCount; ++i) {
		    	   strings[i] = null;
		       }
		       
		       strings = null;
		   }
		   
		   stringOffsets = null;
		   stringBytes = null;
		   stringCount = 0;
	  }
	  
	 ////////////////////////////////////////
	  // number and message formatting
	  ////////////////////////////////////////	  
	  
	  // Groups thousands with the separator chosen by format
	  private static String formatNumber(int number, int format) {
	      String result = "";
	      String separator = "";

	      // Every number below 1000, negatives included, is returned without grouping.
	      if (number < 1000) {
	          return number + "";
	      }

	      switch (format) {

	          case 0:
	          case 7:
	          case 8:
	          case 9:
	              separator = ",";
	              break;

	          case 1:
	          case 5:
	                  separator = ".";
	                  break;

	          case 2:
	          case 6:
	          case 4:
	          case 10:
	              // These formats group only from five digits up, so 5000 stays 5000 and 12345
	              // becomes 12 345.
	              if (number >= 10000) {
	                  separator = " ";
	              }
	              break;

	          case 12:
	          case 3:
	          case 13:
	              separator = " ";
	              break;

	          case 11:
	          case 14:
	              if (number >= 10000) {
	                  separator = ".";
	              }
	              break;

	          default:
	          return number + "";

	      }

      int group = (number % 1000 < 0) ? - (number % 1000) : number % 1000;
      
      int higher = number / 1000;

      // Groups of three are built from the right and zero-padded; the leftmost group is added
      // unpadded once higher reaches 0. With format 0, 1234567 gives 1,234,567 and 1000 gives 1,000.
      while (group != 0 || higher != 0) {

           if (group < 10) {
               result = "00" + (group < 0 ? -group : group) + result;
           } else if (group < 100) {
               result = "0" + (group < 0 ? -group : group) + result;
           } else {
               result = (group < 0 ? -group : group) + result;
           }
      		
           group = higher % 1000;

           higher /= 1000;

           if (higher != 0) {
               result = separator + result;
           } else if (group != 0) {
               result = group + separator + result;
               group = 0;
           }
      }

      return result;
    }
	
    private static String formatMessage(String fmstring, String[] data) {

        String result = "";

        int start = fmstring.indexOf('%');

        int index = start;

        if (start < 0) {
            return fmstring;
        }

        start = 0;

        // Only %s followed by one digit n is replaced, by data[n]; any other % stays as written.
        // "Score %s0 of %s1" with {"5", "9"} gives "Score 5 of 9". data must hold every index
        // used.
        do {

            index = fmstring.indexOf('%', index);
            
            // A % at the very end cannot start a placeholder, so the rest is copied and the loop
            // ends.
            if (index < 0 || index == fmstring.length() - 1) {
            	
                result += fmstring.substring(start);
                
                index = -1;
                
            } else if (fmstring.charAt(index + 1) == 's') {
            	
                // It's a '%s'. See if it is followed by a digit.

                int n = -1;
                
                if (index + 2 < fmstring.length()) {
                	
                    n = fmstring.charAt(index + 2) - '0';
                    
                }

                if (n < 0 || n > 9) {

                    ++index;
                    
                } else {

                    result += fmstring.substring(start, index);
                    result += data[n];

                    start = index + 3;
                    index = start;
                }
                
            } else {
            	
                ++index;
                
            }

        } while (index >= 0);

        return result;
    }
	 
	 ////////////////////////////////////////
	// RMS
	////////////////////////////////////////	    
    
    private static void closeRecordStore() {

        if (recordStore == null) {
            return;
        }

        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }

        recordStore = null;
    }

    private static void openRecordStore(String recordStoreName) throws RecordStoreException {
    	
        recordStore = RecordStore.openRecordStore(recordStoreName, true);
    }

    private static byte[] loadRecord(String recordStoreName) { return readRecord(recordStoreName); }

    private static byte[] readRecord(String recordStoreName) {

        byte record[] = null;

        try {

            openRecordStore(recordStoreName);

            // Only record 1 is used. An empty store gives null, and so does any store error.
            if (recordStore.getNumRecords() > 0) {
            	
                record = recordStore.getRecord(1);
                
            }

        } catch (RecordStoreException ex) {
        	
           	new StringBuffer().append("ERROR! Failed reading from RMS: ").append(ex);
            record = null;
        }

        // The store is closed after each read or write.
        closeRecordStore();

        return record;
    }

    private static void saveRecord(String recordStoreName, byte[] data) {

        int offset = 0;
        int numBytes = data.length;

        try {

            openRecordStore(recordStoreName);

            if (recordStore.getNumRecords() > 0) {
            	
                recordStore.setRecord(1, data, offset, numBytes);
                
            } else {
            	
                // The first record added to a new store gets ID 1, which readRecord reads back.
                recordStore.addRecord(data, offset, numBytes);
            }

        } catch (RecordStoreException ex) {
        	// Failed to write to RMS
        }

        closeRecordStore();

    }
    
  	public static void setFillColor(int value) {
  	    // Refills the 256 slots only on the first call or when the value changes.
  	    if (value != fillTileColor || fillTile == null)   {
  	    	
  	        fillTileColor = value;

  	        if (fillTile == null) {
  	            fillTile = new int[256];
  	        }
  	        
  	        int i = 256;
  	        
  	        while (i > 0)   {
  	            fillTile[--i] = value;
  	        }

  	    }
  	}

	
}

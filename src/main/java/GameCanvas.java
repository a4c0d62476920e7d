import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas whose game state lives almost entirely in static fields, so every instance shares it;
 * instance holds one reference to it. All the static field initializers and the static block run
 * once, in source order, when the class loads.
 */
public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {
    private static int state;
    public static int frameCount;
    private static int nextState;
    private static boolean needReload;
    private static boolean dirty;
    public static int localTime;
    private static int transAnim;
    public static int mapAnim;
    public static int mapDetail;
    private static int delta_x;
    private static int delta_y;
    private static boolean exitRequested;
    private static boolean jumpState;
    private static String statusText;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static byte[] loadBuffer;
    private static int loadedResource;
    private static int pendingResource;
    private static boolean loading;
    private static int[] viewParams;
    private static int[] viewTemp;
    private static int[] scratch;
    private static int targetX;
    private static int targetY;
    private static int targetZ;
    private static int fromX;
    private static int fromY;
    private static int fromZ;
    private static boolean cameraLocked;
    private static int[] counters;
    private static int counterIndex;
    private static int[] effectIds;
    private static int[] bonusIds;
    private static int[] pickupIds;
    private static int[] enemyIds;
    private static int[] doorIds;
    private static int[] switchIds;
    private static int[] trapIds;
    private static boolean showHud;
    private static boolean drawAim;
    private static int pauseMode;
    private static int pauseCursor;
    private static String pauseTitle;
    private static int messageTimer;
    private static boolean messageVisible;
    private static int scrollX;
    private static int scrollY;
    public static int[] keyState;
    private static int[] keyHold;
    public static boolean anyKeyDown;
    public static boolean anyKeyUp;
    private static boolean actorsReady;
    private static int actorCount;
    private static Actor[] actors;
    private static int activeCount;
    static short[] tileMap;
    static short[][][] tileLayers;
    static Actor[] objects;
    static int objectCount;
    private static Actor[] players;
    private static int playerCount;
    private static Actor[] projectiles;
    private static int projectileCount;
    private static short[] sortKeys;
    private static byte[] flags;
    private static short[] sortOrder;
    private static int[] drawX;
    private static int[] drawY;
    private static int[] drawZ;
    private static short[] vertexX;
    private static short[] vertexY;
    private static short[] vertexZ;
    static short[][] polygons;
    private static short[][] polygonCache;
    private static int polygonCount;
    static Actor player;
    static Actor[] targets;
    static int targetCount;
    static int targetIndex;
    private static int[][] gradientColors;
    private static int[][] gradientStops;
    static boolean drawSky;
    static boolean drawGround;
    static boolean drawObjects;
    private static int skyOffset;
    static int worldX;
    static int worldY;
    static int worldZ;
    private static int viewYaw;
    private static int viewPitch;
    private static int viewRoll;
    static int viewDistance;
    private static int lookX;
    private static int lookY;
    private static int lookZ;
    static int eyeX;
    static int eyeY;
    static int eyeZ;
    private static int eyeAngle;
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    private static int clipWidth;
    private static int clipHeight;
    static int centerX;
    static int centerY;
    static int groundLeft;
    static int groundTop;
    static int groundRight;
    static int horizonY;
    static int horizonX;
    static int hudHeight;
    private static int scale;
    static int scaleStep;
    private static int focusedIndex;
    private static Actor focused;
    static int focusTimer;
    private static int cursorX;
    private static int cursorY;
    static int cursorFrame;
    private static int cursorTimer;
    static int selection;
    private static int selectionTimer;
    static int menuIndex;
    static int menuOffset;
    private static int menuSize;
    private static Image[] tileImages;
    private static Image[] spriteImages;
    private static Image[] iconImages;
    private static boolean imagesLoaded;
    private static int[] itemWidths;
    /**
     * Blank final, assigned exactly once in the static block. The array reference cannot change,
     * but its entries can.
     */
    static final int[] itemHeights;
    private static int[] itemOffsets;
    static short[] slotItems;
    private static short[] slotCounts;
    private static short[] slotTimers;
    private boolean painting;
    private static byte[] saveData;
    static byte selectedSlot;
    private static byte previousSlot;
    private static byte slotPage;
    static byte slotMode;
    private static boolean slotChanged;
    private static int scoreValue;
    private static int scoreShown;
    private static int scoreBonus;
    static int score;
    static boolean paused;
    static boolean gameOver;
    private static int lives;
    static int level;
    private static int continues;
    static boolean soundOn;
    static int timeLeft;
    static int timeLimit;
    static int timeBonus;
    static int timeElapsed;
    private static int[] itemSounds;
    private static int[] itemIcons;
    private static int iconCount;
    private static int iconX;
    private static int iconY;
    private static int[] pointValues;
    private static int lastPickup;
    private static boolean pickupShown;
    static boolean comboActive;
    private static int comboCount;
    private static int comboTimer;
    private static int comboScore;
    private static int comboBest;
    private static int comboX;
    private static int comboY;
    private static Dialog dialog;
    private static int zoomX;
    private static int zoomY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragX;
    private static int dragY;
    private static int dragThreshold;
    public static int pointerX;
    public static int pointerY;
    /**
     * Blank final like itemHeights. Only the reference is fixed.
     */
    private static final int[] rankThresholds;
    private static int rank;
    private static int[] rankScores;
    private static int[] rankTimes;
    private static int resultStep;
    private static int resultTimer;
    private static int resultScore;
    private static int resultBonus;
    private static int resultTotal;
    private static String[] menuItems;
    static int menuCursor;
    static int[] menuIds;
    private static int[] menuFlags;
    private static boolean menuOpen;
    private static boolean menuConfirm;
    private static int[] menuKeys;
    private static int menuTimer;
    private static boolean menuChanged;
    public static boolean vibrationOn;
    public static boolean musicOn;
    public static int volume;
    public static int brightness;
    private static boolean demoMode;
    private static int demoTimer;
    private static boolean tutorial;
    public static int tutorialStep;
    private static int tutorialTimer;
    private static boolean weatherOn;
    private static int[][] weatherDrops;
    private static int[] weatherColors;
    private static int weatherType;
    private static int weatherStep;
    private static int rainAngle;
    private static int rainSpread;
    private static int rainReach;
    private static boolean recording;
    private static int[][] replayData;
    private static long[] frameTimes;
    private static long[] frameStarts;
    private static int frameIndex;
    static int fps;
    static int avgFrameTime;
    private static int[] profile;
    private static int profileIndex;
    private static int profileTimer;
    private static int profileStep;
    private static boolean showFps;
    private static boolean showDebug;
    private static int debugX;
    private static int debugY;
    private static int debugLine;
    public static boolean softKeysVisible;
    private static boolean softKeysEnabled;
    private static Image[] softKeyImages;
    private static Widget[] widgets;
    private static String widgetText;
    private static int widgetCount;
    private static long widgetTime;
    private static short[] widgetIds;
    private static int focusedWidget;
    private static boolean widgetsDirty;
    private static Particle[] particlePool;
    static Particle[] particles;
    private static Particle[] freeParticles;
    private static int[] particleCounts;
    private static boolean[] visited;
    private static boolean[] discovered;
    private static boolean[] achievements;
    static int achievementCount;
    private static boolean bossActive;
    static boolean bossDefeated;
    private static boolean bossIntro;
    static boolean bossWarning;
    static int bossHealth;
    static int bossMaxHealth;
    static int bossId;
    static int bossPhase;
    private static int bossTimer;
    static int[][] bossPath;
    private static int bossStep;
    static int bossAttack;
    private static int[] rangeLimits;
    private static int[] musicTracks;
    private static int[][] skyColors;
    private static int[] skyTypes;
    private static int[] skyLayers;
    private static int[] fogColors;
    private static int[][] skyGradients;
    private static int[][] skyStops;
    private static int[] weatherDuration;
    private static int[] weatherPause;
    private static int[] weatherFadeIn;
    private static int[] weatherFadeOut;
    private static int[] weatherLength;
    private static int[] weatherAngle;
    private static int[] weatherDensity;
    private static boolean cameraShake;
    private static int shakeX;
    private static int shakeY;
    private static long shakeEnd;
    public static boolean hasFocus;
    public static Graphics graphics = null;
    private static Graphics screenGraphics = null;
    private static Graphics overlayGraphics = null;
    static boolean fullRepaint;
    static int repaintCount;
    private static long lastPaint;
    private static boolean resized;
    private static int screenWidth = 176;
    static int screenHeight = 220;
    private static Display display;
    private static boolean started;
    private static MIDlet midlet;
    private static int frameDelay = 50;
    private long lastFrame;
    private static int pressedKey = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean firstFrame = true;
    private static int frameCounter;
    private static long startTime;
    private static int lastKeyCode;
    private static int keyRepeat;
    static GameCanvas instance;
    private static byte[] soundData;
    private static byte[] musicData;
    private static long soundTime;
    private static int currentSound = -9999;
    private static int soundVolume;
    private static Hashtable imageCache;
    private static Hashtable dataCache;
    private static int fontHeight = 24;
    private static int textWidth = 256;
    private static Random random;
    private static int[] sinTable;
    private static int[] cosTable;
    // Angles are measured in steps of a full circle, not in degrees.
    private static int angleSteps = 256;
    /**
     * Multiplying before dividing keeps integer precision. With 256 steps, 90 * 256 / 360 = 64, so
     * the four values are 64, 128, 192 and 256. Dividing first would give 90 / 360 = 0.
     */
    private static int angle90 = 90 * angleSteps / 360;
    private static int angle180 = 180 * angleSteps / 360;
    private static int angle270 = 270 * angleSteps / 360;
    private static int angle360 = 360 * angleSteps / 360;
    private static int resourceCount = 804;
    private static String resourcePath;
    private static InputStream resourceStream;
    private static int resourceOffset;
    private static byte[] resourceBuffer;
    private static int resourceSize;
    private static int resourcePos;
    private static short packCount;
    private static int[] packOffsets;
    private static short packIndex;
    private static short[] packIds;
    private static int packSize;
    static int loadProgress;
    private static boolean packOpen;
    private static byte[] textData;
    private static byte[][] textChunks;
    private static int textCount = 0;
    private static int textIndex;
    private static String encoding = "UTF-8";
    private static byte[] textBuffer;
    private static int[] textOffsets;
    private static String[] texts;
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
    private static int recordId;
    private static int[] settings;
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
        // screenWidth and screenHeight. If the image cannot be created, the class fails to
        // initialize and cannot be used at all. getGraphics works here because createImage with a
        // size returns a mutable image.
        backGraphics = (backBuffer = Image.createImage(Screen.WIDTH, Screen.HEIGHT)).getGraphics();
        loadBuffer = null;
        // -1 marks that no resource is loaded or pending yet.
        loadedResource = -1;
        pendingResource = -1;
        loading = false;
        viewParams = new int[7];
        scratch = new int[20];
        cameraLocked = false;
        counters = new int[]{0, 0, 0, 0, 0};
        counterIndex = 0;
        // The array created on the next line is assigned to no field.
        effectIds = new int[]{66, 76, 67, 209, 176, 69, 70, 72, 74};
        (new int[1])[0] = 77;
        bonusIds = new int[]{169, 171};
        pickupIds = new int[]{57, 58, 59, 60, 61, 62, 202, 203, 204};
        enemyIds = new int[]{93, 94, 69, 70, 65, 74};
        doorIds = new int[]{84, 85};
        int[] pairIds = {20, 21};
        switchIds = new int[]{82, 83, 79};
        trapIds = new int[]{10};
        int[] directionOrder = {5, 4, 6, 7, 2, 3, 0, 1};
        // keyState and keyHold both have 25 entries, so one key index fits either array.
        keyState = new int[25];
        keyHold = new int[25];
        actorsReady = false;
        actorCount = 0;
        // These are fixed capacities: 400 actors, 1300 objects, 6 players and 150 projectiles. The
        // arrays never grow, so a count past these sizes overruns them.
        actors = new Actor[400];
        objects = new Actor[1300];
        players = new Actor[6];
        projectiles = new Actor[150];
        // This table has 12 rows, and gradientStops below has the same 12. Both leave rows 1, 2,
        // 4, 5 and 10 empty, so the row indices line up. Rows 6 and 7 hold positive values while
        // the other colour rows are negative.
        gradientColors = new int[][]{{-9745077, -7707042, -5077896, -2319995, -865644, -71011}, new int[0], new int[0],
                {-5862069, -1652613, -2439257}, new int[0], new int[0], {16758959, 16758145, 16756049},
                {16758959, 16758145, 16756049}, {-9745077, -7707042, -5077896, -2319995, -865644, -71011},
                {-5862069, -1652613, -2439257}, new int[0], {-4803932, -2054048, -4157336, -4297418}};
        // Each non-empty row rises from 0 to 100. Row lengths do not always equal the colour row
        // of the same index: row 3 has four stops for three colours.
        gradientStops = new int[][]{{0, 10, 23, 40, 65, 100}, new int[0], new int[0], {0, 30, 80, 100}, new int[0], new int[0],
                {0, 40, 100}, {0, 40, 100}, {0, 10, 23, 40, 65, 100}, {0, 30, 80, 100}, new int[0],
                {0, 25, 50, 75, 100}};
        drawSky = true;
        drawGround = true;
        drawObjects = true;
        clipTop = 90;
        groundTop = 182;
        // This must come after clipTop is set. The static block runs top to bottom, so horizonY
        // starts at 90.
        horizonY = clipTop;
        hudHeight = Screen.HUD_HEIGHT;
        scale = 256;
        // -1 means nothing is focused. selectedSlot, previousSlot, dragStart and pointer use -1
        // the same way.
        focusedIndex = -1;
        imagesLoaded = false;
        // itemWidths, itemHeights and itemOffsets each have nine entries, as do itemSounds,
        // itemIcons, pickupIds and rangeLimits. An index of 0 to 8 fits all of them.
        itemWidths = new int[]{6, 6, 9, 9, 16, 16, 6, 9, 16};
        itemHeights = new int[]{11, 7, 8, 8, 17, 17, 11, 8, 17};
        itemOffsets = new int[]{10, 10, 12, 12, 12, 12, 10, 12, 12};
        int[] itemPadding = {14, 14, 14, 14, 14, 14, 14, 14, 14};
        // There are three slots, and slotItems, slotCounts and slotTimers share the slot index.
        slotItems = new short[3];
        slotCounts = new short[3];
        slotTimers = new short[3];
        selectedSlot = -1;
        previousSlot = -1;
        slotPage = 0;
        slotMode = 0;
        slotChanged = false;
        level = 0;
        continues = 3;
        soundOn = true;
        itemSounds = new int[]{178, 178, 179, 179, 181, 181, 178, 179, 181};
        itemIcons = new int[]{166, 167, 168, 169, 170, 171, 172, 173, 174};
        iconCount = 4;
        // The table has 19 entries: indices 0 to 9 hold 50 and indices 10 to 18 hold 100.
        pointValues = new int[]{50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 100, 100, 100, 100, 100, 100, 100, 100, 100};
        lastPickup = -1;
        pickupShown = false;
        comboActive = false;
        comboCount = 0;
        comboTimer = 0;
        comboScore = 0;
        comboBest = 0;
        comboX = 0;
        comboY = 0;
        dialog = null;
        zoomX = 256;
        zoomY = 256;
        dragStartX = -1;
        dragStartY = -1;
        dragX = 0;
        dragY = 0;
        dragThreshold = 10;
        pointerX = -1;
        pointerY = -1;
        // The values run downward: 100, 90, 70.
        rankThresholds = new int[]{100, 90, 70};
        menuCursor = 0;
        menuOpen = false;
        menuConfirm = false;
        menuKeys = new int[]{12, 13, 9, 12, 13, 9};
        weatherOn = false;
        // Shifting right by 3 divides by 8, rounding down. A height of 220 gives 27.
        weatherStep = Screen.HEIGHT >> 3;
        // These read angleSteps, which is already set because its initializer comes earlier in the
        // source. With 256 steps, rainAngle is 256 / 9 = 28 and rainSpread is 128, half a circle.
        // For rainReach, * binds tighter than >>, so 256 * 11 = 2816 and 2816 >> 2 = 704, that is
        // 2.75 full circles.
        rainAngle = angleSteps / 9;
        rainSpread = angleSteps >> 1;
        rainReach = angleSteps * 11 >> 2;
        recording = false;
        // frameTimes and frameStarts have 20 entries each, and frameIndex starts at the first one.
        frameTimes = new long[20];
        frameStarts = new long[20];
        frameIndex = 0;
        fps = 0;
        avgFrameTime = 0;
        profileIndex = -1;
        profileTimer = 0;
        profileStep = 2;
        showFps = false;
        showDebug = false;
        // This places the debug output 10 in from the right edge and 20 up from the bottom.
        debugX = Screen.WIDTH - 10;
        debugY = Screen.HEIGHT - 20;
        softKeysEnabled = true;
        focusedWidget = -1;
        // visited and discovered have 255 entries each; achievements has 70.
        visited = new boolean[255];
        discovered = new boolean[255];
        achievements = new boolean[70];
        bossActive = false;
        bossDefeated = false;
        bossIntro = false;
        bossWarning = false;
        bossHealth = 0;
        bossMaxHealth = 0;
        // -1 means no boss is selected.
        bossId = -1;
        bossPhase = 0;
        bossTimer = 0;
        bossStep = 0;
        rangeLimits = new int[]{1054, 1054, 1054, 1054, 1054, 1054, 1054, 1054, 1054};
        int[] rangeMins = {450, 450, 450, 450, 450, 450, 450, 450, 450};
        musicTracks = new int[]{0, 0, 3, 0, 3, 2, 3, 0, 1, 4, 0, 0};
        // skyColors, skyTypes, skyGradients and skyStops each hold nine rows, so one row index
        // fits all four.
        skyColors = new int[][]{{-6589356, -6589356}, {-6589356, -6589356}, {-16099923, -4345707}, {-205684, -205684},
                {-4297418, -4297418}, {-4297418, -4297418}, {-6589356, -6589356}, {-205684, -205684},
                {-4297418, -4297418}};
        skyTypes = new int[]{0, 0, 1, 1, 3, 3, 0, 1, 3};
        skyLayers = new int[]{0, -1, 0, -1, 1, -1, 1, 3, 5, -1, 5, -1, 0, -1, 1, 3, 5, -1};
        fogColors = new int[]{-14533297, -15200215, -1, -1121621, -15984083};
        // Each gradient row has as many colours as the skyStops row of the same index, and each
        // stop row runs from 0 to 100.
        skyGradients = new int[][]{{-7373237, -15396303}, {-7373237, -15396303},
                {-5251844, -6694401, -10505729, -12479233, -12479233},
                {-7355494, -3358342, -1787546, -1857201, -1857201}, {-2100225, -9321473, -12999169, -12875265},
                {-2100225, -9321473, -12999169, -12875265}, {-7373237, -15396303},
                {-7355494, -3358342, -1787546, -1857201, -1857201}, {-2100225, -9321473, -12999169, -12875265}};
        skyStops = new int[][]{{0, 100}, {0, 100}, {0, 20, 40, 60, 100}, {0, 20, 40, 60, 100}, {0, 40, 70, 100},
                {0, 40, 70, 100}, {0, 100}, {0, 20, 40, 60, 100}, {0, 40, 70, 100}};
        // Every weather table here, and fogColors, holds five entries, so one weather index of 0
        // to 4 fits each of them.
        weatherDuration = new int[]{6000, 6000, 2500, 2500, 1000};
        weatherPause = new int[]{4000, 4000, 2000, 4000, 6000};
        weatherFadeIn = new int[]{2000, 2000, 1800, 2000, 6000};
        int[] weatherRest = {3000, 3000, 2000, 3000, 6000};
        weatherFadeOut = new int[]{1800, 1800, 1500, 1800, 4000};
        weatherLength = new int[]{5000, 5000, 3500, 5000, 6000};
        weatherAngle = new int[]{-10, -10, 120, -10, -10};
        weatherDensity = new int[]{0, 150, 360, 150, 75};
        int[] weatherAngleStep = {-3, -3, 40, -3, -3};
        int[] weatherDensityStep = {50, 50, 120, 50, 25};
        int[][] weatherSchedule = {{0, 0}, {1, 20}, {3, 50}, {2, 75}, {4, 100}, {0, 10}, {1, 30}, {4, 40}, {3, 60}, {4, 70},
                {1, 80}};
        int[][] iconRects = {{0, 18, 11, 11}, {11, 25, 4, 4}, {15, 19, 9, 10}, {25, 25, 4, 4}, {29, 7, 23, 22}};
    }

    /**
     * This only records the request: nextState is set and needReload is raised, and state is left
     * untouched. A second call before the request is acted on overwrites the first one.
     */
    public static void setPendingCommand(int cmd) {
        nextState = cmd;
        needReload = true;
    }
}

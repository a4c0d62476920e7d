import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {
    public static int gameState;
    private static int[] workValues;
    public static boolean toggled;
    static GameObject[] objects;
    static int objectCount;
    private static GameObject[] spareObjects;
    private static int[] indexTable;
    private static int[] valueTable;
    static short[][] shortTables;
    static GameObject focusObject;
    private static int posX;
    private static int posY;
    private static int posZ;
    static int rotation;
    static int heightY;
    static int distance;
    private static Image[] images;
    private static Image[] extraImages;
    static final int[] fixedTable;
    static short[] records;
    private static short[] savedRecords;
    private static short[] shortValues;
    private static byte[] savedObjectData;
    static byte checkpoint;
    private static byte savedStage;
    private static boolean savedGlobalFlag;
    private static int savedProgress;
    private static int savedProgressStep;
    private static int tickerX;
    static int damageFlash;
    static boolean cinematic;
    private static int letterboxHeight;
    static int pointsToNext;
    private static int[] levelThresholds;
    private static int qteType;
    private static boolean qteRunning;
    static boolean blocked;
    private static int qteElapsed;
    private static int qtePosition;
    private static int qteValue;
    private static int qteLength;
    private static int qteX;
    private static int qteY;
    private static Effect qteEffect;
    private static int qteSpeed;
    private static int qteStep;
    private static int qteCursor;
    private static int qteTarget;
    private static int qteParam;
    private static int qteDirection;
    private static final int[] speedPercents;
    private static int listTop;
    private static int[] groupHeights;
    private static int[] itemHeights;
    private static int titleWidth;
    private static int captionX;
    private static int captionY;
    private static int captionWidth;
    private static int captionHeight;
    private static String[] captions;
    static int level;
    static int[] bonusLevels;
    private static int[] savedBonusLevels;
    private static boolean debugMenu;
    public static int debugView;
    public static int debugInfo;
    private static int cheatFlags;
    private static ImageFont[] fonts;
    private static short[] lineBreaks;
    private static AnimSprite[] sprites;
    static int stage;
    static boolean resultShown;
    static boolean clearShown;
    static int clearTimer;
    static int tickerTime;
    static int tickerTextId;
    public static Graphics screenGraphics = null;

    // Serializes the player and every saveable object so the level can be restored later.
    static void saveCheckpoint() {
        savedStage = (byte) stage;
        savedGlobalFlag = GameObject.globalFlag;
        savedProgress = GameObject.progress;
        savedProgressStep = GameObject.progressStep;
        byte[] buffer = new byte[40000];
        // The player always goes first at offset 0. write() returns the bytes it used, and that
        // count is the next offset. Everything must fit in the 40000-byte scratch buffer.
        int length = 0 + GameObject.player.write(buffer, 0);
        for (int index = 0; index < objectCount; index++) {
            // Type 127 objects are skipped only while in state 8. All other types still need
            // isSaveable.
            if (objects[index] != null && (objects[index].type != 127 || objects[index].type == 127 && objects[index].state != 8) && GameObject.isSaveable(objects[index].type)) {
                length += objects[index].write(buffer, length);
            }
        }
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        savedObjectData = data;
        writeCheckpoint();
    }

    static void clearCheckpoint() {
        // A negative checkpoint makes restoreCheckpoint fall back to resetLevel.
        checkpoint = -1;
        savedGlobalFlag = false;
        savedProgress = 0;
        savedProgressStep = 0;
        resetLevel();
    }

    private static void restoreCheckpoint() {
        if (checkpoint >= 0) {
            byte[] data = savedObjectData;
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
                addObject(object);
            }
            for (int index = 0; index < 3; index++) {
                records[index] = savedRecords[index];
            }
            GameObject.globalFlag = savedGlobalFlag;
            GameObject.progress = savedProgress;
            GameObject.progressStep = savedProgressStep;
            return;
        }
        resetLevel();
        GameObject.globalFlag = false;
    }

    static final void showTicker(int textId, int time) {
        tickerTextId = textId;
        ImageFont font = fonts[2];
        String text = getText(tickerTextId);
        font.measure(text, null);
        int width;
        // measure() reports its result through ImageFont.lastWidth, so it must run before that
        // field is read.
        if ((width = ImageFont.lastWidth) > Screen.TEXT_WIDTH) {
            // long texts stay at least until they have scrolled through once
            tickerTime = time > (width + Screen.TEXT_WIDTH) / 4 - 1 ? time : (width + Screen.TEXT_WIDTH) / 4 - 1;
        } else {
            tickerTime = time;
        }
        tickerX = Screen.TICKER_START;
    }

    private static void paintHud(Graphics graphics) {
        // The flash counter is not decremented during cinematics, so the flash resumes afterwards.
        if (damageFlash > 0 && !cinematic) {
            graphics.setColor(16711680);
            fillArea(0, 0, 5, Screen.HEIGHT, graphics);
            fillArea(Screen.WIDTH - 5, 0, 5, Screen.HEIGHT, graphics);
            damageFlash--;
        }
        if (tickerTime > 0) {
            int textId = tickerTextId;
            setFontStyle(2, 0);
            ImageFont font = fonts[2];
            String text = getText(textId);
            font.measure(text, null);
            int width = ImageFont.lastWidth;
            if (tickerX + width > (Screen.WIDTH - Screen.TEXT_WIDTH) / 2) {
                sprites[60].drawFrame(graphics, 107, Screen.WIDTH >> 1, 74, 0, 0, 0);
            }
            graphics.setClip((Screen.WIDTH - Screen.TEXT_WIDTH) / 2, 0, Screen.TEXT_WIDTH, Screen.HEIGHT);
            if (width > Screen.TEXT_WIDTH) {
                // In state 10 the ticker stays frozen but is still drawn.
                if (gameState != 10) {
                    tickerX -= 4;
                }
                fonts[2].drawString(graphics, getText(textId), tickerX, 64, 6, true);
                // Once the text has fully left the window on the left, it restarts from
                // TICKER_START.
                if (tickerX + width < (Screen.WIDTH - Screen.TEXT_WIDTH) / 2) {
                    tickerX = Screen.TICKER_START;
                }
            } else {
                fonts[2].drawString(graphics, getText(textId), Screen.CENTER_X, 64, 3, true);
            }
            graphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
        }
        sprites[65].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
        int gaugeSize = sprites[65].frameWidth(2);
        sprites[65].frameHeight(2);
        // The clip top falls as points are earned, revealing more of the gauge. For example, a
        // threshold of 100, 25 points still needed and a size of 40 put the top at 8 + 30 = 38.
        graphics.setClip(0, 8 + gaugeSize * (nextThreshold() - pointsToNext) / nextThreshold(), Screen.WIDTH, Screen.HEIGHT);
        sprites[65].drawFrame(graphics, 2, 0, 0, 0, 0, 0);
        graphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
        if (level < 10) {
            sprites[65].drawFrame(graphics, 3 + level, 11, 10, 0, 0, 0);
        } else {
            // Only two digit frames exist, so level itself is capped at 99 here, not just its
            // display.
            if (level > 99) {
                level = 99;
            }
            sprites[65].drawFrame(graphics, 3 + level / 10, 7, 10, 0, 0, 0);
            sprites[65].drawFrame(graphics, 3 + level % 10, 14, 10, 0, 0, 0);
        }
        // The bar is 48 pixels at full health. For example, 30 of 60 health shows 24 pixels.
        graphics.setClip(27, 0, 48 * GameObject.player.health / GameObject.player.maxHealth, Screen.HEIGHT);
        sprites[65].drawFrame(graphics, 1, 27, 4, 0, 0, 0);
        graphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
        sprites[65].drawFrame(graphics, 14, Screen.RIGHT_X, 0, 24, 0, 0);
        // Digit frames start at 15, and frame 25 is drawn between the two numbers.
        sprites[65].drawFrame(graphics, 15 + GameObject.count / 10, 155, 4, 0, 0, 0);
        sprites[65].drawFrame(graphics, 15 + GameObject.count % 10, 159, 4, 0, 0, 0);
        sprites[65].drawFrame(graphics, 25, 163, 4, 0, 0, 0);
        sprites[65].drawFrame(graphics, 15 + Layout.maxCounts[bonusLevels[1]] / 10, 167, 4, 0, 0, 0);
        sprites[65].drawFrame(graphics, 15 + Layout.maxCounts[bonusLevels[1]] % 10, 171, 4, 0, 0, 0);
        if (letterboxHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.WIDTH, letterboxHeight);
            graphics.fillRect(0, Screen.HEIGHT - letterboxHeight, Screen.WIDTH, letterboxHeight);
            graphics.setColor(16777215);
            graphics.drawLine(0, letterboxHeight, Screen.WIDTH, letterboxHeight);
            graphics.drawLine(0, Screen.HEIGHT - letterboxHeight, Screen.WIDTH, Screen.HEIGHT - letterboxHeight);
        }
        if (cinematic) {
            // The bars grow 3 pixels per tick from 0, so they stop at 42. The skip hint shows only
            // once they are fully in.
            if (letterboxHeight < 40) {
                letterboxHeight += 3;
            } else if (cinematic && GameObject.skippable && letterboxHeight >= 40 && gameState != 16 && !resultShown && !clearShown) {
                setFontStyle(2, 0);
                fonts[2].drawString(graphics, getText(221), Screen.SOFTKEY_RIGHT, Screen.SOFTKEY_Y, 40, true);
            }
        } else if (letterboxHeight > 0) {
            letterboxHeight -= 3;
        }
        if (resultShown) {
            sprites[60].drawFrame(graphics, 110, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0, 0, 0);
            setFontStyle(2, 0);
            String message;
            if (isBonusStage(stage)) {
                // The record index is stage - 6, so a bonus stage must map into one of the three
                // record slots that restoreCheckpoint copies.
                message = formatText(getText(207), new String[]{String.valueOf(records[stage - 6])});
            } else {
                message = getText(18);
            }
            lineBreaks = fonts[2].wrap(message, sprites[60].frameWidth(110), false);
            fonts[2].drawWrapped(graphics, message, lineBreaks, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0, 999, 3, -1);
            setFontStyle(2, 0);
            if (!isBonusStage(stage)) {
                fonts[2].drawString(graphics, getText(20), 2, Screen.SOFTKEY_Y, 36, true);
            }
            fonts[2].drawString(graphics, isBonusStage(stage) ? getText(1) : getText(21), Screen.SOFTKEY_RIGHT, Screen.SOFTKEY_Y, 40, true);
        }
        if (clearShown) {
            int frameWidth = sprites[60].frameWidth(110);
            int frameHeight = sprites[60].frameHeight(110);
            // the panel grows from the centre over the first eight ticks
            int clipWidth = clearTimer * frameWidth / 8;
            int clipHeight = clearTimer * frameHeight / 8;
            graphics.setClip(Screen.WIDTH - clipWidth >> 1, Screen.HEIGHT - clipHeight >> 1, clipWidth, clipHeight);
            sprites[60].drawFrame(graphics, 110, Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 0, 0, 0);
            graphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
            setFontStyle(2, 0);
            int step = Screen.WIDTH / 15;
            if (clearTimer > 8) {
                int textX;
                // The text enters at 1.5 screen widths and moves WIDTH / 15 pixels per tick once
                // clearTimer passes 8. After 15 ticks (clearTimer 23) it has reached the centre.
                // The clamp absorbs the rounding of the integer step.
                if ((textX = Screen.WIDTH + (Screen.WIDTH >> 1) - (clearTimer - 8) * step) < Screen.WIDTH >> 1) {
                    textX = Screen.WIDTH >> 1;
                }
                fonts[2].drawString(graphics, getText(19), textX, Screen.HEIGHT >> 1, 3, true);
            }
            // Tick 23 is when the sliding text lands, so the softkey label appears only after it
            // has settled.
            if (clearTimer >= 23) {
                fonts[2].drawString(graphics, getText(6), 2, Screen.SOFTKEY_Y, 36, true);
            }
        }
        if (debugMenu) {
            setFontStyle(1, 0);
            fonts[1].drawString(screenGraphics, "*", 1, 1, 20, true);
            setFontStyle(1, 1);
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
                            if (debugView == 3) {
                                label = "undraw perspectiove";
                                break;
                            }
                            if (debugView == 4) {
                                label = "undraw texture 3D";
                                break;
                            }
                            if (debugView == 5) {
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
            screenGraphics.drawString("hY = " + heightY, Screen.WIDTH - 1, Screen.HEIGHT - 50, 40);
            screenGraphics.drawString("Dis = " + distance, Screen.WIDTH - 1, Screen.HEIGHT - 40, 40);
            // Positions carry 8 fractional bits, so >> 8 shows whole units.
            screenGraphics.drawString("X : " + (posX >> 8), Screen.WIDTH - 1, Screen.HEIGHT - 30, 40);
            screenGraphics.drawString("Y : " + (posY >> 8), Screen.WIDTH - 1, Screen.HEIGHT - 20, 40);
            screenGraphics.drawString("Z : " + (posZ >> 8), Screen.WIDTH - 1, Screen.HEIGHT - 10, 40);
        }
        if (debugInfo == 2) {
            screenGraphics.setColor(16711680);
            screenGraphics.drawString("Angle", Screen.WIDTH - 1, Screen.HEIGHT - 20, 40);
            screenGraphics.drawString("Rot : " + (rotation >> 8), Screen.WIDTH - 1, Screen.HEIGHT - 10, 40);
        }
    }

    static int nextThreshold() {
        int total = level;
        for (int index = 0; index < bonusLevels.length; index++) {
            total += bonusLevels[index];
        }
        // The table index is level plus all bonus levels. Past the end of the table, a fixed 100
        // is used.
        if (total >= levelThresholds.length) {
            return 100;
        }
        return levelThresholds[total];
    }

    static void startQte(int type, int duration, int param, int amount, int y) {
        // A negative qteType means idle, and starting a second QTE while one is running is
        // refused. The bar geometry in qteLength and qteX must already be set before this call.
        if (qteType >= 0) {
            throw new RuntimeException("QTE has been already started!");
        }
        qteY = y;
        qteType = type;
        qteRunning = true;
        qteElapsed = 0;
        qtePosition = 0;
        qteValue = 0;
        switch (qteType) {
            case 1:
                qteCursor = 0;
                qteTarget = qteLength;
                if (duration != 0) {
                    // Speed is in 8.8 fixed point and covers the whole bar in the given number of
                    // ticks. For example, a length of 80 over 40 ticks gives 20480 / 40 = 512, or
                    // 2 pixels per tick.
                    qteSpeed = (qteLength << 8) / duration;
                } else {
                    qteSpeed = 256;
                }
                qteDirection = 1;
                break;
            case 5:
            case 7:
                {
                    qteSpeed = 256;
                    qtePosition = (qteLength << 8) / 2;
                    int multiplier = duration;
                    if (duration <= 0) {
                        multiplier = 10;
                    }
                    if (amount != 0) {
                        // The marker starts mid-bar, so this many steps of qteStep move it from
                        // the centre to either end. An amount of zero falls back to one whole unit
                        // (256).
                        qteStep = qtePosition / amount;
                    } else {
                        qteStep = qteSpeed;
                    }
                    qteSpeed *= multiplier;
                    qteParam = param;
                    (qteEffect = new Effect(GameObject.resources[15], qteX + qteLength / 2, qteY)).setAnimation(0, -1);
                    break;
                }
            case 8:
                {
                    qteSpeed = 256;
                    qtePosition = (qteLength << 8) / 2;
                    int multiplier = duration;
                    if (duration <= 0) {
                        multiplier = 10;
                    }
                    qteStep = qteSpeed;
                    qteSpeed *= multiplier;
                    qteParam = param;
                    // A negative amount leaves qteValue at the zero set above.
                    if (amount >= 0) {
                        qteValue = amount;
                    }
                    (qteEffect = new Effect(GameObject.resources[15], qteX + qteLength / 2, qteY)).setAnimation(0, -1);
                    break;
                }
            default:
                break;
        }
        // This percentage scaling applies to every type, including ones that never set qteSpeed
        // above.
        qteSpeed = qteSpeed * speedPercents[0] / 100;
    }

    static boolean isQteActive() {
        if (qteType >= 0) {
            return true;
        }
        return false;
    }

    static boolean isBlocked() {
        return blocked;
    }

    private void layoutMenu() {
        groupHeights = new int[Layout.categoryTitles.length];
        itemHeights = new int[Layout.itemTexts.length];
        captions = new String[Layout.categoryTitles.length];
        titleWidth = 0;
        captionWidth = 0;
        captionHeight = 0;
        // This is a copy of the bonus levels as they were when the menu opened.
        savedBonusLevels = new int[bonusLevels.length];
        for (int index = 0; index < bonusLevels.length; index++) {
            savedBonusLevels[index] = bonusLevels[index];
        }
        int rowHeight = fonts[2].getLineHeight() + 4;
        for (int index = 0; index < Layout.categoryTitles.length; index++) {
            short[] lines = fonts[2].wrap(getText(Layout.categoryTitles[index]), 126, false);
            if (titleWidth < lines[2]) {
                titleWidth = lines[2];
            }
        }
        titleWidth += 8;
        // Item and caption text is measured between these two setLayoutMode calls.
        setLayoutMode(true);
        int lineHeight = fonts[1].getHeight() + fonts[1].getSpacing();
        int tallestGroup = 0;
        for (int index = 0; index < Layout.itemTexts.length; index++) {
            short[] lines = fonts[1].wrap(getText(Layout.itemTexts[index]), 80, false);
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
        for (int index = 0; index < captions.length; index++) {
            // wrap result: line count first, then three entries per line with the width at offset 2
            short[] lines = fonts[1].wrap(captions[index], 60, false);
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
        captionHeight += 8 - fonts[1].getHeight();
        // This centres the caption inside a 60-pixel box at x 106 and a 48-pixel box at y 20.
        captionX = 106 + (60 - captionWidth >> 1);
        captionY = 20 + (48 - captionHeight >> 1);
        setLayoutMode(false);
    }
}

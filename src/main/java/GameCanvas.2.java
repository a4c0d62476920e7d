import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Layout, Screen, GameConstants, Runnable
{
    private static int previousState;
    public static int currentState;
    private static int enteringState;
    private static boolean isSuspended;
    private static boolean isShown;
    public static int frameCounter;
    private static int splashTimer;
    public static int transitionType;
    public static int nextState;
    private static int creditsY;
    private static boolean keyLocked;
    private static boolean softKeysVisible;
    private static String languagePack;
    private static Graphics offscreenGraphics;
    private static byte[] levelData;
    private static boolean soundReady;
    private static int[] menuSelections;
    private static int[] menuScrollOffsets;
    private static int[] menuItems;
    private static int menuIndex;
    private static int menuScroll;
    private static int fadeMode;
    private static int optionId;
    private static boolean menuWrap;
    private static int[] modeMenuItems;
    private static int[] mainMenuItems;
    private static int[] toggleMenuItems;
    private static int[] optionsMenuItems;
    private static int[] pauseMenuItems;
    private static boolean popupActive;
    private static boolean popupClosed;
    private static int popupCursor;
    private static int popupId;
    private static String popupText;
    private static int popupAnswer;
    private static int popupLineCount;
    public static int[] keyCodes;
    private static int[] keyHoldTimes;
    public static boolean soundEnabled;
    public static boolean keyboardEnabled;
    private static int stateFrames;
    static short[] difficulty;
    static GameObject[] enemies;
    static int waveCount;
    private static GameObject[] enemies2;
    private static GameObject[] agents;
    private static short[] mapTiles;
    private static byte[] mapFlags;
    private static int[] levelInfo;
    private static int[] levelStats;
    private static int[] levelFlags;
    static GameObject mainCharacter;
    static int camX;
    private static int[][] weaponStats;
    private static int[][] enemyStats;
    static boolean terrainEnabled;
    static int hitCount;
    static int comboCount;
    static int bonusCount;
    private static Image[] images;
    static final int[] charLengths;
    private static short[] statValues;
    private static short[] optionValues;
    static byte currentWeapon;
    private static byte weaponsAvailable;
    static boolean cinematicActive;
    private static int[] iconLabelIds;
    private static int linesPerPage;
    private static int tutorialPage;
    private static int tutorialPageCount;
    static int upgradePoints;
    static int[] upgradeLevels;
    private static int[] items;
    private static boolean upgradeHelpShown;
    private static boolean fromUpgradeMenu;
    public static boolean is_touch;
    private static int tutorialDelay;
    private static int creditsSpeed;
    private static boolean hasPendingMenu;
    private static boolean pausedFromGame;
    private static int languageIndex;
    public static boolean paused;
    private static boolean hideResetOption;
    private static Image[] splashImages;
    private static Chunk[] currentFont;
    private static String messageText;
    private static int animStep;
    private static long lastUpdate;
    private static short[] wrappedLines;
    private static boolean needsRedraw;
    private static Sprite[] resources;
    static Sprite[] sprites;
    static int levelIndex;
    private static boolean levelLoadPending;
    static boolean levelComplete;
    private static boolean restartRequested;
    static boolean bossActive;
    static int tutorialCount;
    private static int tutorialIndex;
    static int[][] tutorialEntries;
    private static int helpPage;
    public static boolean hardMode;
    public static Graphics screenGraphics = null;
    private static boolean interrupted;
    private static MIDlet midlet;
    private static Graphics savedGraphics = null;
    private static InputStream packStream;
    private static String encoding = "UTF-8";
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

    /**
     * Dispatches one message to the handler of currentState. In the cases here, message 0 sets a
     * state up, 1 updates it, 2 paints it and 3 runs on leaving; state 23 also takes 4 and 5. Each
     * case reacts only to the messages it tests for.
     */
    private void handleMessage(int command)
    {
        try
        {
            switch (currentState)
            {
                case 1:
                {
                    if (command == 0)
                    {
                        loadStrings("/1", 0, 1);
                        encoding = "UTF-8";
                        splashImages = new Image[2];
                        currentFont = new Chunk[26];
                        soundEnabled = false;
                        keyboardEnabled = false;
                        paused = false;
                        languageIndex = 0;
                    }
                    if (command == 1)
                    {
                        // The first update moves on to the splash state.
                        setState(2);
                    }
                    break;
                }
                case 2:
                {
                    if (command == 0)
                    {
                        openFile("/8");
                        // Font slots 0, 24 and 25 hold the splash images from "/8". Message 3 of
                        // the splash state frees slots 0 and 25.
                        currentFont[0] = loadSprite(0, 1, true, true);
                        currentFont[24] = loadSprite(1, 1, true, true);
                        currentFont[25] = loadSprite(2, 1, true, true);
                        closeFile();
                        needsRedraw = true;
                        splashTimer = 0;
                    }
                    if (command == 1)
                    {
                        // Runs once, on the first update past 1750 ticks. The null test on
                        // resources stops it from repeating.
                        if (splashTimer > 1750 && resources == null)
                        {
                            resources = new Sprite[70];
                            openFile("/7");
                            resources[69] = loadSprite(69, 1, true, false);
                            closeFile();
                            loadStrings("/1", 0, 1);
                            loadSettings();
                            byte[] record;
                            if ((record = loadRecord("IM2S")) != null)
                            {
                                // each option is stored as a little-endian 16-bit value
                                for (int index = 0; index < optionValues.length; index++)
                                {
                                    // Option i reads bytes 2i and 2i+1, so option 3 reads bytes 6
                                    // and 7. The record must therefore hold at least 2 ×
                                    // optionValues.length bytes.
                                    int offset = 0 + (index << 1);
                                    short value = 0;
                                    for (int byteIndex = 0; byteIndex < 2; byteIndex++)
                                    {
                                        // Builds a little-endian short from two bytes. The int sum
                                        // is narrowed back to short by +=, so bytes 0x10, 0x02
                                        // give 528 and bytes 0xFF, 0xFF give -1.
                                        value += (record[offset + byteIndex] & 0xff) << byteIndex * 8;
                                    }
                                    optionValues[index] = value;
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
                            languagePack = path;
                            // The old string table is freed before the language pack is read. Pack
                            // entry 0 holds the table.
                            freeStrings();
                            openFile(path);
                            seekPackEntry(0);
                            loadStringTable(packStream);
                            closeFile();
                            prepareStrings();
                            openFile("/2");
                            currentFont[1] = loadSprite(2, 7, false, false);
                            currentFont[2] = loadSprite(1, 7, false, false);
                            short[] charMap = (short[]) loadPackData(0);
                            // Both text fonts share the one character map read from entry 0 of
                            // "/2".
                            currentFont[1].setCharMap(charMap);
                            currentFont[2].setCharMap(charMap);
                            closeFile();
                        }
                        // After 10500 ticks the splash hands over through transition state 5,
                        // which is given 4 as its target.
                        if (splashTimer > 10500)
                        {
                            nextState = 4;
                            transitionType = 0;
                            setState(5);
                        }
                    }
                    if (command == 2 && (needsRedraw || interrupted))
                    {
                        if (splashTimer < 3500)
                        {
                            // setColor uses only the low 24 bits, so -1 paints white.
                            screenGraphics.setColor(-1);
                            fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            // Subtraction binds tighter than the shift, so the frame is centred. A
                            // 240-wide screen and a 100-wide frame give x = 70.
                            currentFont[0].paintFrame(screenGraphics, 0, Screen.WIDTH - currentFont[0].getFrameWidth(0) >> 1, Screen.HEIGHT - currentFont[0].getFrameHeight(0) >> 1, 0, 0, 0);
                        }
                        else if (splashTimer < 7000)
                        {
                            // -16777216 is 0xFF000000, whose low 24 bits are 0, so this paints
                            // black.
                            screenGraphics.setColor(-16777216);
                            fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            currentFont[25].paintFrame(screenGraphics, 0, Screen.WIDTH >> 1, 84, 0, 0, 0);
                            String text = getString(229);
                            wrappedLines = currentFont[1].wrapText(text, Screen.WIDTH - 20, false);
                            currentFont[1].drawWrappedText(screenGraphics, text, wrappedLines, Screen.WIDTH >> 1, 144, 0, 999, 3, -1);
                        }
                        else
                        {
                            screenGraphics.setColor(-16777216);
                            fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            currentFont[25].paintFrame(screenGraphics, 1, Screen.LOGO_X, Screen.LOGO_Y, 0, 0, 0);
                            resources[69].paintFrame(screenGraphics, 0, Screen.TITLE_X, Screen.TITLE_Y, 0, 0, 0);
                            String text = getString(175);
                            setFontColor(1, 0);
                            wrappedLines = currentFont[1].wrapText(text, Screen.WIDTH - 20, false);
                            currentFont[1].drawWrappedText(screenGraphics, text, wrappedLines, Screen.WIDTH >> 1, 180, 0, 999, 3, -1);
                        }
                    }
                    // Only the splash sprites are dropped; font slots 1 and 2 and the strings stay
                    // loaded.
                    if (command == 3)
                    {
                        currentFont[0] = null;
                        currentFont[25] = null;
                        resources[69] = null;
                    }
                    break;
                }
                case 4:
                {
                    if (command == 0)
                    {
                        setKey(-1, -1, false);
                        requestPopup(39, 0, false);
                        popupActive = true;
                        animStep = 1;
                        lastUpdate = 0L;
                    }
                    if (command == 1)
                    {
                        if (popupClosed)
                        {
                            popupClosed = false;
                            if (popupId == 39)
                            {
                                // Answer 1 turns both sound and keyboardEnabled on. Any other
                                // answer turns both off. Either way the choice is saved and the
                                // game moves to state 6.
                                if (popupAnswer == 1)
                                {
                                    soundEnabled = true;
                                    keyboardEnabled = true;
                                    saveOptions();
                                    setState(6);
                                }
                                else
                                {
                                    soundEnabled = false;
                                    keyboardEnabled = false;
                                    saveOptions();
                                    setState(6);
                                }
                            }
                        }
                        int key;
                        // Keys 18, 5 and 11 skip straight to state 7, whether or not the popup was
                        // answered.
                        if ((key = findPressedKey()) == 18 || key == 5 || key == 11)
                        {
                            setState(7);
                        }
                    }
                    if (command == 2)
                    {
                        resources[57].setVisible(1);
                        resources[57].paintFrame(screenGraphics, 1, 0, -1, 0, 0, 0);
                        // blink the prompt while no popup is shown
                        if (!popupActive && (System.currentTimeMillis() & 0x200L) != 0L)
                        {
                            // Bit 0x200 of the clock flips every 512 ms, so the prompt shows for
                            // 512 ms, then hides for 512 ms.
                            setClipAll(0, 0, Screen.WIDTH, Screen.HEIGHT, screenGraphics);
                            drawText(2, 0, getString(42), Screen.WIDTH >> 1, Screen.HEIGHT - 18, 3);
                        }
                    }
                    break;
                }
                case 5:
                {
                    updateScreen(command);
                    break;
                }
                case 6:
                {
                    if (command == 0)
                    {
                        needsRedraw = true;
                        playMusicTrack(0, true);
                    }
                    if (command == 1 && (isKeyPressed(11) || isKeyPressed(5)))
                    {
                        nextState = 7;
                        // Key state is cleared so that state 7 starts without the press that left
                        // this screen.
                        setState(7);
                        clearKeys();
                    }
                    if (command == 2)
                    {
                        setClipAll(0, 0, Screen.WIDTH, Screen.HEIGHT, screenGraphics);
                        resources[57].setVisible(1);
                        resources[57].paintFrame(screenGraphics, 1, 0, -1, 0, 0, 0);
                        resources[57].paintFrame(screenGraphics, 4, 0, Layout.TITLE_FRAME_Y, 0, 0, 0);
                        resources[68].paintFrame(screenGraphics, 0, 0, 136, 0, 0, 0);
                        setFontColor(1, 1);
                        String template = getString(47);
                        String text = formatString(template, new String[] { midlet.getAppProperty("MIDlet-Version") });
                        wrappedLines = currentFont[1].wrapText(text, Screen.WIDTH - resources[57].getFrameWidth(4), false);
                        currentFont[1].drawWrappedText(screenGraphics, text, wrappedLines, Layout.VERSION_X + (resources[57].getFrameWidth(4) >> 1), Layout.VERSION_Y, 0, 999, 33, -1);
                        // The prompt shows on frames 8 to 14 of every 15, so it blinks at a fixed
                        // frame rate.
                        if (frameCounter % 15 > 7)
                        {
                            drawText(2, 0, getString(42), Screen.WIDTH >> 1, Screen.HEIGHT >> 1, 3);
                        }
                    }
                    break;
                }
                case 7:
                {
                    handleEvent(command);
                    break;
                }
                case 8:
                {
                    if (command == 0)
                    {
                        initMenu(1, optionsMenuItems, 5);
                        setKey(23, 24, false);
                        menuIndex = 0;
                        animStep = 1;
                        lastUpdate = 0L;
                        needsRedraw = true;
                        if (hideResetOption)
                        {
                            setMenuItemFlag(79, true);
                        }
                    }
                    if (command == 3)
                    {
                        menuSelections[1] = menuIndex;
                    }
                    if (command == 1)
                    {
                        if (hideResetOption)
                        {
                            setMenuItemFlag(79, true);
                        }
                        if (popupClosed)
                        {
                            popupClosed = false;
                            lastUpdate = 0L;
                            animStep = 1;
                            if (popupId == 86 && popupAnswer == 1)
                            {
                                resetProgress();
                                String text = getString(87);
                                popupCursor = 0;
                                popupId = -1;
                                popupText = text;
                                // Shows the confirmation text directly instead of through
                                // requestPopup. popupId -1 matches none of the close handlers, so
                                // dismissing it only closes the popup.
                                messageText = currentFont[2].formatText(popupText, Layout.POPUP_WIDTH - 10);
                                currentFont[2].layoutText(messageText, null);
                                popupLineCount = Chunk.lineCount;
                                needsRedraw = true;
                                popupActive = true;
                                // A reset also clears hard mode and puts the cursor back on the
                                // first entry.
                                hardMode = false;
                                menuIndex = 0;
                            }
                        }
                        else
                        {
                            updateMenu();
                            int key;
                            if ((key = findPressedKey()) != 18 && key != 5 && key != 11)
                            {
                                // Key 19 goes back. The state changes only through updateFade, not
                                // by an immediate setState.
                                if (key == 19)
                                {
                                    playTone(7);
                                    fadeMode = 4;
                                    nextState = 7;
                                }
                            }
                            // the upper bits of a menu entry hold flags, the rest is its string id
                            else if ((menuItems[menuIndex] & 0xfffffff) == 79)
                            {
                                // Entry 79 asks for confirmation first. The reset happens only
                                // when popup 86 closes with answer 1.
                                fadeMode = 2;
                                requestPopup(86, 0, true);
                            }
                            else if ((menuItems[menuIndex] & 0xfffffff) == 82)
                            {
                                fadeMode = 4;
                                nextState = 9;
                                optionId = 1;
                            }
                            else if ((menuItems[menuIndex] & 0xfffffff) == 83)
                            {
                                fadeMode = 4;
                                nextState = 9;
                                optionId = 4;
                            }
                        }
                        // The fade runs on every update, including the one that handled a closed
                        // popup, so a transition requested earlier keeps progressing.
                        updateFade(true);
                    }
                    if (command == 2 && (needsRedraw || interrupted))
                    {
                        screenGraphics.setColor(0);
                        fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        if (!popupActive)
                        {
                            resources[57].paintFrame(screenGraphics, 0, 0, 33, 0, 0, 0);
                            resources[58].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                            drawMenuItems(Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 1));
                            restoreClip(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            setFontColor(2, 2);
                            currentFont[2].drawString(screenGraphics, getString(69), Screen.WIDTH >> 1, Layout.HEADER_Y + 10 + 2, 3, true);
                        }
                        needsRedraw = false;
                    }
                    break;
                }
                case 9:
                {
                    if (command == 0)
                    {
                        initMenu(-1, toggleMenuItems, 5);
                        switch (optionId)
                        {
                            case 1:
                                // Entry 0 is the "on" choice and entry 1 the "off" choice, so the
                                // cursor opens on the current setting.
                                menuIndex = soundEnabled ? 0 : 1;
                                break;
                            case 4:
                                menuIndex = keyboardEnabled ? 0 : 1;
                                break;
                            default:
                                break;
                        }
                        setKey(23, 24, false);
                        animStep = 1;
                        lastUpdate = 0L;
                        needsRedraw = true;
                    }
                    if (command == 1)
                    {
                        updateMenu();
                        int key;
                        if ((key = findPressedKey()) != 18 && key != 5 && key != 11)
                        {
                            if (key == 19)
                            {
                                playTone(7);
                                fadeMode = 4;
                                nextState = 8;
                            }
                        }
                        else
                        {
                            // Entry 84 turns the chosen option on and 85 turns it off. Each change
                            // is saved at once.
                            if ((menuItems[menuIndex] & 0xfffffff) == 84)
                            {
                                switch (optionId)
                                {
                                    case 1:
                                        soundEnabled = true;
                                        playEffect(0, 0, false);
                                        saveOptions();
                                        break;
                                    case 4:
                                        keyboardEnabled = true;
                                        stopAudio();
                                        playEffect(0, 7, false);
                                        saveOptions();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            else if ((menuItems[menuIndex] & 0xfffffff) == 85)
                            {
                                switch (optionId)
                                {
                                    case 1:
                                        stopAudio();
                                        soundEnabled = false;
                                        saveOptions();
                                        break;
                                    case 4:
                                        keyboardEnabled = false;
                                        saveOptions();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Every confirm returns to the options menu, even when the entry
                            // matched neither choice.
                            fadeMode = 4;
                            nextState = 8;
                        }
                        updateFade(true);
                    }
                    if (command == 2 && (needsRedraw || interrupted))
                    {
                        screenGraphics.setColor(0);
                        fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        resources[57].paintFrame(screenGraphics, 0, 0, 33, 0, 0, 0);
                        resources[58].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                        setFontColor(2, 2);
                        switch (optionId)
                        {
                            case 1:
                                currentFont[2].drawString(screenGraphics, getString(82), Screen.WIDTH >> 1, Layout.HEADER_Y + 10 + 2, 3, true);
                                break;
                            case 4:
                                currentFont[2].drawString(screenGraphics, getString(83), Screen.WIDTH >> 1, Layout.HEADER_Y + 10 + 2, 3, true);
                                break;
                            default:
                                break;
                        }
                        drawMenuItems(Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 1));
                        restoreClip(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        needsRedraw = false;
                    }
                    break;
                }
                case 10:
                {
                    if (command == 0)
                    {
                        stopMusic(0);
                        initMenu(2, mainMenuItems, 4);
                        setKey(23, 24, false);
                        animStep = 1;
                        lastUpdate = 0L;
                        needsRedraw = true;
                        menuScroll = 0;
                        menuIndex = 0;
                    }
                    if (command == 3)
                    {
                        menuSelections[2] = menuIndex;
                    }
                    if (command == 1)
                    {
                        if (popupClosed)
                        {
                            popupClosed = false;
                            lastUpdate = 0L;
                            animStep = 1;
                            // Each popup acts only on answer 1. Popup 95 leads to state 7 through
                            // transition state 5, 242 restarts the level in state 13, and 43 asks
                            // the MIDlet to destroy itself.
                            if (popupId == 95 && popupAnswer == 1)
                            {
                                transitionType = 2;
                                nextState = 7;
                                setState(5);
                                break;
                            }
                            if (popupId == 242 && popupAnswer == 1)
                            {
                                setState(13);
                                restartRequested = true;
                                releaseKeys();
                                break;
                            }
                            if (popupId == 43 && popupAnswer == 1)
                            {
                                GloftIRO2.instance.destroyApp(true);
                                break;
                            }
                        }
                        else
                        {
                            updateMenu();
                            int key;
                            if ((key = findPressedKey()) != 18 && key != 5 && key != 11)
                            {
                                if (key == 19)
                                {
                                    playTone(7);
                                    fadeMode = 4;
                                    nextState = 13;
                                }
                            }
                            else if ((menuItems[menuIndex] & 0xfffffff) == 93)
                            {
                                fadeMode = 4;
                                nextState = 13;
                            }
                            else if ((menuItems[menuIndex] & 0xfffffff) == 94)
                            {
                                fadeMode = 2;
                                requestPopup(242, 0, true);
                            }
                            else if ((menuItems[menuIndex] & 0xfffffff) == 69)
                            {
                                fadeMode = 4;
                                nextState = 11;
                            }
                            else if ((menuItems[menuIndex] & 0xfffffff) == 70)
                            {
                                fadeMode = 4;
                                nextState = 19;
                                // optionId 5 records that help was opened from this menu, so the
                                // help screen returns here.
                                optionId = 5;
                            }
                            else if ((menuItems[menuIndex] & 0xfffffff) == 65)
                            {
                                fadeMode = 2;
                                requestPopup(95, 0, true);
                            }
                            else if ((menuItems[menuIndex] & 0xfffffff) == 74)
                            {
                                fadeMode = 2;
                                requestPopup(43, 0, true);
                            }
                            // Unlike the options menus, the fade here advances only while no popup
                            // has just closed.
                            updateFade(true);
                        }
                    }
                    if (command == 2 && (needsRedraw || interrupted))
                    {
                        renderFrame();
                        if (!restartRequested)
                        {
                            resources[60].paintFrame(screenGraphics, 11, 0, 0, 0, 0, 0);
                            if (!popupActive)
                            {
                                drawMainMenu(Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 1) + 6);
                                restoreClip(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            }
                            // While a restart is pending, needsRedraw stays set, so the frame
                            // keeps repainting without the menu overlay.
                            needsRedraw = false;
                        }
                    }
                    break;
                }
                case 11:
                {
                    handleModeMenu(command);
                    break;
                }
                case 12:
                {
                    handleToggleMenu(command);
                    break;
                }
                case 13:
                {
                    // This check comes before the message test, so the level is built on whichever
                    // message reaches this state first. The flag is cleared afterwards, so the
                    // build runs once per request.
                    if (levelLoadPending)
                    {
                        freeMenuSprites();
                        openFile("/3");
                        levelData = loadLevelData(9);
                        buildLevel(0 + levelIndex, currentWeapon >= 0, levelData);
                        levelData = null;
                        closeFile();
                        loadState();
                        // This runs after loadState, so the level always starts at full health
                        // whatever the loaded state holds.
                        GameObject.current.health = GameObject.current.maxHealth;
                        resetCamera();
                        GameObject.lockedTarget = -1;
                        GameObject.lockTimer = 0;
                        levelLoadPending = false;
                    }
                    if (command == 0)
                    {
                        if (!bossActive)
                        {
                            // Arriving from state 10 or 16 does not restart the level track unless
                            // a restart was requested. A boss fight always switches to track 5.
                            if (previousState != 10 && previousState != 16 || restartRequested)
                            {
                                playMusicTrack(getLevelMusic(), false);
                            }
                        }
                        else
                        {
                            playMusicTrack(5, false);
                        }
                        setKey(-1, -2, false);
                        transitionType = 17;
                        paused = false;
                    }
                    if (command == 1)
                    {
                        updateFrame();
                        updateWorld();
                        int key = findPressedKey();
                        // The game pauses either on key 18 or when interrupted while not already
                        // paused. Both need more than 9 frames in this state, and neither applies
                        // during a cinematic, a boss, a completed level or a pending restart.
                        if (!cinematicActive && !bossActive && !levelComplete && !restartRequested && (key == 18 || interrupted && !paused) && stateFrames > 9)
                        {
                            playTone(7);
                            paused = true;
                            setState(10);
                        }
                    }
                    if (command == 2)
                    {
                        renderFrame();
                    }
                    break;
                }
                case 14:
                {
                    if (command == 0)
                    {
                        setKey(23, -1, false);
                        creditsY = Screen.HEIGHT - 32;
                        creditsSpeed = 2;
                    }
                    if (command == 1)
                    {
                        int key;
                        if ((key = pollKey()) == 19)
                        {
                            playTone(7);
                            // Leaving credits goes to state 25 when a menu result is pending, with
                            // audio stopped first. Otherwise it goes to 22 after a pause from the
                            // game, or to 7.
                            if (hasPendingMenu && MenuA.getResult() != -1)
                            {
                                stopAudio();
                                setState(25);
                            }
                            else if (pausedFromGame)
                            {
                                setState(22);
                            }
                            else
                            {
                                setState(7);
                            }
                        }
                        else if (!isReady((byte) 18) && !isReady((byte) 5) && !isReady((byte) 11) && !isReady((byte) 14) && !isReady((byte) 2))
                        {
                            if (!isReady((byte) 8) && !isReady((byte) 1))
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
                        String text = formatString(template, new String[] { midlet.getAppProperty("MIDlet-Version") });
                        // Update and paint wrap the same text at the same width, Screen.WIDTH -
                        // 20. If the widths differed, the wrap test here would use a height other
                        // than the one drawn.
                        short[] lines = currentFont[1].wrapText(text, Screen.WIDTH - 20, false);
                        // wrap the scroll around once the text leaves the screen
                        if (creditsY + lines[0] * (currentFont[1].getLineHeight() + currentFont[1].getLineSpacing()) < 0 || creditsY > Screen.HEIGHT)
                        {
                            // lines[0] holds the line count. With 10 lines of height 12 and
                            // spacing 2, the text spans 140 pixels, so it restarts from the bottom
                            // once creditsY drops below -140. Going past the bottom edge resets it
                            // the same way.
                            creditsY = Screen.HEIGHT;
                        }
                        creditsY -= creditsSpeed;
                    }
                    if (command == 2)
                    {
                        screenGraphics.setColor(0);
                        fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        setFontColor(2, 2);
                        currentFont[2].drawString(screenGraphics, getString(72), Screen.WIDTH >> 1, 3 + Layout.HEADER_Y + 10 - 5, 3, true);
                        // Text is clipped to the credits window while it scrolls. The full-screen
                        // clip is restored right after.
                        screenGraphics.setClip(10, 40, Screen.CREDITS_CLIP_WIDTH, Screen.CREDITS_CLIP_HEIGHT);
                        setFontColor(1, 0);
                        String template = getString(97);
                        String text = formatString(template, new String[] { midlet.getAppProperty("MIDlet-Version") });
                        short[] lines = currentFont[1].wrapText(text, Screen.WIDTH - 20, false);
                        currentFont[1].drawWrappedText(screenGraphics, text, lines, Screen.WIDTH >> 1, creditsY, 0, 999, 17, -1);
                        screenGraphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                    }
                    break;
                }
                case 15:
                {
                    handleLevelSelect(command);
                    break;
                }
                case 16:
                {
                    if (command == 0)
                    {
                        tutorialDelay = 0;
                        if (resources[51] == null)
                        {
                            openFile("/7");
                            resources[51] = loadSprite(51, 1, true, false);
                            closeFile();
                        }
                        if (resources[60] == null)
                        {
                            openFile("/7");
                            resources[60] = loadSprite(60, 1, true, false);
                            closeFile();
                        }
                        setKey(221, 7, false);
                        tutorialIndex = 0;
                        needsRedraw = true;
                        tutorialPage = 0;
                        tutorialPageCount = 1;
                    }
                    if (command == 1)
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
                            if (fromUpgradeMenu)
                            {
                                setState(17);
                            }
                            else
                            {
                                fadeMode = 4;
                                nextState = 13;
                            }
                        }
                        // By operator precedence, only key 11 waits for tutorialDelay above 6. Key
                        // 18 and a release of key 5 advance at once.
                        if (key == 18 || isKeyReleased(5) || isKeyReleased(11) && tutorialDelay > 6)
                        {
                            playTone(8);
                            // tutorialPageCount is recomputed only while painting, so this test
                            // sees the value from the last paint. It starts at 1 on entry, so
                            // before the first paint a hint counts as one page.
                            if (!fromUpgradeMenu && tutorialPage < tutorialPageCount - 1)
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
                                    if (fromUpgradeMenu)
                                    {
                                        setState(17);
                                    }
                                    else
                                    {
                                        fadeMode = 4;
                                        nextState = 13;
                                    }
                                }
                            }
                        }
                        updateFade(true);
                    }
                    if (command == 2)
                    {
                        if (needsRedraw || interrupted)
                        {
                            if (fromUpgradeMenu)
                            {
                                drawMenu();
                            }
                            else
                            {
                                renderFrame();
                            }
                            if (!popupActive)
                            {
                                restoreClip(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            }
                            // During a cinematic needsRedraw is kept set, so the scene is
                            // repainted under the hint every frame.
                            if (!cinematicActive)
                            {
                                needsRedraw = false;
                            }
                        }
                        if (tutorialEntries != null)
                        {
                            // Each entry holds a string id and an icon frame. The icon frame also
                            // indexes iconLabelIds for the caption.
                            int textId = tutorialEntries[tutorialIndex][0];
                            int iconId = tutorialEntries[tutorialIndex][1];
                            if (fromUpgradeMenu)
                            {
                                // In the upgrade menu the hint is clipped to the left of frame 17
                                // of sprite 60, less 6 pixels. The clip is restored after drawing.
                                setClipAll(0, 0, resources[60].getFrameWidth(17) - 6, Screen.HEIGHT, screenGraphics);
                            }
                            resources[60].paintFrame(screenGraphics, 105, 109, fromUpgradeMenu ? 67 : 41, 0, 0, 0);
                            resources[51].paintFrame(screenGraphics, iconId, 0, fromUpgradeMenu ? 81 : 55, 0, 0, 0);
                            resources[60].paintFrame(screenGraphics, 18, 42, fromUpgradeMenu ? 81 : 55, 0, 0, 0);
                            setFontColor(1, 0);
                            String template = getString(textId);
                            String text = formatString(template, new String[] { midlet.getAppProperty("MIDlet-Version") });
                            wrappedLines = currentFont[1].wrapText(text, fromUpgradeMenu ? Layout.UPGRADE_HINT_WIDTH : Layout.HINT_WIDTH, false);
                            if (!fromUpgradeMenu)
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
                                currentFont[1].drawWrappedText(screenGraphics, text, wrappedLines, 42, 21, tutorialPage * linesPerPage, (tutorialPage + 1) * linesPerPage, 6, -1);
                            }
                            else if (wrappedLines[0] > linesPerPage)
                            {
                                currentFont[1].drawWrappedText(screenGraphics, text, wrappedLines, 42, 68, 0, 999, 36, -1);
                            }
                            else
                            {
                                currentFont[1].drawWrappedText(screenGraphics, text, wrappedLines, 42, fromUpgradeMenu ? 47 : 21, 0, 999, 6, -1);
                            }
                            currentFont[1].drawString(screenGraphics, getString(iconLabelIds[iconId]), 77, fromUpgradeMenu ? 74 : 48, 3, true);
                            if (fromUpgradeMenu)
                            {
                                restoreClip(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                            }
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (command == 0)
                    {
                        playMusicTrack(0, false);
                        if (resources[58] == null)
                        {
                            openFile("/7");
                            resources[58] = loadSprite(58, 1, true, false);
                            closeFile();
                        }
                        if (resources[60] == null)
                        {
                            openFile("/7");
                            resources[60] = loadSprite(60, 1, true, false);
                            closeFile();
                        }
                        initMenu(5, Layout.UPGRADE_MENU_ITEMS, 5);
                        prepareUpgradeMenu();
                        setKey(levelIndex > 5 ? -1 : 22, 25, false);
                        animStep = 1;
                        lastUpdate = 0L;
                        needsRedraw = true;
                        fromUpgradeMenu = true;
                    }
                    // Leaving for the hint screen queued above (enteringState 16) keeps the menu
                    // position and upgrades unapplied. Any other exit stores both.
                    if (command == 3 && enteringState != 16)
                    {
                        menuSelections[5] = menuIndex;
                        applyUpgrades();
                    }
                    if (command == 1)
                    {
                        if (popupClosed)
                        {
                            popupClosed = false;
                            lastUpdate = 0L;
                            animStep = 1;
                            if (popupId == 45 && popupAnswer == 1)
                            {
                                // Settings are saved before the level starts.
                                saveSettings();
                                startLevel();
                                needsRedraw = false;
                                releaseKeys();
                                break;
                            }
                            if (popupId == 45 && popupAnswer == 0)
                            {
                                // Declining the start popup restores the same soft keys as on
                                // entry.
                                setKey(levelIndex > 5 ? -1 : 22, 25, false);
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
                                releaseKeys();
                                // setState does not return from this handler, so the menu update
                                // and key checks below still run in this same update.
                                setState(16);
                            }
                            updateMenu();
                            int key;
                            if ((key = findPressedKey()) == 18 || key == 5 || key == 11)
                            {
                                fadeMode = 2;
                                requestPopup(45, 0, false);
                                needsRedraw = true;
                                playTone(7);
                            }
                            // Going back is allowed only up to level index 5. This matches setKey
                            // on entry, which drops the left soft key above 5.
                            if (key == 19 && levelIndex <= 5)
                            {
                                transitionType = 2;
                                if (pausedFromGame)
                                {
                                    nextState = 22;
                                }
                                else
                                {
                                    nextState = 7;
                                }
                                setState(5);
                                needsRedraw = true;
                            }
                            if (key == 3 || key == 10)
                            {
                                // items[menuIndex] is the floor for lowering a level, and each
                                // step down refunds one point. upgradePoints plus the sum of
                                // upgradeLevels stays constant across both keys.
                                if (upgradeLevels[menuIndex] > items[menuIndex])
                                {
                                    upgradePoints++;
                                    upgradeLevels[menuIndex]--;
                                    updateDepsText(false);
                                    playTone(7);
                                }
                                needsRedraw = true;
                            }
                            if (key == 4 || key == 12)
                            {
                                // The level can rise only while a point is left and stays a valid
                                // index into UPGRADE_LEVEL_VALUES. For example, a table of 6
                                // values allows levels up to 5.
                                if (upgradePoints > 0 && upgradeLevels[menuIndex] < Layout.UPGRADE_LEVEL_VALUES.length - 1)
                                {
                                    upgradePoints--;
                                    upgradeLevels[menuIndex]++;
                                    updateDepsText(false);
                                    playTone(7);
                                }
                                needsRedraw = true;
                            }
                        }
                        updateFade(true);
                    }
                    if (command == 2)
                    {
                        screenGraphics.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
                        // The full clip is reset on every paint, but the menu is redrawn only when
                        // no popup is up and a redraw is due.
                        if (!popupActive && (needsRedraw || interrupted))
                        {
                            drawMenu();
                            needsRedraw = false;
                        }
                    }
                    break;
                }
                case 18:
                {
                    handleUpgradePrompt(command);
                    break;
                }
                case 19:
                {
                    if (command == 0)
                    {
                        setKey(23, -1, false);
                        helpPage = 0;
                        if (resources[29] == null)
                        {
                            openFile("/7");
                            resources[29] = loadSprite(29, 1, true, false);
                            closeFile();
                        }
                        if (resources[60] == null)
                        {
                            openFile("/7");
                            // Sprite 60 is loaded only when its slot is null, so whichever state
                            // loads it first decides the load flags. This state passes true where
                            // states 16, 17 and 20 pass false.
                            resources[60] = loadSprite(60, 1, true, true);
                            closeFile();
                        }
                    }
                    if (command == 1)
                    {
                        int key;
                        if ((key = pollKey()) != 10 && key != 3)
                        {
                            if (key == 12 || key == 4)
                            {
                                playTone(8);
                                // Pages wrap in both directions, so there are 5 pages, 0 to 4.
                                if (++helpPage >= 5)
                                {
                                    helpPage = 0;
                                }
                            }
                        }
                        else
                        {
                            playTone(8);
                            if (--helpPage < 0)
                            {
                                helpPage = 4;
                            }
                        }
                        if (key == 19)
                        {
                            playTone(7);
                            if (optionId == 5)
                            {
                                // optionId 5 means help was opened from state 10, so the screen
                                // returns there; otherwise it returns to state 7.
                                setState(10);
                            }
                            else
                            {
                                setState(7);
                            }
                            clearKeys();
                        }
                    }
                    if (command == 2)
                    {
                        screenGraphics.setColor(0);
                        fillArea(0, 0, Screen.WIDTH, Screen.HEIGHT, screenGraphics);
                        setFontColor(1, 0);
                        if (helpPage == 0)
                        {
                            drawStats(new int[] { 8, 200 }, Layout.HELP_STATS_Y, 10);
                        }
                        else if (helpPage == 1)
                        {
                            drawStats(new int[] { 9 }, Layout.HELP_STATS_Y, 10);
                        }
                        else if (helpPage == 2)
                        {
                            drawStats(new int[] { 201, 11, 10 }, Layout.HELP_STATS_Y, 10);
                        }
                        else if (helpPage == 3)
                        {
                            // Each icon is centred vertically on its text row at y 60, 115 or 170
                            // by subtracting half its frame height.
                            resources[29].paintFrame(screenGraphics, 10, 5, 60 - (resources[29].getFrameHeight(10) >> 1), 0, 0, 0);
                            String template = getString(12);
                            String text = formatString(template, new String[] { midlet.getAppProperty("MIDlet-Version") });
                            wrappedLines = currentFont[1].wrapText(text, Screen.WIDTH - 50, false);
                            currentFont[1].drawWrappedText(screenGraphics, text, wrappedLines, Layout.HELP_TEXT_X + 15, 60, 0, 999, 3, -1);
                            resources[29].paintFrame(screenGraphics, 1, 5, 115 - (resources[29].getFrameHeight(1) >> 1), 0, 0, 0);
                            String template2 = getString(13);
                            String text2 = formatString(template2, new String[] { midlet.getAppProperty("MIDlet-Version") });
                            wrappedLines = currentFont[1].wrapText(text2, Screen.WIDTH - 50, false);
                            currentFont[1].drawWrappedText(screenGraphics, text2, wrappedLines, Layout.HELP_TEXT_X + 15, 115, 0, 999, 3, -1);
                            resources[29].paintFrame(screenGraphics, 6, 5, 170 - (resources[29].getFrameHeight(6) >> 1), 0, 0, 0);
                            String template3 = getString(14);
                            String text3 = formatString(template3, new String[] { midlet.getAppProperty("MIDlet-Version") });
                            wrappedLines = currentFont[1].wrapText(text3, Screen.WIDTH - 50, false);
                            currentFont[1].drawWrappedText(screenGraphics, text3, wrappedLines, Layout.HELP_TEXT_X + 15, 170, 0, 999, 3, -1);
                        }
                        else
                        {
                            String template = getString(15);
                            String text = formatString(template, new String[] { midlet.getAppProperty("MIDlet-Version") });
                            wrappedLines = currentFont[1].wrapText(text, Screen.WIDTH - 16, false);
                            currentFont[1].drawWrappedText(screenGraphics, text, wrappedLines, Layout.HELP_TEXT_X, (Screen.HEIGHT >> 1) - 10, 0, 999, 3, -1);
                        }
                        setFontColor(2, 2);
                        currentFont[2].drawString(screenGraphics, getString(70), Screen.WIDTH >> 1, 12, 3, true);
                        // Shows the page as one-based, for example "3/5" for helpPage 2.
                        currentFont[2].drawString(screenGraphics, "" + (helpPage + 1) + "/" + 5, Screen.WIDTH >> 1, Screen.HEIGHT - 20, 3, true);
                        resources[60].paintFrame(screenGraphics, 108, Layout.ARROW_LEFT_X, Layout.ARROW_LEFT_Y, 0, 0, 0);
                        resources[60].paintFrame(screenGraphics, 109, Layout.ARROW_RIGHT_X, Layout.ARROW_RIGHT_Y, 0, 0, 0);
                    }
                    break;
                }
                case 20:
                {
                    if (command == 0)
                    {
                        if (resources[58] == null)
                        {
                            openFile("/7");
                            resources[58] = loadSprite(58, 1, true, false);
                            closeFile();
                        }
                        if (resources[57] == null)
                        {
                            openFile("/7");
                            resources[57] = loadSprite(57, 1, true, false);
                            closeFile();
                        }
                        if (resources[60] == null)
                        {
                            openFile("/7");
                            resources[60] = loadSprite(60, 1, true, false);
                            closeFile();
                        }
                        initMenu(6, modeMenuItems, 5);
                        // Arriving from transition state 5 gives a different left soft key. The
                        // back key then goes to state 7 instead of the previous state.
                        if (previousState != 5)
                        {
                            setKey(23, 24, false);
                        }
                        else
                        {
                            setKey(1, 24, false);
                        }
                        animStep = 1;
                        lastUpdate = 0L;
                        needsRedraw = true;
                        messageText = getString(226);
                        setFontColor(1, 0);
                        // The hint text is wrapped once on entry and reused by every paint of this
                        // state.
                        wrappedLines = currentFont[1].wrapText(messageText, Screen.WIDTH - 20, false);
                    }
                    if (command == 3)
                    {
                        menuSelections[5] = menuIndex;
                        applyUpgrades();
                    }
                    if (command == 1)
                    {
                        if (popupClosed)
                        {
                            popupClosed = false;
                            lastUpdate = 0L;
                            animStep = 1;
                        }
                        else
                        {
                            updateMenu();
                            int key;
                            if ((key = findPressedKey()) != 18 && key != 5 && key != 11)
                            {
                                if (key == 19)
                                {
                                    playTone(7);
                                    fadeMode = 4;
                                    if (previousState != 5)
                                    {
                                        nextState = previousState;
                                    }
                                    else
                                    {
                                        nextState = 7;
                                    }
                                }
                            }
                            else if ((menuItems[menuIndex] & 0xfffffff) == 169)
                            {
                                // Both choices reset the stored position of menu 1 and enter state
                                // 13 with transition 1. They differ only in hardMode.
                                menuSelections[1] = 0;
                                fadeMode = 1;
                                nextState = 13;
                                transitionType = 1;
                                hardMode = false;
                                // Settings are saved only for level indices below 6.
                                if (levelIndex < 6)
                                {
                                    saveSettings();
                                }
                            }
                            else if ((menuItems[menuIndex] & 0xfffffff) == 171)
                            {
                                menuSelections[1] = 0;
                                fadeMode = 1;
                                nextState = 13;
                                transitionType = 1;
                                hardMode = true;
                                if (levelIndex < 6)
                                {
                                    saveSettings();
                                }
                            }
                        }
                        updateFade(true);
                    }
                    if (command == 2 && (needsRedraw || interrupted))
                    {
                        screenGraphics.setColor(0);
                        fillRectangle(screenGraphics, 0, 0, Screen.WIDTH, Screen.HEIGHT);
                        resources[57].paintFrame(screenGraphics, 0, 0, 33, 0, 0, 0);
                        resources[58].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                        if (!popupActive)
                        {
                            drawModeMenu(Layout.MENU_TOP + (Layout.MENU_HEIGHT >> 2));
                            setFontColor(1, 0);
                            currentFont[1].drawWrappedText(screenGraphics, messageText, wrappedLines, Screen.WIDTH >> 1, 125, 0, 999, 17, -1);
                            setClipAll(0, 0, Screen.WIDTH, Screen.HEIGHT, screenGraphics);
                        }
                        needsRedraw = false;
                    }
                    break;
                }
                case 21:
                {
                    handleScoreMenu(command);
                    break;
                }
                case 22:
                {
                    handleNotifyScreen(command);
                    break;
                }
                case 23:
                {
                    if (command == 0)
                    {
                        // These menu sprites are freed before the external menu opens. States 17
                        // and 20 reload any that are null on entry.
                        resources[57] = null;
                        resources[68] = null;
                        resources[58] = null;
                        setKey(-1, -1, false);
                        MenuA.open(getString(40), 0);
                    }
                    if (command == 1)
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
                        // opened the credits path: 22 if paused from the game, otherwise 7.
                        if (MenuA.handleKey(action))
                        {
                            if (pausedFromGame)
                            {
                                setState(22);
                            }
                            else
                            {
                                setState(7);
                            }
                        }
                    }
                    if (command == 2)
                    {
                        MenuA.paint(screenGraphics);
                    }
                    if (command == 4)
                    {
                        MenuA.setActive(false);
                    }
                    if (command == 5)
                    {
                        MenuA.setActive(true);
                    }
                    break;
                }
                case 24:
                {
                    handleSystemMenu(command);
                    break;
                }
                case 25:
                {
                    handleLoadingScreen(command);
                    break;
                }
                default:
                {
                    new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ").append(command);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            new StringBuffer().append("Exception from StateMachine messageID[").append(command).append("] and stateID[").append(currentState).append("]");
            // An exception ends only the current message. currentState is left unchanged, so the
            // next message goes to the same state.
            ex.printStackTrace();
        }
    }
}

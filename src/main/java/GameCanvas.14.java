import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
        implements Layout, Screen, Anchors, Runnable {

    private static int previousState;
    public static int cameraY;
    public static int cameraZ;
    private static boolean gridOn;
    private static boolean midi;
    private static boolean renderEvent;
    private static int[] savedMenuIndices;
    private static int[] menuTexts;
    // Each entry holds a text id in its low 28 bits and display flags in the top bits
    private static int[] menuItems;
    private static int selectedIndex;
    private static int menuTopIndex;
    private static int menuvisibleSize;
    private static int menuSize;
    private static int fadeEffect;
    private static int upgradeIndex;
    private static boolean startAnimation;
    private static int[] menuItemDrawingYs;
    private static int creditsSlideOffset;
    private static int[] menuItemIds;
    private static int[] menuIdsA;
    private static boolean menuHidden;
    private static boolean commandPending;
    private static int pendingCommand;
    private static int pendingCommandParam;
    public static int[] colorTable;
    static int actorSize;
    private static GameObject[] gameObjects;
    private static byte[] terrain;
    private static short[] mapArray;
    private static Image[] backMap;
    private static short[] minuteMap;
    private static short[] minuteHandMap;
    private boolean levelsUnlocked;
    static byte mapData;
    private static byte savedLevel;
    private static byte freeKey;
    static int[] savedValues;
    private static boolean restartFlag;
    private static int[] drawingWH;
    private static int hiddenDelay;
    public static boolean g_limitFPS;
    private static Image[] fonts;
    private static Chunk[] font;
    private static int fadeDirection;
    private static long timeSinceFadeStart;
    private static short[] HANDLER;
    private static boolean repaintList;
    private static Sprite[] sprites;
    static int currentLevel;
    private static boolean editorMode;
    static boolean continueMode;
    private static boolean needToRedrawMainBg;
    public static boolean randomFlag;
    public static Graphics screenGraphics = null;
    private static boolean fullRepaint;
    private static int menuHeightOld = 176;
    private static MIDlet midlet;

    /**
     * Handles the main menu in phases: state 0 sets up, 1 reads input, 2 draws and 3 saves the
     * selection in savedMenuIndices[0].
     */
    private void handleMenu(int state) {
        if (hiddenDelay >= 0) {
            repaintList = true;
        }
        // Confirming only starts a countdown (hiddenDelay = 0). Once hiddenDelay passes 10, the
        // chosen item is acted on here and the countdown is stopped with -1. Each branch compares
        // only the low 28 bits, so flag bits set by replaceMenuItem do not affect the match.
        if (hiddenDelay > 10) {
            if ((menuItems[selectedIndex] & 0xfffffff) == 66) {
                currentLevel = 0;
                fadeEffect = 1;
                cameraZ = 13;
                cameraY = 1;
                randomFlag = false;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 92) {
                // A saved level past 5 restarts from level 0.
                if (savedLevel > 5) {
                    savedLevel = 0;
                }
                currentLevel = savedLevel;
                fadeEffect = 1;
                cameraZ = 13;
                cameraY = 1;
                if (mapData >= 0) {
                    editorMode = true;
                }
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 76) {
                fadeEffect = 4;
                cameraZ = 15;

                savedMenuIndices[1] = 0;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 176) {
                fadeEffect = 4;
                cameraZ = 21;

                savedMenuIndices[1] = 0;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 70) {
                fadeEffect = 4;
                cameraZ = 19;
                upgradeIndex = -1;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 69) {
                fadeEffect = 4;
                cameraZ = 8;
                savedMenuIndices[1] = 0;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 72) {
                fadeEffect = 4;
                cameraZ = 14;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 74) {
                fadeEffect = 2;
                handleCommand(43, 0, true);
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 67
                    || (menuItems[selectedIndex] & 0xfffffff) == 210
                    || (menuItems[selectedIndex] & 0xfffffff) == 211) {
                stopMusic(0);
                fadeEffect = 4;
                cameraZ = 23;
            } else if ((menuItems[selectedIndex] & 0xfffffff) == 209) {
                stopMusic(0);
                fadeEffect = 4;
                cameraZ = 24;
            }

            hiddenDelay = -1;

            drawingWH = null;
            updateFade(true);

            return;
        }

        if (state == 0) {
            loadSettings();

            startAnimation = false;
            // Clearing the offsets makes the rows slide in again each time the menu opens.
            for (int i = 0; i < menuItemDrawingYs.length; ++i)
                menuItemDrawingYs[i] = 0;

            creditsSlideOffset = 0;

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
                refreshCache();
            }
            if (sprites[58] == null) {
                openFile("/7");
                sprites[58] = loadSprite(58, 1, true, false);
                refreshCache();
            }

            // A level past 5 resets progress, so the check below keeps item 66.
            if (currentLevel > 5) {
                mapData = -1;
                currentLevel = 0;
            }
            initMenu(0, menuItemIds, 5);
            // Any progress (a level above 0 or mapData >= 0) turns item 66, which starts at level
            // 0, into item 92, which resumes savedLevel.
            if (mapData >= 0 || currentLevel > 0)
                replaceMenuItem(66, 92);

            // Item 176 stays only when freeKey exceeds 5 or levels are unlocked; restartFlag sets
            // both.
            if (freeKey <= 5 && !levelsUnlocked) {
                removeMenuItem(176, false);
            }

            setPendingRange(-1, 24, false);
            fadeDirection = 1;

            timeSinceFadeStart = 0L;
            repaintList = true;
            selectedIndex = 0;
            menuTopIndex = 0;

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

            updateCheatInput();

            if (restartFlag) {
                levelsUnlocked = true;
                freeKey = 6;
            }

            // Input is ignored while a confirmed item's countdown runs; only -1 means no selection
            // is pending.
            if (!(hiddenDelay == -1)) {
                return;
            }

            if (commandPending) {
                commandPending = false;
                timeSinceFadeStart = 0L;
                fadeDirection = 1;
                // Command 43 with parameter 1 ends the application instead of returning to the
                // menu.
                if (pendingCommand == 43 && pendingCommandParam == 1) {
                    GloftIRO2.instance.destroyApp(true);
                    return;
                }
            } else {
                handleMenuKeys();
                int event = findReleasedKey();
                // The first confirm only ends the slide-in animation. A confirm after that marks
                // the selected row in drawingWH and starts the countdown.
                if (event == 18 || event == 5 || event == 11) {
                    if (startAnimation) {
                        // drawingWH is created lazily, sized to the current menu, and dropped
                        // again when the selected item is acted on.
                        if (drawingWH == null) {
                            drawingWH = new int[menuItems.length];

                            for (int i = 0; i < menuItems.length; ++i)
                                drawingWH[i] = 0;
                        }

                        drawingWH[selectedIndex] = 1;
                        hiddenDelay = 0;
                    } else {
                        startAnimation = true;
                    }
                }
            }

            updateFade(true);
        }

        if (state == 2) {

            if (needToRedrawMainBg) {
                repaintList = true;
                needToRedrawMainBg = false;
            }

            // This forces a full redraw every frame, so the repaintList test below always passes.
            repaintList = true;

            if (repaintList || fullRepaint) {
                screenGraphics.setColor(0x000000);
                fillRectangle(screenGraphics, 0, 0, Screen.width, Screen.height);

                // Both title sprites share the x that centres frame 0 of sprite 58.
                int w = Screen.centerX - sprites[58].getFrameWidth(0) / 2;
                sprites[57].prepare(0);

                sprites[57]
                        .draw(screenGraphics, 0, w, 33, 0, 0, 0);

                sprites[58].draw(
                        screenGraphics,
                        0,
                        w,
                        0,
                        0, 0, 0);

                if (!menuHidden) {

                    dispatchToWidget(2, 2);
                    font[2].drawString(screenGraphics,
                            getStringAt(65), (Screen.width >> 1) + 10,
                            titleY + 10 + 2, Graphics.HCENTER
                                    | Graphics.VCENTER,
                            true);

                    if (!startAnimation) {
                        // Centres the visible rows, 27 pixels apart, around the list's middle.
                        // With 5 visible rows, topY starts 52 above middle + 6, so the last row
                        // sits 56 below it.
                        int topY = listY
                                + (listHeight >> 1)
                                + 6
                                - ((menuvisibleSize < menuSize ? menuvisibleSize
                                        : menuSize) - 1) * 13;

                        for (int i = 0; i < (menuvisibleSize < menuSize ? menuvisibleSize
                                : menuSize); ++i) {
                            // The row index wraps at menuvisibleSize. Java's % keeps the sign, so
                            // a negative menuTopIndex gives a negative idx and that row is
                            // skipped, though topY still advances.
                            int idx = (menuTopIndex + i) % menuvisibleSize;

                            if (idx >= 0) {
                                // Without menuTexts, each row is labelled with string 0 followed
                                // by its 1-based position.
                                String txt = menuTexts != null ? getStringAt(menuItems[idx] & 0xfffffff)
                                        : getStringAt(0) + " "
                                                + (idx + 1);

                                // setLabel must run before Chunk.lastTextWidth is read, since that
                                // field holds the width of the last label set.
                                font[2].setLabel(txt
                                        .toUpperCase(), null);
                                int txtWidth = Chunk.lastTextWidth;
                                int count;
                                int left;
                                int textX;

                                if ((menuItems[idx] & 0x80000000) == 0x80000000) {
                                    count = (sprites[58].getFrameWidth(2) >> 1) - 14;
                                    // Each row starts 200 pixels left of itemX[i] and moves 40 per
                                    // frame, so it reaches itemX[i] after 5 frames. The offset is
                                    // capped at 200, so the row never overshoots.
                                    left = itemX[i] - 200 + menuItemDrawingYs[i];
                                    if (left >= itemX[i]) {
                                        left = itemX[i];
                                    }
                                    textX = left + count;

                                    // Items slide in one after another from the left
                                    if (i == 0) {
                                        menuItemDrawingYs[i] += 40;
                                    } else if (menuItemDrawingYs[i - 1] > 100) {
                                        menuItemDrawingYs[i] += 40;
                                    }

                                    if (menuItemDrawingYs[i] >= 200) {
                                        menuItemDrawingYs[i] = 200;
                                    }

                                    dispatchToWidget(2, 1);

                                    sprites[58].draw(screenGraphics, 2, left, topY
                                            - 8,
                                            0, 0, 0);

                                    font[2]
                                            .drawString(screenGraphics, txt
                                                    .toUpperCase(),

                                                    textX, topY,
                                                    Graphics.HCENTER
                                                            | Graphics.VCENTER,
                                                    true);

                                    sprites[58]
                                            .draw(
                                                    screenGraphics,
                                                    6,
                                                    left + 10
                                                            + sprites[58].getFrameWidth(2),
                                                    topY + 9,
                                                    0,
                                                    0, 0);

                                } else if (i + menuTopIndex != selectedIndex) {
                                    // Rows other than the selected one use frame 2. The selected
                                    // row uses frame 1, drawn 3 pixels higher.
                                    count = sprites[58].getFrameWidth(2) >> 1;
                                    left = itemX[i] - 200 + menuItemDrawingYs[i];
                                    if (left >= itemX[i]) {
                                        left = itemX[i];
                                    }
                                    textX = left + count;

                                    if (i == 0) {
                                        menuItemDrawingYs[i] += 40;
                                    } else if (menuItemDrawingYs[i - 1] > 100) {
                                        menuItemDrawingYs[i] += 40;
                                    }

                                    if (menuItemDrawingYs[i] >= 200) {
                                        menuItemDrawingYs[i] = 200;
                                    }

                                    dispatchToWidget(2, 1);

                                    sprites[58].draw(screenGraphics, 2, left, topY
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
                                                Screen.height);

                                        font[2].drawString(screenGraphics, txt.
                                                toUpperCase(),
                                                textX + creditsSlideOffset,
                                                topY,
                                                Graphics.HCENTER
                                                        | Graphics.VCENTER,
                                                true);

                                        // The clip must be restored before the next row, or
                                        // everything drawn afterwards would be cut off.
                                        screenGraphics.setClip(0, 0, Screen.width,
                                                Screen.height);

                                        // creditsSlideOffset is shared by every overflowing row.
                                        // It moves one pixel left per frame and, once the text has
                                        // fully left, restarts at half the width. For a 120-pixel
                                        // text it runs from 60 down to -121, then back to 60.
                                        if (--creditsSlideOffset < -txtWidth) {
                                            creditsSlideOffset = txtWidth >> 1;
                                        }
                                    } else {
                                        font[2].drawString(screenGraphics, txt
                                                .toUpperCase(),
                                                textX,
                                                topY, Graphics.HCENTER | Graphics.VCENTER,
                                                true);

                                    }

                                    if ((menuItems[idx] & 0x20000000) == 0x20000000) {
                                        dispatchToWidget(2, 3);

                                    }

                                } else {

                                    count = sprites[58].getFrameWidth(1) >> 1;

                                    left = itemX[i] - 200 + menuItemDrawingYs[i];
                                    if (left >= itemX[i]) {
                                        left = itemX[i];
                                    }
                                    textX = left + count;

                                    if (i == 0) {
                                        menuItemDrawingYs[i] += 40;
                                    } else if (menuItemDrawingYs[i - 1] > 100) {
                                        menuItemDrawingYs[i] += 40;
                                    }

                                    if (menuItemDrawingYs[i] >= 200) {
                                        menuItemDrawingYs[i] = 200;
                                    }

                                    dispatchToWidget(2, 0);

                                    sprites[58].draw(screenGraphics, 1, left, topY
                                            - 11,
                                            0, 0, 0);

                                    if (txtWidth > sprites[58]
                                            .getFrameWidth(1)
                                            - 12) {
                                        screenGraphics.setClip(left + 12,
                                                0,
                                                sprites[58].getFrameWidth(1)
                                                        - 24,
                                                Screen.height);

                                        font[2].drawString(screenGraphics, txt
                                                .toUpperCase(),
                                                textX
                                                        + creditsSlideOffset,
                                                topY,
                                                Graphics.HCENTER
                                                        | Graphics.VCENTER,
                                                true);

                                        screenGraphics.setClip(0, 0, Screen.width,
                                                Screen.height);

                                        if (--creditsSlideOffset < -txtWidth) {
                                            creditsSlideOffset = txtWidth >> 1;
                                        }
                                    } else {

                                        font[2].drawString(screenGraphics, txt.
                                                toUpperCase(),
                                                textX, topY, Graphics.HCENTER | Graphics.VCENTER,
                                                true);
                                    }

                                    if ((menuItems[idx] & 0x20000000) == 0x20000000) {
                                        dispatchToWidget(2, 3);

                                    }

                                }

                                // Rows flagged 0x40000000 get an arrow after their frame. A true
                                // result from drawArrow forces a repaint on the next frame through
                                // needToRedrawMainBg.
                                if ((menuItems[idx] & 0x40000000) == 0x40000000) {
                                    int widthSprite
                                            = sprites[58]
                                                    .getFrameWidth(
                                                            idx == selectedIndex ? 1
                                                                    : 2);

                                    needToRedrawMainBg = Menu.drawArrow(
                                            screenGraphics,
                                            fonts[1],
                                            itemX[i] + widthSprite + 3,
                                            topY - 4, 0x0014);

                                }
                            }

                            topY += 27;

                            int max = (menuvisibleSize < menuSize ? menuvisibleSize
                                    : menuSize);
                            // This runs inside the loop, so max is at least 1. Once the last
                            // visible row has fully slid in, later frames draw with
                            // drawLeftAlignedList instead.
                            if (menuItemDrawingYs[max - 1] >= 200) {
                                startAnimation = true;
                            }
                        }
                    } else {
                        drawLeftAlignedList(listY + (listHeight >> 1));
                    }

                    setClipRect(screenGraphics, 0, 0, Screen.width,
                            Screen.height);
                }

                repaintList = false;
            }
        }
    }

    private static void drawMenuItems(int[] items, int alignType, int type) {
        // Line count of each item once wrapped
        int[] widths = new int[items.length];

        int width = 0;
        final int n = items.length;
        int height = font[1].getAscent() + font[1].getDescent();

        for (int i = 0; i < items.length; ++i) {
            String txt = getStringAt(items[i]);

            // Each string is formatted with the MIDlet-Version application property as its only
            // argument.
            txt = formatMessage(txt,
                    new String[]{midlet.getAppProperty("MIDlet-Version")});

            widths[i] = font[1].measure(txt, Screen.width - 16, false)[0];
            width += height * widths[i];
        }

        // Centres the block on alignType using the total line height plus 10-pixel gaps, halved.
        // For 3 items of 2 lines each with a 12-pixel line height, the block is 72 + 20 = 92
        // pixels, so y starts 46 above alignType.
        int y = alignType - (width + 10 * (n - 1)) / 2;

        for (int i = 0; i < items.length; ++i) {
            String txt = getStringAt(items[i]);

            txt = formatMessage(txt,
                    new String[]{midlet.getAppProperty("MIDlet-Version")});

            font[1].measure(txt, menuHeightOld - 16, false);

            font[1].drawStringWithWidths(
                    screenGraphics,
                    txt,
                    HANDLER,
                    textX,
                    y, 0, 999,
                    Graphics.TOP | Graphics.HCENTER, -1);

            // Advances by the item's wrapped height plus the same 10-pixel gap used in the
            // centring above.
            y += height * widths[i] + 10;
        }
    }

    /**
     * Maps levels 0 to 5 in pairs to 1, 2 and 3, and levels 6, 7 and 8 to 1, 2 and 3. Any other
     * level gives 3.
     */
    static int levelHandler() {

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
            setPendingRange(23, 24, false);

            cameraY = 17;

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
                    setPendingCommand(7);
                } else {
                    resetState();
                    cameraZ = 13;
                    cameraY = 1;
                    setPendingCommand(5);
                }
            } else if (event == 19) {
                playTone(7);
                setPendingCommand(17);
            }
        }
        if (state == 2) {

            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, Screen.width, Screen.height);
            dispatchToWidget(2, 0);
            font[2].drawString(screenGraphics, "WIP VERSION", wipX, 70,
                    Graphics.TOP | Graphics.HCENTER, true);

            dispatchToWidget(1, 0);
            font[1].drawString(screenGraphics, "BACK TO GAME UPGRADE   ",
                    backX,
                    150, Graphics.TOP | Graphics.HCENTER, true);

            font[1].drawString(screenGraphics, "SELECT TO NEXT LEVEL   ",
                    selectX,
                    180, Graphics.TOP | Graphics.HCENTER, true);
        }
    }

    /**
     * Level select uses the same phases as handleMenu.
     */
    private void handleLevelSelect(int state) {

        if (state == 0) {
            initMenu(4, menuIdsA, 5);

            setPendingRange(23, 24, false);

            // Capping freeKey at 6 keeps at most the first seven entries before the loop removes
            // every entry after index freeKey.
            if (freeKey > 6) {
                freeKey = 6;
            }
            // Hide the levels that are not unlocked yet
            for (int i = freeKey + 1; i < menuIdsA.length; i++) {
                removeMenuItem(menuIdsA[i], true);
            }

            if (freeKey > 8) {
                freeKey = 8;
            }
            // At 6 the entry at index 6 is removed too, leaving levels 0 to 5.
            if (freeKey == 6) {
                removeMenuItem(menuIdsA[6], true);
            }

            fadeDirection = 1;

            timeSinceFadeStart = 0L;
            repaintList = true;
        }
        if (state == 3) {
            savedMenuIndices[0] = selectedIndex;
        }
        if (state == 1) {
            // A pending command only restarts the fade; keys are read again on the next frame.
            if (commandPending) {
                commandPending = false;
                timeSinceFadeStart = 0L;
                fadeDirection = 1;
            } else {
                handleMenuKeys();
                int event = findReleasedKey();
                if (event == 18 || event == 5 || event == 11) {
                    // The selected row index is used as the level number. This holds because only
                    // entries after freeKey are removed.
                    currentLevel = selectedIndex;
                    resetState();

                    continueMode = false;

                    // Once more than five levels are free, or for levels 4 and 5, the choice goes
                    // through state 20. Levels 0 to 2 start directly with randomFlag false, and
                    // level 3 with randomFlag true.
                    if (freeKey > 5 || currentLevel == 4 || currentLevel == 5) {
                        fadeEffect = 4;
                        cameraZ = 20;

                    } else if (currentLevel == 0 || currentLevel == 1
                            || currentLevel == 2) {
                        fadeEffect = 1;
                        cameraZ = 13;
                        cameraY = 1;
                        randomFlag = false;
                    } else if (currentLevel == 3) {
                        fadeEffect = 1;
                        cameraZ = 13;
                        cameraY = 1;
                        randomFlag = true;
                    }
                    savedMenuIndices[1] = 0;

                } else if (event == 19) {
                    playTone(7);
                    fadeEffect = 4;
                    cameraZ = 7;
                }
            }

            updateFade(true);
        }
        if (state == 2) {
            if (repaintList || fullRepaint) {
                screenGraphics.setColor(0x000000);

                fillRectangle(screenGraphics, 0, 0, Screen.width, Screen.height);

                int w = Screen.centerX - sprites[58].getFrameWidth(0) / 2;

                sprites[57].draw(screenGraphics, 0, w, 33,
                        0, 0, 0);

                sprites[58].draw(
                        screenGraphics,
                        0, w,
                        0,
                        0, 0, 0);

                if (!menuHidden) {

                    dispatchToWidget(2, 2);
                    font[2].drawString(screenGraphics,
                            getStringAt(76), (Screen.width >> 1) + 10,
                            titleY + 10 + 2, Graphics.HCENTER
                                    | Graphics.VCENTER,
                            true);

                    drawCenteredList(listY + (listHeight >> 1));

                    setClipRect(screenGraphics, 0, 0, Screen.width, Screen.height);
                }

                repaintList = false;

            }
        }
    }
}

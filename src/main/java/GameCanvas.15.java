import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each screen handler takes a phase: 0 sets the screen up, 1 reads keys, 2 paints and 3 stores
 * state. The system menu also uses 4 to deactivate Menu and 5 to reactivate it.
 */
public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable
{
    private static boolean stateFlag;
    public static int cameraZ;
    private static int[] colorTable3;
    private static int[] itemIds;
    private static int[] itemData;
    private static int selectedIndex;
    private static int scrollOffset;
    private static int visibleCount;
    private static int itemCount;
    private static int fadeAction;
    /**
     * 弹出菜单类型标识
     */
    private static int menuType;
    private static boolean confirmed;
    // Menu item id lists
    private static int[] menuIdsA;
    private static int[] menuIdsC;
    private static int[] menuIdsB;
    private static int[] defaultLevels;
    private static boolean gameRunning;
    private static boolean inputPending;
    public static int[] colorTable;
    private static int[] buttonStates;
    public static boolean debugMode;
    public static boolean isSoundOn;
    private static GameObject[] bitmapsB;
    private static int[] bodyX;
    private static Image[] framesA;
    private static Image[] images;
    private static short[] frameTable2;
    private static short[] frameIndex;
    private static boolean endingSeen;
    private static boolean finalStagePassed;
    private static int inputLimit;
    private static Image[] iconImages;
    private static Chunk[] fonts;
    private static int fadeDirection;
    private static long accumulator;
    private static short[] glyphWidths;
    private static boolean needsRepaint;
    private static Sprite[] sprites;
    static int currentLevel;
    private static boolean arrowDrawn;
    public static Graphics screenGraphics = null;
    private static boolean dirty;

    // Phase 0 sets the menu up, 1 handles keys, 2 paints, 3 stores the selection.
    private void handleScoreMenu(int i)
    {
        if(i == 0)
        {
            // The loop below reads menuIdsA[0] to menuIdsA[5], so that array needs at least six
            // entries.
            initMenu(4, menuIdsA, 5);
            for (int index = 0; index < 6; index++)
            {
                removeMenuItem(menuIdsA[index], true);
            }
            setPendingRange(23, 24, false);
            fadeDirection = 1;
            accumulator = 0L;
            needsRepaint = true;
        }
        if(i == 3)
             {
            colorTable3[0] = selectedIndex;
        }
        if(i == 1)
        {
            // A pending input is used up here without acting on any key. It only restarts the
            // fade.
            if(inputPending)
            {
                inputPending = false;
                accumulator = 0L;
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
                    resetState();
                    fadeAction = 4;
                    cameraZ = 20;
                    // This resets the mode menu's stored selection, which handleModeMenu writes to
                    // colorTable3[1] in phase 3.
                    colorTable3[1] = 0;
                }
                else if(key == 19)
                {
                    playTone(7);
                    fadeAction = 4;
                    cameraZ = 7;
                }
            }
            // The fade is updated on every key phase, whether or not a key was released.
            updateFade(true);
        }
        if(i == 2)
        {
            // Painting only happens when phase 0 requested it or something marked the screen
            // dirty.
            if(needsRepaint || dirty)
            {
                screenGraphics.setColor(0);
                int width = Screen.SCREEN_WIDTH;
                int height = Screen.SCREEN_HEIGHT;
                fillRectangle(screenGraphics, 0, 0, width, height);
                sprites[57].drawFrame(screenGraphics, 0, 0, 33, 0, 0, 0);
                sprites[58].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                if(!gameRunning)
                {
                    int rowY = Layout.MENU_AREA_Y + (Layout.MENU_AREA_HEIGHT >> 1) + 0;
                    // The first row is lifted (n-1)*22 above the middle of the menu area. Here n
                    // is the number of rows shown, the smaller of visibleCount and itemCount.
                    rowY -= ((visibleCount < itemCount ? visibleCount : itemCount) - 1) * 22;
                    screenGraphics.setColor(-1);
                    drawTriangle(Screen.SCREEN_WIDTH >> 1, rowY - 16, 0, 5);
                    for (int row = 0; row < (visibleCount < itemCount ? visibleCount : itemCount); row++)
                    {
                        int item;
                        // Java's % keeps the sign of the left operand, so a negative scrollOffset
                        // gives a negative index. Such rows are skipped but still advance rowY.
                        // When visibleCount is zero the loop never runs, so the modulo cannot
                        // divide by zero.
                        if((item = (scrollOffset + row) % visibleCount) >= 0)
                        {
                            // The low 28 bits of itemData hold a string id, and the top three bits
                            // are flags tested below. Without itemIds, a label is built from
                            // string 0 and the 1-based item number, so item 2 shows as that string
                            // followed by " 3".
                            String label = itemIds != null ? getStringAt(itemData[item] & 0xfffffff) : getStringAt(0) + " " + (item + 1);
                            fonts[2].measureText(label.toUpperCase(), null);
                            // Masking with the sign bit leaves a negative int, which is why the
                            // result is compared with Integer.MIN_VALUE.
                            if((itemData[item] & 0x80000000) == Integer.MIN_VALUE)
                            {
                                dispatchToWidget(2, 2);
                                // Shift binds looser than minus, so this is (SCREEN_WIDTH - frame
                                // width) >> 1, which centres the frame.
                                sprites[58].drawFrame(screenGraphics, 2, Screen.SCREEN_WIDTH - sprites[58].frameWidth(2) >> 1, rowY - 8, 0, 0, 0);
                                fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.SCREEN_WIDTH >> 1, rowY, 3, true);
                            }
                            else if(row + scrollOffset == selectedIndex)
                            {
                                dispatchToWidget(2, 0);
                                sprites[58].drawFrame(screenGraphics, 1, Screen.SCREEN_WIDTH - sprites[58].frameWidth(1) >> 1, rowY - 11, 0, 0, 0);
                                fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.SCREEN_WIDTH >> 1, rowY, 3, true);
                                if((itemData[item] & 0x20000000) == 536870912)
                                {
                                    dispatchToWidget(2, 3);
                                }
                            }
                            else
                            {
                                dispatchToWidget(2, 1);
                                sprites[58].drawFrame(screenGraphics, 2, Screen.SCREEN_WIDTH - sprites[58].frameWidth(2) >> 1, rowY - 8, 0, 0, 0);
                                fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.SCREEN_WIDTH >> 1, rowY, 3, true);
                                if((itemData[item] & 0x20000000) == 536870912)
                                {
                                    dispatchToWidget(2, 3);
                                }
                            }
                            // Bit 30 adds an icon to the row, and drawIcon's result is kept in
                            // arrowDrawn.
                            if((itemData[item] & 0x40000000) == 1073741824)
                            {
                                arrowDrawn = Menu.drawIcon(screenGraphics, iconImages[1], Layout.ROW_ICON_X[row] + 3, rowY - 4, 24);
                            }
                        }
                        rowY += 45;
                    }
                    // This undoes the last step so rowY points at the last drawn row, and the
                    // lower triangle goes below it.
                    rowY -= 45;
                    screenGraphics.setColor(-1);
                    drawTriangle(Screen.SCREEN_WIDTH >> 1, rowY + 32, 1, 5);
                    dispatchToWidget(2, 0);
                    for (int row = 0; row < 3; row++)
                    {
                        Chunk font = fonts[2];
                        Graphics graphics = screenGraphics;
                        String text = getStringAt(227);
                        // This draws three scores from frameIndex[0..2], each inserted into string
                        // 227, spaced 45 pixels apart like the list rows.
                        String score = String.valueOf(frameIndex[row]);
                        text = formatMessage(text, new String[]{score});
                        font.drawString(graphics, text, Layout.SCORE_X, 98 + row * 45, 3, true);
                    }
                    // This restores a full-screen clip once drawing is done.
                    setClipRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, screenGraphics);
                    dispatchToWidget(2, 2);
                    fonts[2].drawString(screenGraphics, getStringAt(176), (Screen.SCREEN_WIDTH >> 1) + 10, Layout.FOOTER_Y + 10 + 2, 3, true);
                }
                // The flag is cleared even when gameRunning caused the list to be skipped.
                needsRepaint = false;
            }
        }
    }

    private void handleModeMenu(int i)
    {
        if(i == 0)
        {
            initMenu(1, menuIdsB, 5);
            removeMenuItem(79, true);
            setPendingRange(23, 24, false);
            selectedIndex = 0;
            fadeDirection = 1;
            accumulator = 0L;
            needsRepaint = true;
        }
        if(i == 3)
             {
            colorTable3[1] = selectedIndex;
        }
        if(i == 1)
        {
            navigateMenu();
            int key;
            if((key = findReleasedKey()) == 18 || key == 5 || key == 11)
            {
                // The chosen row is matched by its string id: 82 opens the toggle menu as type 1
                // and 83 as type 4. The toggle menu then shows that same string as its title. Any
                // other id leaves the screen unchanged.
                if((itemData[selectedIndex] & 0xfffffff) == 82)
                {
                    fadeAction = 4;
                    cameraZ = 12;
                    menuType = 1;
                }
                else if((itemData[selectedIndex] & 0xfffffff) == 83)
                {
                    fadeAction = 4;
                    cameraZ = 12;
                    menuType = 4;
                }
            }
            else if(key == 19)
            {
                playTone(7);
                fadeAction = 4;
                cameraZ = 10;
            }
            updateFade(true);
        }
        if(i == 2)
        {
            if(needsRepaint || dirty)
            {
                renderFrame();
                sprites[60].drawFrame(screenGraphics, 11, 0, 0, 0, 0, 0);
                fonts[2].drawString(screenGraphics, getStringAt(69), (Screen.SCREEN_WIDTH >> 1) - 20, (Screen.SCREEN_HEIGHT >> 1) - 42, 3, true);
                int rowY = Layout.MENU_AREA_Y + (Layout.MENU_AREA_HEIGHT >> 1);
                // Rows are 24 apart, so lifting the start by (n-1)*12 centres the list. With 3
                // rows, they land at mid-24, mid and mid+24.
                rowY -= ((visibleCount < itemCount ? visibleCount : itemCount) - 1) * 12;
                screenGraphics.setColor(-1);
                drawTriangle((Screen.SCREEN_WIDTH >> 1) - 3, rowY - 24, 0, 5);
                for (int row = 0; row < (visibleCount < itemCount ? visibleCount : itemCount); row++)
                {
                    int item;
                    if((item = (scrollOffset + row) % visibleCount) >= 0)
                    {
                        String label = itemIds != null ? getStringAt(itemData[item] & 0xfffffff) : getStringAt(0) + " " + (item + 1);
                        fonts[2].measureText(label.toUpperCase(), null);
                        if((itemData[item] & 0x80000000) == Integer.MIN_VALUE)
                        {
                            dispatchToWidget(2, 4);
                            drawBarRow(2, 60, label.toUpperCase(), (Screen.SCREEN_WIDTH >> 1) - 40, rowY - 8, 6, 6, 7, 8);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), (Screen.SCREEN_WIDTH >> 1) - 30, rowY, 6, true);
                        }
                        else if(row + scrollOffset == selectedIndex)
                        {
                            // Chunk.lastTextWidth comes from the measureText call just above, so
                            // the bar is centred on this label. For example, a 60-pixel label on a
                            // 176-pixel screen starts at (176-60)>>1 = 58.
                            drawBarRow(2, 60, label.toUpperCase(), Screen.SCREEN_WIDTH - Chunk.lastTextWidth >> 1, rowY - 8, 6, 3, 4, 5);
                            dispatchToWidget(2, 0);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.SCREEN_WIDTH >> 1, rowY, 3, true);
                            if((itemData[item] & 0x20000000) == 536870912)
                            {
                                dispatchToWidget(2, 3);
                            }
                        }
                        else
                        {
                            dispatchToWidget(2, 4);
                            drawBarRow(2, 60, label.toUpperCase(), Screen.SCREEN_WIDTH - Chunk.lastTextWidth >> 1, rowY - 8, 6, 6, 7, 8);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), Screen.SCREEN_WIDTH >> 1, rowY, 3, true);
                            if((itemData[item] & 0x20000000) == 536870912)
                            {
                                dispatchToWidget(2, 3);
                            }
                        }
                        if((itemData[item] & 0x40000000) == 1073741824)
                        {
                            arrowDrawn = Menu.drawIcon(screenGraphics, iconImages[1], Layout.ICON_X + 3, rowY - 4, 24);
                        }
                    }
                    rowY += 24;
                }
                rowY -= 24;
                screenGraphics.setColor(-1);
                drawTriangle((Screen.SCREEN_WIDTH >> 1) - 3, rowY + 24, 1, 5);
                setClipRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, screenGraphics);
                needsRepaint = false;
            }
        }
    }

    private void handleToggleMenu(int i)
    {
        if(i == 0)
        {
            initMenu(-1, menuIdsC, 5);
            // This preselects row 0 when the option is on and row 1 when it is off. Any other
            // menuType keeps whatever selectedIndex initMenu left.
            switch(menuType)
            {
                case 1:
                    selectedIndex = debugMode ? 0 : 1;
                    break;
                case 4:
                    selectedIndex = isSoundOn ? 0 : 1;
                    break;
            }
            setPendingRange(23, 24, false);
            fadeDirection = 1;
            accumulator = 0L;
            needsRepaint = true;
        }
        if(i == 1)
        {
            navigateMenu();
            int key;
            if((key = findReleasedKey()) == 18 || key == 5 || key == 11)
            {
                // String id 84 turns the option on and 85 turns it off, and each change is saved
                // at once. Selecting, with or without a change, and backing out both lead to
                // cameraZ 11.
                if((itemData[selectedIndex] & 0xfffffff) == 84)
                {
                    switch(menuType)
                    {
                        case 1:
                            debugMode = true;
                            playEffect(0, 7, false);
                            saveOptions();
                            break;
                        case 4:
                            isSoundOn = true;
                            playEffect(0, 7, false);
                            saveOptions();
                    }
                }
                else if((itemData[selectedIndex] & 0xfffffff) == 85)
                {
                    switch(menuType)
                    {
                        case 1:
                            // Switching debugMode off also calls stopMusic(0). Switching sound off
                            // does not stop music.
                            stopMusic(0);
                            debugMode = false;
                            saveOptions();
                            break;
                        case 4:
                            isSoundOn = false;
                            saveOptions();
                    }
                }
                fadeAction = 4;
                cameraZ = 11;
            }
            else if(key == 19)
            {
                playTone(7);
                fadeAction = 4;
                cameraZ = 11;
            }
            updateFade(true);
        }
        if(i == 2)
        {
            if(needsRepaint || dirty)
            {
                renderFrame();
                sprites[60].drawFrame(screenGraphics, 11, 0, 0, 0, 0, 0);
                switch(menuType)
                {
                    case 1:
                        fonts[2].drawString(screenGraphics, getStringAt(82), (Screen.SCREEN_WIDTH >> 1) - 20, (Screen.SCREEN_HEIGHT >> 1) - 42, 3, true);
                        break;
                    case 4:
                        fonts[2].drawString(screenGraphics, getStringAt(83), (Screen.SCREEN_WIDTH >> 1) - 20, (Screen.SCREEN_HEIGHT >> 1) - 42, 3, true);
                }

                int rowY = Layout.MENU_AREA_Y + (Layout.MENU_AREA_HEIGHT >> 1);
                rowY -= ((visibleCount < itemCount ? visibleCount : itemCount) - 1) * 12;
                screenGraphics.setColor(-1);
                drawTriangle((Screen.SCREEN_WIDTH >> 1) - 14, rowY - 24, 0, 5);
                for (int row = 0; row < (visibleCount < itemCount ? visibleCount : itemCount); row++)
                {
                    int item;
                    if((item = (scrollOffset + row) % visibleCount) >= 0)
                    {
                        String label = itemIds != null ? getStringAt(itemData[item] & 0xfffffff) : getStringAt(0) + " " + (item + 1);
                        fonts[2].measureText(label.toUpperCase(), null);
                        if(row + scrollOffset == selectedIndex)
                        {
                            drawBarRow(2, 60, label.toUpperCase(), (Screen.SCREEN_WIDTH >> 1) - 22, rowY - 8, 35, 3, 4, 5);
                            dispatchToWidget(2, 3);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), (Screen.SCREEN_WIDTH >> 1) - 22, rowY, 6, true);
                            if((itemData[item] & 0x20000000) == 536870912)
                            {
                                // The palette is changed after the label is drawn, so it only
                                // affects later drawing.
                                fonts[2].setPalette(3);
                            }
                        }
                        else
                        {
                            dispatchToWidget(2, 4);
                            fonts[2].drawString(screenGraphics, label.toUpperCase(), (Screen.SCREEN_WIDTH >> 1) - 22, rowY, 6, true);
                            if((itemData[item] & 0x20000000) == 536870912)
                            {
                                fonts[2].setPalette(3);
                            }
                        }
                        if((itemData[item] & 0x40000000) == 1073741824)
                        {
                            arrowDrawn = Menu.drawIcon(screenGraphics, iconImages[1], Layout.ICON_X + 3, rowY - 4, 24);
                        }
                    }
                    rowY += 24;
                }
                rowY -= 24;
                screenGraphics.setColor(-1);
                drawTriangle((Screen.SCREEN_WIDTH >> 1) - 14, rowY + 24, 1, 5);
                setClipRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, screenGraphics);
                needsRepaint = false;
            }
        }
    }

    private static void handleSystemMenu(int i)
    {
        if(i == 0)
        {
            setPendingRange(-1, -1, false);
            Menu.open();
        }
        if(i == 1)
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
                setPendingCommand(7);
            }
        }
        if(i == 2)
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
        if(i == 4)
        {
            Menu.setActive(false);
        }
        if(i == 5)
        {
            Menu.setActive(true);
        }
    }

    private static void handleLoadingScreen(int i)
    {
        if(i == 0)
        {
            setPendingRange(-1, 25, false);
            needsRepaint = true;
        }
        if(i == 3)
        {
            endingSeen = false;
        }
        if(i == 1)
        {
            int key;
            // Only key 18 leaves this screen, and codes 5 and 11 are ignored here.
            if((key = findReleasedKey()) == 18)
            {
                setPendingCommand(23);
            }
        }
        if(i == 2)
        {
            if(needsRepaint | dirty)
            {
                // The flag is cleared before drawing, so the text is drawn once until dirty is set
                // again.
                needsRepaint = false;
                screenGraphics.setColor(0);
                // This screen uses a fixed 176x220 area, and the text is centred at 88,110, half
                // of each dimension.
                screenGraphics.fillRect(0, 0, 176, 220);
                String text = getStringAt(241);
                dispatchToWidget(2, 0);
                // A wrap width of 166 leaves 5 pixels on each side of 176. The line breaks from
                // wrapText are kept in glyphWidths and passed to drawText.
                glyphWidths = fonts[2].wrapText(text, 166, false);
                fonts[2].drawText(screenGraphics, text, glyphWidths, 88, 110, 0, 999, 3, -1);
            }
        }
    }

    private static void handleNotifyScreen(int i)
    {
        if(i == 0)
        {
            setPendingRange(-1, 25, false);
            needsRepaint = true;
        }
        if(i == 3)
        {
            finalStagePassed = false;
        }
        if(i == 1)
        {
            int key;
            if((key = findReleasedKey()) == 18)
            {
                // Key 18 queues command 7 here, where the loading screen queues 23.
                setPendingCommand(7);
            }
        }
        if(i == 2)
        {
            if(needsRepaint | dirty)
            {
                needsRepaint = false;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 220);
                String text = getStringAt(223);
                dispatchToWidget(2, 0);
                // The wrap width here comes from inputLimit rather than a constant.
                glyphWidths = fonts[2].wrapText(text, inputLimit, false);
                fonts[2].drawText(screenGraphics, text, glyphWidths, 88, 110, 0, 999, 3, -1);
            }
        }
    }
}

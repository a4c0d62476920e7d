import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Layout, Screen, Anchors, Runnable {

    public static int currentState;
    private static boolean isBusy;
    private static String statusText;
    private static Graphics bufferGraphics;
    private static int[] itemIds;
    private static int[] backBuffer3;
    private static int[] defaultLevels;
    public static int[] colorTable;
    private static int[] buttonStates;
    public static boolean debugMode;
    public static boolean isSoundOn;
    private static byte[] dataBytes;
    private static short[][] frames;
    private static int[][] animFrames;
    static final int[] charWidths;
    static short[] cellIndices;
    private static short[] frameIndex;
    private static byte[] extraData;
    static byte saveSlot;
    private static byte lastLevel;
    private static byte byteState;
    private static boolean hasExtra;
    private static int savedRank;
    private static int savedBonus;
    static boolean flagG;
    static int lastRank;
    static int rankIndex;
    static int[] colorTable2;
    private static boolean hasIntroShown;
    private static boolean debugMenuOn;
    private static int currentLevel2;
    private static boolean hasSaveData;
    private static Chunk[] fonts;
    static int currentLevel;
    static boolean blocked;
    public static boolean altLayout;
    public static Graphics screenGraphics = null;
    private static long keyPressTime;
    private static int[] backBuffer2;

    // Fills the given area, limited to the current clip, with 16x16 tiles of backBuffer2.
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
            drawTransformedRgb(graphics, backBuffer2, 0, width, left, top, width, height, true, true, 0);
        } else {
            int endX = left + width;
            int endY = top + height;

            // Edge tiles can overrun the right and bottom; the clip set above trims them, so it
            // must be set before drawing and restored afterwards.
            for (int tx = left; tx < endX; tx += 16) {
                for (int ty = top; ty < endY; ty += 16) {
                    drawTransformedRgb(graphics, backBuffer2, 0, 16, tx, ty,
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
                srcX = 0 - x;
            width += x;
            x = 0;
        }
        if(y < 0) {
            srcY = 0 - y;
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
        return isKeyDown(key) && !isKeyReleased(key);
    }

    private static void updateHoldCount(byte key) {
        if (isKeyDown(key) && !isKeyReleased(key)) {
            // colorTable doubles as a per-key count of consecutive updates held; any other update
            // resets it to 0.
            colorTable[key]++;
        } else {
            colorTable[key] = 0;
        }
    }

    private static boolean isKeyHeldFor(int key, long millis) {
        // keyPressTime is one timestamp shared by all keys.
        return isKeyDown(key) && System.currentTimeMillis() - keyPressTime >= millis;
    }

    private static void updateTapCount(byte key) {
        // The count rises every update and resets on release, so isKeyTapped sees a nonzero count
        // only if it is checked before this runs in the release update.
        buttonStates[key]++;
        if (isKeyReleased(key)) {
            buttonStates[key] = 0;
        }
    }

    // A key released after being held for only a few updates.
    public static boolean isKeyTapped(byte key) {
        return isKeyReleased(key) && buttonStates[key] > 0 && buttonStates[key] < 4;
    }

    private static void dispatchToWidget(int index, int arg) {
        fonts[index].setStyle(arg);
    }

    private static void saveSettings() {
        // This is cleared before byte 2 is written, so this method always stores 0 there.
        hasSaveData = false;
        lastLevel = (byte)currentLevel;
        byte[] data;
        // The extra block is appended only in state 13 when not blocked; otherwise the record is
        // the 29-byte header alone.
        if(currentState == 13 && !blocked)
            data = new byte[29 + extraData.length];
        else
            data = new byte[29];
        data[0] = 1;
        data[1] = (byte)currentLevel2;
        data[2] = (byte)(hasSaveData ? 1 : 0);
        data[3] = (byte)colorTable2[0];
        data[4] = (byte)colorTable2[1];
        data[5] = (byte)colorTable2[2];
        data[6] = (byte)colorTable2[3];
        data[7] = (byte)colorTable2[4];
        data[8] = (byte)colorTable2[5];
        data[14] = (byte)rankIndex;
        writeInt(data, 10, lastRank);
        data[9] = (byte)(hasIntroShown ? 1 : 0);
        data[15] = (byte)GameObject.storedState;
        data[16] = lastLevel;
        data[17] = byteState;
        data[18] = (byte)(altLayout ? 1 : 0);
        if(currentState == 13 && !blocked) {
            data[19] = saveSlot;
            data[20] = (byte)(hasExtra ? 1 : 0);
            writeInt(data, 21, savedRank);
            writeInt(data, 25, savedBonus);
            for(int i = 0; i < extraData.length; i++)
                data[i + 29] = extraData[i];
        } else {
            // -1 marks no slot, and loadSettings copies the tail into extraData only when this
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
        String recordName = "IM2G";
        byte[] data;
        // A record shorter than 29 bytes, or with byte 0 other than 1, is replaced through
        // resetSettings.
        if((data = readRecord("IM2G")) != null && data.length >= 29 && data[0] == 1) {
            // pos shifts by one, so data[pos + n] is byte n+1 of the layout in saveSettings; the
            // readInt calls use absolute offsets.
            int pos = 1;
            saveSlot = data[pos + 18];
            currentLevel2 = data[pos + 0];
            hasSaveData = data[pos + 1] == 1;
            if(colorTable2 == null)
                colorTable2 = new int[Layout.PROGRESS_TABLE.length];
            colorTable2[0] = data[pos + 2];
            colorTable2[1] = data[pos + 3];
            colorTable2[2] = data[pos + 4];
            colorTable2[3] = data[pos + 5];
            colorTable2[4] = data[pos + 6];
            colorTable2[5] = data[pos + 7];
            rankIndex = data[pos + 13];
            lastRank = readInt(data, 10);
            hasIntroShown = data[pos + 8] == 1;
            GameObject.storedState = data[pos + 14];
            hasExtra = data[pos + 19] == 1;
            savedRank = readInt(data, 21);
            savedBonus = readInt(data, 25);
            if(saveSlot >= 0) {
                if(extraData == null)
                    extraData = new byte[data.length - 29];
                for(int i = 29; i < data.length; i++)
                    extraData[i - 29] = data[i];

            }
            currentLevel = lastLevel = data[pos + 15];
            byteState = data[pos + 16];
            altLayout = data[pos + 17] == 1;
            // The stored byte 1 is replaced here, so currentLevel2 always starts from
            // defaultLevels[0].
            currentLevel2 = defaultLevels[0];
            loadOptions();
        } else {
            resetSettings();
            currentLevel2 = defaultLevels[0];
        }
    }

    private static void resetSettings() {
        hasSaveData = true;
        debugMenuOn = false;
        currentLevel2 = 0;
        lastLevel = 0;
        currentLevel = 0;
        byteState = 0;
        saveSlot = -1;
        hasExtra = false;
        savedRank = 0;
        savedBonus = 0;
        if(colorTable2 == null)
            colorTable2 = new int[Layout.PROGRESS_TABLE.length];
        colorTable2[0] = 0;
        colorTable2[1] = 0;
        colorTable2[2] = 0;
        colorTable2[3] = 0;
        colorTable2[4] = 0;
        colorTable2[5] = 0;
        byte data[] = new byte[29];
        data[0] = 1;
        data[1] = 0;
        data[2] = (byte)(hasSaveData ? 1 : 0);
        data[3] = (byte)colorTable2[0];
        data[4] = (byte)colorTable2[1];
        data[5] = (byte)colorTable2[2];
        data[6] = (byte)colorTable2[3];
        data[7] = (byte)colorTable2[4];
        data[8] = (byte)colorTable2[5];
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
        // Two bytes per frameIndex entry; every entry is zeroed and stored as IM2S.
        byte shortData[] = new byte[0 + (frameIndex.length << 1)];
        for(int i = 0; i < frameIndex.length; i++) {
            frameIndex[i] = 0;
            writeShort(shortData, 0 + (i << 1), frameIndex[i]);
        }

        saveRecord("IM2S", shortData);
    }

    // Little-endian, 4 bytes.
    private static void writeInt(byte data[], int offset, int val) {
        // For example, 258 is written as 02 01 00 00, and -1 as FF FF FF FF.
        for(int i = 0; i < 4; i++) {
            data[offset + i] = (byte)val;
            val >>= 8;
        }
    }

    private static int readInt(byte data[], int offset) {
        int ret = 0;
        for(int i = 0; i < 4; i++)
            ret += (data[offset + i] & 0xff) << i * 8;
        return ret;
    }

    private static void saveOptions() {
        // Bytes 3 and 4 stay zero.
        byte data[] = new byte[5];
        data[0] = (byte)(debugMode ? 1 : 0);
        data[1] = (byte)(isSoundOn ? 1 : 0);
        data[2] = (byte)SoundPlayer.volume;
        saveRecord("IM2O", data);
    }

    private static void loadOptions()  {
        String recordName = "IM2O";
        byte data[];
        // Only the volume is restored from this record; bytes 0 and 1 are not read here, and
        // exceptions from setVolume are ignored.
        if((data = readRecord("IM2O")) == null)
            return;
        try {
            SoundPlayer.setVolume(data[2]);
        }
        catch(Exception e) { }
    }

    // Little-endian, 2 bytes.
    private static void writeShort(byte data[], int offset, int val) {
        for(int i = 0; i < 2; i++) {
            data[offset + i] = (byte)val;
            val >>= 8;
        }
    }

    /**
     * left and top are ignored; style 0 is set on fonts[2] before drawing.
     */
    private static void drawText(int left, int top, String text, int x, int y, int anchor) {
        dispatchToWidget(2, 0);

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
        if(isSoundOn && !flagG)
            playEffect(0, id, false);
    }

    public static void playTone(int id) {
        if(isSoundOn && !flagG)
            playEffect(0, id, false);
    }

    public static void playMusicTrack(int id, boolean loop) {
        // This is gated by debugMode, the same flag stopMusic checks.
        if(debugMode && !flagG)
            playEffect(0, id, loop);
    }

    public static void playEffect(int channel, int id, boolean loop) {
        // Returns unless debugMode or isSoundOn is set; flagG mutes everything.
        if((!debugMode || flagG) && (!isSoundOn || flagG))
            return;
        boolean flag = false;
        try {
            flag = SoundPlayer.isSoundPlaying(0);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // When channel 0 holds an id below 7, a new id below 7 stops and replaces it, and any
        // other id is dropped. If isSoundPlaying throws, flag stays false and the sound plays
        // anyway.
        if(flag && SoundPlayer.getCurrentSoundId(0) < 7) {
            if(id < 7)
                stopMusic(0);
            else
                return;
        }
        // Looping passes 0 as the count argument, one-shot passes 1.
        SoundPlayer.play(channel, id, loop ? 0 : 1, 100, 0);
    }

    public static void stopMusic(int channel) {
        if(debugMode)
            SoundPlayer.stop(channel);
    }

    public static void stopEffect(int channel) {
        try {
            // && binds tighter than ||, so this is two checks: a sound on channel 0 whose id
            // equals levelGroup() or 6 is left playing. The channel argument is not used, and only
            // channel 0 is tested and stopped.
            if(SoundPlayer.isSoundPlaying(0) && SoundPlayer.getCurrentSoundId(0) == levelGroup() || SoundPlayer.isSoundPlaying(0) && SoundPlayer.getCurrentSoundId(0) == 6)
                return;
        } catch(Exception e) {
            e.printStackTrace();
        }
        if(isSoundOn)
            SoundPlayer.stop(0);
    }

    public static void stopAudio() {
        stopMusic(0);
    }
}

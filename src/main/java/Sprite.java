import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite, which is also its bitmap font: a font is a sprite whose frame g is glyph g,
 * reached through a char map shared by the fonts.
 *
 * Entry layout (little-endian, the payload after the pack's tag byte):
 * <pre>
 * u8  palette count, then per palette: u8 n, n x u32 ARGB   (a standalone palette entry is one
 *                                                            palette in this same encoding)
 * u16 module count,  then per module: u16 w, u16 h
 * u16 frame count,   then per frame:  s16 x, s16 y, u16 w, u16 h   (box, relative to the origin)
 *                                     u8 n, n x {u16 module, s16 dx, s16 dy}  (module top-left
 *                                                                              from the origin)
 * u16 anim count,    then per anim:   u8 n, n x u16 frame
 * u8  value count,   then the values: s16 each (getValue)
 * u8  line height, u8 line spacing   (fonts; a glyph advances by its frame width)
 * module pixels: per module w*h u8 palette indices, row-major; colour alpha 0 is transparent
 * </pre>
 * Frame images are built per palette, by buildFrames or on first draw.
 */
final class Sprite {
    /** Transform numbers as in MIDP's game Sprite, for Graphics.drawRegion and transformPixels. */
    static final int TRANS_NONE = 0;
    static final int TRANS_MIRROR_ROT180 = 1;
    static final int TRANS_MIRROR = 2;
    static final int TRANS_ROT180 = 3;
    static final int TRANS_MIRROR_ROT270 = 4;
    static final int TRANS_ROT90 = 5;
    static final int TRANS_ROT270 = 6;
    static final int TRANS_MIRROR_ROT90 = 7;

    /** Pixel width of the widest line of the text last given to measureText. */
    static int measuredWidth;
    /** Pixel height of that text. */
    static int measuredHeight;
    /** ARGB work buffer shared by all sprites for building images and warping; may be dropped. */
    static int[] pixelBuffer;
    /** The line table of the last wrapText, used by drawWrappedText when it gets none. */
    private static short[] lastLines;

    /** Read cursor while load runs. */
    private static byte[] src;
    private static int at;

    int id;
    /** Frame images of the current palette; null until one is built. */
    Image[] image;
    /** Per frame: module, dx, dy for each part. Dropped once the images are final. */
    short[][] frameData;
    /** Per module: palette indices. Dropped once the images are final. */
    byte[][] moduleData;
    short[] frameWidths;
    short[] frameHeights;
    private short[] frameX;
    private short[] frameY;
    private short[] moduleWidths;
    private short[] moduleHeights;
    private short[][] anims;
    private short[] values;
    private int[][] palettes;
    private Image[][] images;
    private int palette;
    private int lineHeight;
    private int lineSpacing;
    private short[] charMap;

    /**
     * Loads run one at a time: the read cursor src and at is static and shared.
     */
    void load(byte[] data, int offset) {
        src = data;
        at = offset;
        palettes = new int[u8()][];
        for (int p = 0; p < palettes.length; p++) {
            palettes[p] = readPalette();
        }
        int count = u16();
        moduleWidths = new short[count];
        moduleHeights = new short[count];
        for (int m = 0; m < count; m++) {
            moduleWidths[m] = (short) u16();
            moduleHeights[m] = (short) u16();
        }
        count = u16();
        frameX = new short[count];
        frameY = new short[count];
        frameWidths = new short[count];
        frameHeights = new short[count];
        frameData = new short[count][];
        for (int f = 0; f < count; f++) {
            // s16 fields are read as u16 and narrowed, which restores the sign: 0xFFFE becomes -2.
            frameX[f] = (short) u16();
            frameY[f] = (short) u16();
            // Sizes are stored as shorts too; getFrameWidth and getFrameHeight mask them back to 0
            // to 65535.
            frameWidths[f] = (short) u16();
            frameHeights[f] = (short) u16();
            short[] parts = new short[u8() * 3];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = (short) u16();
            }
            frameData[f] = parts;
        }
        anims = new short[u16()][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new short[u8()];
            for (int i = 0; i < anims[a].length; i++) {
                anims[a][i] = (short) u16();
            }
        }
        values = new short[u8()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) u16();
        }
        lineHeight = u8();
        lineSpacing = u8();
        moduleData = new byte[moduleWidths.length][];
        for (int m = 0; m < moduleData.length; m++) {
            // Pixel data follow the header in module order, w * h bytes each: an 8x4 module takes
            // 32.
            moduleData[m] = new byte[moduleWidths[m] * moduleHeights[m]];
            System.arraycopy(src, at, moduleData[m], 0, moduleData[m].length);
            at += moduleData[m].length;
        }
        images = new Image[palettes.length][];
        src = null;
    }

    private static int u8() {
        return src[at++] & 0xFF;
    }

    private static int u16() {
        // Little-endian: bytes 0x34 0x12 read as 0x1234.
        return u8() | u8() << 8;
    }

    private static int[] readPalette() {
        int[] colors = new int[u8()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = u16() | u16() << 16;
        }
        return colors;
    }

    /** Replaces palette i with a standalone palette entry; its images are rebuilt when needed. */
    void replacePalette(int i, byte[] raw) {
        src = raw;
        at = 0;
        // Both arrays grow together, so images stays indexed like palettes; slots skipped over
        // stay null.
        if (i >= palettes.length) {
            int[][] grown = new int[i + 1][];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            palettes = grown;
            Image[][] grownImages = new Image[i + 1][];
            System.arraycopy(images, 0, grownImages, 0, images.length);
            images = grownImages;
        }
        palettes[i] = readPalette();
        src = null;
        // The rebuild needs moduleData and frameData, so it only happens while setCached(true) has
        // not dropped them.
        images[i] = null;
        if (i == palette) {
            image = null;
        }
    }

    /** Selects the palette that drawing and getPixels use. */
    void setPalette(int p) {
        // An index past the last palette falls back to palette 0.
        palette = p < palettes.length ? p : 0;
        image = images[palette];
    }

    /**
     * Builds the images of frames first..last (last -1 means up to the end) in palette pal.
     * The callers always pass the whole range; the fourth argument is always -1 and unused.
     */
    void buildFrames(int pal, int first, int last, int unused) {
        if (last < 0) {
            last = frameWidths.length - 1;
        }
        for (int f = first; f <= last; f++) {
            frameImage(pal, f);
        }
    }

    /** Builds the images of the current palette now, so that the first draw does not stall. */
    void prepare() {
        buildFrames(palette, 0, -1, -1);
    }

    /** Releases the work buffer; the next build allocates a new one. */
    void flush() {
        pixelBuffer = null;
    }

    /** A cached sprite keeps only its built images: module pixels and frame parts are dropped. */
    void setCached(boolean cached) {
        if (cached) {
            prepare();
            // prepare runs first so the current palette's images exist before their sources go;
            // other palettes can no longer be built.
            frameData = null;
            moduleData = null;
        }
    }

    /** Number of modules, for compactAt. */
    int getModuleCount() {
        return moduleWidths.length;
    }

    /** Drops the pixels of module i once the current palette's images hold them. */
    void compactAt(int i) {
        prepare();
        // Frames of other palettes built later lack this module, as framePixels skips dropped
        // modules.
        moduleData[i] = null;
    }

    int getValue(int i) {
        return values[i];
    }

    int getFrameWidth(int f) {
        return frameWidths[f] & 0xFFFF;
    }

    int getFrameHeight(int f) {
        return frameHeights[f] & 0xFFFF;
    }

    int getFrameCount(int anim) {
        return anims[anim].length;
    }

    /** ARGB pixels of frame f in the current palette, row-major over the frame's box. */
    int[] getPixels(int f) {
        // A fresh array, not pixelBuffer, so the caller may keep it.
        return framePixels(f, palette, new int[getFrameWidth(f) * getFrameHeight(f)]);
    }

    private int[] framePixels(int f, int pal, int[] out) {
        int w = getFrameWidth(f);
        for (int i = w * getFrameHeight(f) - 1; i >= 0; i--) {
            out[i] = 0;
        }
        int[] colors = palettes[pal];
        short[] parts = frameData[f];
        for (int k = 0; k < parts.length; k += 3) {
            byte[] pixels = moduleData[parts[k]];
            if (pixels == null) {
                continue;
            }
            int mw = moduleWidths[parts[k]];
            int mh = moduleHeights[parts[k]];
            // Parts are placed from the origin; subtracting the box's top-left makes them
            // box-relative. Box x -8 and dx -8 give left 0.
            int left = parts[k + 1] - frameX[f];
            int top = parts[k + 2] - frameY[f];
            for (int y = 0; y < mh; y++) {
                for (int x = 0; x < mw; x++) {
                    int c = pixels[y * mw + x] & 0xFF;
                    int px = left + x;
                    int py = top + y;
                    // Skips indices beyond the palette, alpha-0 colours and pixels outside the
                    // box; later parts paint over earlier ones.
                    if (c < colors.length && colors[c] >>> 24 != 0 && px >= 0 && px < w && py >= 0
                            && py < getFrameHeight(f)) {
                        out[py * w + px] = colors[c];
                    }
                }
            }
        }
        return out;
    }

    /** The image of frame f in palette pal, built on first use while the raw data is kept. */
    private Image frameImage(int pal, int f) {
        Image[] set = images[pal];
        if (set == null) {
            // The set is made even when no frame can be built, so image is non-null from here on.
            set = images[pal] = new Image[frameWidths.length];
            if (pal == palette) {
                image = set;
            }
        }
        int w = getFrameWidth(f);
        int h = getFrameHeight(f);
        // Zero-size frames, and frames whose sources were dropped, get no image; drawFrame then
        // draws nothing.
        if (set[f] == null && moduleData != null && frameData != null && w > 0 && h > 0) {
            if (pixelBuffer == null || pixelBuffer.length < w * h) {
                pixelBuffer = new int[w * h];
            }
            // createRGBImage copies the pixels, so pixelBuffer can be reused at once.
            set[f] = Image.createRGBImage(framePixels(f, pal, pixelBuffer), w, h, true);
        }
        return set[f];
    }

    /**
     * Draws frame f. With anchor 0 the frame's origin goes to (x, y); any other value is a
     * Graphics anchor applied to the frame's box. The last two arguments are always 0.
     */
    void drawFrame(Graphics g, int f, int x, int y, int anchor, int unusedA, int unusedB) {
        Image img = frameImage(palette, f);
        if (img == null) {
            return;
        }
        if (anchor == 0) {
            // The box offset moves the top-left: origin x 50 with box x -8 draws from x 42.
            x += frameX[f];
            y += frameY[f];
        } else {
            x = alignX(x, getFrameWidth(f), anchor);
            y = alignY(y, getFrameHeight(f), anchor);
        }
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws frame step of animation anim with its origin at (x, y) on GameCanvas.screenGraphics.
     * The callers pass scale 256 (1:1) on both axes and 0 for the last two arguments, so the frame
     * is drawn unscaled.
     */
    void drawFrame(int anim, int step, int scaleX, int scaleY, int x, int y, int unusedA, int unusedB) {
        drawFrame(GameCanvas.screenGraphics, anims[anim][step], x, y, 0, 0, 0);
    }

    /**
     * Texture-maps frame f onto the floor quad near-left (x1,y1), near-right (x2,y2), far-right
     * (x3,y3), far-left (x4,y4) on GameCanvas.screenGraphics. The texture's bottom row lies on the
     * near edge; scale is the part of the texture shown towards the far edge, in thousandths.
     * The flags argument is always 0.
     */
    void warp(int f, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int flags, int scale) {
        Graphics g = GameCanvas.screenGraphics;
        Image img = frameImage(palette, f);
        // + binds tighter than >>, so this is (y1 + y2) / 2.
        int nearY = y1 + y2 >> 1;
        int farY = y3 + y4 >> 1;
        // Equal near and far y would divide by zero below.
        if (img == null || nearY == farY) {
            return;
        }
        int tw = img.getWidth();
        int th = img.getHeight();
        int clipLeft = g.getClipX();
        int clipRight = clipLeft + g.getClipWidth();
        int top = farY < nearY ? farY : nearY;
        int bottom = farY < nearY ? nearY : farY;
        if (top < g.getClipY()) {
            top = g.getClipY();
        }
        if (bottom > g.getClipY() + g.getClipHeight()) {
            bottom = g.getClipY() + g.getClipHeight();
        }
        // The buffer holds the texture, then from index row one clip-wide output row, so writing
        // that row never overwrites texture pixels.
        int row = tw * th;
        if (pixelBuffer == null || pixelBuffer.length < row + clipRight - clipLeft) {
            pixelBuffer = new int[row + clipRight - clipLeft];
        }
        img.getRGB(pixelBuffer, 0, tw, 0, 0, tw, th);
        for (int y = top; y < bottom; y++) {
            // t runs from 0 on the near edge to 1024 on the far edge
            int t = (y - nearY << 10) / (farY - nearY);
            int left = x1 + ((x4 - x1) * t >> 10);
            int right = x2 + ((x3 - x2) * t >> 10);
            // Rows are taken from the bottom up: th 64, scale 500, t 512 give 64 * 500 / 1000 =
            // 32, 32 * 512 >> 10 = 16, ty 47. Scale 1000 at t 1024 gives -1, hence the clamp.
            int ty = th - 1 - (th * scale / 1000 * t >> 10);
            if (ty < 0) {
                ty = 0;
            }
            // Edges that meet or cross leave nothing to draw on this row.
            if (right <= left) {
                continue;
            }
            int from = left > clipLeft ? left : clipLeft;
            int to = right < clipRight ? right : clipRight;
            for (int x = from; x < to; x++) {
                // x stays within [left, right), so the source column stays 0 to tw - 1.
                pixelBuffer[row + x - from] = pixelBuffer[ty * tw + (x - left) * tw / (right - left)];
            }
            if (to > from) {
                // With alpha processing, texels of alpha 0 leave the screen unchanged.
                g.drawRGB(pixelBuffer, row, to - from, from, y, to - from, 1, true);
            }
        }
    }

    /**
     * Returns argb transformed by a TRANS_* number; w and h are the output's size, so for the
     * transforms with bit 4 set the input is h wide and w high.
     */
    static int[] transformPixels(int[] argb, int w, int h, int transform) {
        int[] out = new int[w * h];
        for (int oy = 0; oy < h; oy++) {
            for (int ox = 0; ox < w; ox++) {
                int x = ox;
                int y = oy;
                int i;
                // The 4 bit swaps the axes; the flips then take x from bit 1 and y from bit 2, the
                // reverse of the plain case.
                if ((transform & 4) != 0) {
                    if ((transform & 1) != 0) {
                        x = w - 1 - x;
                    }
                    if ((transform & 2) != 0) {
                        y = h - 1 - y;
                    }
                    // The input is h wide: output (ox, oy) reads input row x, column y. A 2x3
                    // output reads a 3x2 input.
                    i = x * h + y;
                } else {
                    // TRANS_MIRROR (2) flips columns, TRANS_MIRROR_ROT180 (1) flips rows,
                    // TRANS_ROT180 (3) both.
                    if ((transform & 2) != 0) {
                        x = w - 1 - x;
                    }
                    if ((transform & 1) != 0) {
                        y = h - 1 - y;
                    }
                    i = y * w + x;
                }
                out[oy * w + ox] = argb[i];
            }
        }
        return out;
    }

    private static int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (w >> 1);
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int alignY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (h >> 1);
        }
        // BASELINE is treated like BOTTOM.
        return (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? y - h : y;
    }

    // ---- font ----

    /** Sets the char code to glyph (frame) map; codes outside it or mapped to -1 draw nothing. */
    void setCharMap(short[] map) {
        charMap = map;
    }

    int getLineHeight() {
        return lineHeight;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    private int glyph(char c) {
        // -1 for codes past the map and glyphs past the frame count; a -1 entry passes through as
        // -1.
        if (charMap == null || c >= charMap.length || charMap[c] >= frameWidths.length) {
            return -1;
        }
        return charMap[c];
    }

    private int advance(char c) {
        int g = glyph(c);
        return g < 0 ? 0 : getFrameWidth(g);
    }

    private int textWidth(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advance(s.charAt(i));
        }
        return w;
    }

    /** Height in pixels of a block of n lines. */
    private int blockHeight(int n) {
        // Spacing goes only between lines: 3 lines of height 10 with spacing 2 give 3 * 12 - 2 =
        // 34.
        return n * (lineHeight + lineSpacing) - lineSpacing;
    }

    private void drawLine(Graphics g, String s, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            int glyph = glyph(s.charAt(i));
            if (glyph >= 0) {
                drawFrame(g, glyph, x, y, 0, 0, 0);
                x += getFrameWidth(glyph);
            }
        }
    }

    /** Draws s; the last argument is always true. */
    void drawString(Graphics g, String s, int x, int y, int anchor, boolean unused) {
        drawString(g, s, x, y, anchor, 0, s.length());
    }

    /**
     * Draws s[start, end), breaking lines at '\n'. The anchor places the whole block; each line is
     * aligned on x by itself.
     */
    void drawString(Graphics g, String s, int x, int y, int anchor, int start, int end) {
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        // The block's full height is aligned, so VCENTER centres all lines together.
        y = alignY(y, blockHeight(lines), anchor);
        int lineStart = start;
        // The pass at i == end flushes the last line; a trailing '\n' adds an empty one.
        for (int i = start; i <= end; i++) {
            if (i == end || s.charAt(i) == '\n') {
                drawLine(g, s, lineStart, i, alignX(x, textWidth(s, lineStart, i), anchor), y);
                y += lineHeight + lineSpacing;
                lineStart = i + 1;
            }
        }
    }

    /**
     * Breaks s into lines no wider than maxW, at spaces where possible and always at '\n'.
     * Returns {count, then per line: start, pixel width, end (exclusive)}. The flag is always false.
     */
    short[] wrapText(String s, int maxW, boolean unused) {
        int len = s.length();
        // At most len + 1 lines: every char on its own line plus the empty one after. Entries are
        // shorts, so s is limited to 32767 chars.
        short[] table = new short[1 + 3 * (len + 1)];
        int n = 0;
        int i = 0;
        // Using <= here means an empty string, or one ending in '\n', still gets a final empty
        // line.
        while (i <= len) {
            int w = 0;
            int space = -1;
            int spaceW = 0;
            int j = i;
            while (j < len && s.charAt(j) != '\n') {
                int a = advance(s.charAt(j));
                if (s.charAt(j) == ' ') {
                    space = j;
                    spaceW = w;
                }
                // j > i keeps at least one char per line, even one wider than maxW, so i always
                // advances.
                if (w + a > maxW && j > i) {
                    break;
                }
                w += a;
                j++;
            }
            int end = j;
            // Skips the '\n'; at the end of s it takes i past len, ending the loop.
            int next = j + 1;
            if (j < len && s.charAt(j) != '\n') {
                // the line is full: break at its last space, or inside the word if it has none
                next = j;
                // A space at the line's start would give an empty line, so the word is broken
                // instead.
                if (space > i) {
                    end = space;
                    // The breaking space belongs to neither line, and w leaves it out.
                    w = spaceW;
                    next = space + 1;
                }
            }
            table[1 + 3 * n] = (short) i;
            table[2 + 3 * n] = (short) w;
            table[3 + 3 * n] = (short) end;
            n++;
            i = next;
        }
        table[0] = (short) n;
        // Trimmed to n lines; the caller shares this array with lastLines, and a later wrapText
        // replaces lastLines without changing it.
        lastLines = new short[1 + 3 * n];
        System.arraycopy(table, 0, lastLines, 0, lastLines.length);
        return lastLines;
    }

    /** Returns s with '\n' inserted so that no line is wider than maxW. */
    String wrapText(String s, int maxW) {
        short[] lines = wrapText(s, maxW, false);
        StringBuffer out = new StringBuffer();
        for (int n = 0; n < lines[0]; n++) {
            if (n > 0) {
                out.append('\n');
            }
            // Breaking spaces are dropped, and each line end becomes one '\n'.
            out.append(s.substring(lines[1 + 3 * n], lines[3 + 3 * n]));
        }
        return out.toString();
    }

    /**
     * Draws lines [first, end) of a wrapText table (999 reaches the last line; a null table means
     * the last one wrapText made). The anchor places the whole block; each line is aligned on x by
     * itself. The last argument is always -1.
     */
    void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int first, int end, int anchor,
            int unused) {
        if (lines == null) {
            lines = lastLines;
        }
        // 999, or any larger end, is cut to the line count.
        if (end > lines[0]) {
            end = lines[0];
        }
        if (end <= first) {
            return;
        }
        y = alignY(y, blockHeight(end - first), anchor);
        for (int n = first; n < end; n++) {
            drawLine(g, s, lines[1 + 3 * n], lines[3 + 3 * n], alignX(x, lines[2 + 3 * n], anchor), y);
            y += lineHeight + lineSpacing;
        }
    }

    /**
     * Sets measuredWidth to the widest line of s (lines end at '\n') and measuredHeight to its
     * height. The second argument is always null.
     */
    void measureText(String s, Object unused) {
        int lines = 1;
        int widest = 0;
        int lineStart = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                int w = textWidth(s, lineStart, i);
                if (w > widest) {
                    widest = w;
                }
                // A trailing '\n' counts as a further, empty line.
                if (i < s.length()) {
                    lines++;
                }
                lineStart = i + 1;
            }
        }
        measuredWidth = widest;
        measuredHeight = blockHeight(lines);
    }
}

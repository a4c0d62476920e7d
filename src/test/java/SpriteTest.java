/*
 * Writes a small sprite entry byte by byte into a buffer and loads it into a Sprite with a
 * character map. The tests then scan drawn images for red to see where a frame lands, and check
 * text measuring and wrapping with the glyph widths set here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Sprite drawing and text layout on a tiny entry built here in the format Sprite documents. */
@RunWith(Emu.class)
public class SpriteTest {
    /**
     * Opaque red as ARGB; redBox matches pixels exactly against it.
     */
    static final int RED = 0xFFFF0000;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void u8(int v) {
        out.write(v);
    }

    /**
     * Little-endian, low byte first. Negative values keep their low 16 bits, so -2 writes 0xFE
     * then 0xFF.
     */
    private void u16(int v) {
        u8(v & 255);
        u8(v >> 8 & 255);
    }

    /**
     * Palette {transparent, red}; module 0 is 3x2 red; frame 0 is that module with its box at
     * (-2, -1) from the origin; frames 1..3 are empty glyphs 2, 3 and 1 wide; line height 5,
     * spacing 1.
     */
    private Sprite build() {
        u8(1);
        u8(2);
        u16(0);
        u16(0);
        // The ARGB colour goes out as two 16-bit halves, low half first.
        u16(RED & 0xFFFF);
        u16(RED >>> 16);
        u16(1);
        u16(3);
        u16(2);
        u16(4);
        int[] widths = {3, 2, 3, 1};
        for (int f = 0; f < 4; f++) {
            // Only frame 0 gets the (-2, -1) box offset and a height of 2; the glyph frames start
            // at 0 and are 5 high.
            u16(f == 0 ? -2 : 0);
            u16(f == 0 ? -1 : 0);
            u16(widths[f]);
            u16(f == 0 ? 2 : 5);
            u8(f == 0 ? 1 : 0);
            if (f == 0) {
                u16(0);
                u16(-2);
                u16(-1);
            }
        }
        u16(0);
        u8(0);
        u8(5);
        u8(1);
        for (int i = 0; i < 6; i++) {
            u8(1);
        }
        Sprite s = new Sprite();
        s.load(out.toByteArray(), 0);
        // Unmapped characters stay -1; 'a', 'b' and space map to frames 1, 2 and 3, so they are 2,
        // 3 and 1 wide.
        short[] map = new short[128];
        for (int i = 0; i < map.length; i++) {
            map[i] = -1;
        }
        map['a'] = 1;
        map['b'] = 2;
        map[' '] = 3;
        s.setCharMap(map);
        return s;
    }

    /** The red pixels of img as a box {minX, minY, maxX, maxY}, and their count in [4]. */
    private static int[] redBox(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        // Min starts past the image and max before it, so the first red pixel sets all four; with
        // no red the result stays {w, h, -1, -1, 0}.
        int[] box = {w, h, -1, -1, 0};
        for (int i = 0; i < px.length; i++) {
            if (px[i] == RED) {
                box[0] = Math.min(box[0], i % w);
                box[1] = Math.min(box[1], i / w);
                box[2] = Math.max(box[2], i % w);
                box[3] = Math.max(box[3], i / w);
                box[4]++;
            }
        }
        return box;
    }

    @Test
    public void frameLandsAtOriginPlusOffsetOrByAnchor() {
        Sprite s = build();
        Image img = Image.createImage(20, 20);
        // With anchor 0 the box offset applies: x runs from 10 - 2 = 8 to 10, y from 10 - 1 = 9 to
        // 10, six pixels of the 3x2 module.
        s.drawFrame(img.getGraphics(), 0, 10, 10, 0, 0, 0);
        assertEquals("origin + box offset", "[8, 9, 10, 10, 6]", Arrays.toString(redBox(img)));
        img = Image.createImage(20, 20);
        // With TOP | RIGHT the expected box shows no offset: the right edge sits at x, so columns
        // 7 to 9, and the top at y, so rows 10 and 11.
        s.drawFrame(img.getGraphics(), 0, 10, 10, Graphics.TOP | Graphics.RIGHT, 0, 0);
        assertEquals("box right edge at x", "[7, 10, 9, 11, 6]", Arrays.toString(redBox(img)));
    }

    @Test
    public void measureTextTakesWidestLineAndLineCount() {
        // Line one "ab" is 2 + 3 = 5 wide and line two "bb b" is 3 + 3 + 1 + 3 = 10, so the widest
        // is 10; the height is 5 + 1 + 5.
        build().measureText("ab\nbb b", null);
        assertEquals(3 + 3 + 1 + 3, Sprite.measuredWidth);
        assertEquals("two lines of 5 with 1 between", 11, Sprite.measuredHeight);
    }

    @Test
    public void wrapTextBreaksAtSpacesWithinWidth() {
        String text = "ab ab ab";
        // Two words need 2 + 3 + 1 + 2 + 3 = 11, more than 10, so each "ab" of width 5 takes its
        // own line. The result holds the line count, then start, width and end index for each
        // line.
        short[] t = build().wrapText(text, 10, false);
        assertEquals("lines", 3, t[0]);
        for (int n = 0; n < t[0]; n++) {
            int start = t[1 + 3 * n];
            int end = t[3 + 3 * n];
            assertEquals("line " + n, "ab", text.substring(start, end));
            assertEquals("width of line " + n, 5, t[2 + 3 * n]);
            assertTrue(t[2 + 3 * n] <= 10);
            if (n < t[0] - 1) {
                assertEquals("break at a space", ' ', text.charAt(end));
            }
        }
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the outside promotion-menu module that the game hosts: its screens in states 23
 * and 24, its say over main-menu items 67, 209, 210 and 211, and the marker icon beside flagged
 * rows. That module is not rebuilt. This plain version reports its items so they show, draws a
 * screen of its own, and hands back on select or back.
 */
final class Menu {
    /** Menu action codes sent by the game. */
    private static final int SELECT = 25;
    private static final int BACK = 26;

    /**
     * Draws the marker icon beside a flagged row. Returns whether the icon wants another frame;
     * this one does not animate.
     */
    static boolean drawArrow(Graphics g, Image icon, int x, int y, int anchor) {
        if (icon != null) {
            g.drawImage(icon, x, y, anchor);
        }
        return false;
    }

    /** 0 keeps main-menu item 67 under its own text (-1 would hide it). */
    static int selection() {
        return 0;
    }

    /** True keeps main-menu item 209. */
    static boolean hasItems() {
        return true;
    }

    /** Opens the menu; this screen has nothing to load. */
    static void open() {
    }

    /** Opens the menu with the text to show while loading, which this screen does not need. */
    static void open(String loadingText, int unused) {
    }

    /** Takes one action code per tick; true when the menu has finished. */
    static boolean handleKey(int action) {
        return action == SELECT || action == BACK;
    }

    static void paint(Graphics g) {
        int w = Overlay.width;
        int h = Overlay.height;
        g.setClip(0, 0, w, h);
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.drawString("Extras", w >> 1, h / 3, Graphics.HCENTER | Graphics.TOP);
        g.drawString("Nothing to show", w >> 1, h >> 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString("OK: back", w >> 1, h - 4, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /** The game sends true when the canvas is hidden and false when it shows again. */
    static void setActive(boolean interrupted) {
        // This screen holds nothing that needs pausing.
    }
}

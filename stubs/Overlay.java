import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the set-up call of the outside promotion-menu module (see Menu). The module is not
 * rebuilt; this keeps only the screen size, which Menu paints into.
 */
final class Overlay {
    static int width;
    static int height;

    static void init(MIDlet midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }
}

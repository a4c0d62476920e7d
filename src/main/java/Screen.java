/**
 * Screen size and the fixed screen positions outside the menus. The game is laid out for a
 * 176x220 display.
 */
interface Screen {
    int WIDTH = 176;
    int HEIGHT = 220;
    /**
     * 176 / 2 = 88, the x that most centred items use.
     */
    int HALF_WIDTH = WIDTH / 2;

    /** Origin of the splash logo (frame 1 of font slot 25). */
    int LOGO_X = HALF_WIDTH;
    int LOGO_Y = 60;
    /** Origin of the title sprite on the splash, between the logo and the text at y 180. */
    int TITLE_X = HALF_WIDTH;
    int TITLE_Y = 120;

    /** The credits text scrolls inside a box at (10, 40); the width matches its wrap width. */
    int CREDITS_CLIP_WIDTH = WIDTH - 20;
    /**
     * With the box at y 40, the text shows from y 40 to 200.
     */
    int CREDITS_CLIP_HEIGHT = 160;

    /** Centre of the radial speed lines: the middle of the screen. */
    int SPEED_LINE_CENTER_X = HALF_WIDTH;
    int SPEED_LINE_CENTER_Y = HEIGHT / 2;

    /** Width of the in-game message ticker window, centred on the screen. */
    int TICKER_WIDTH = 144;
    /**
     * A long message starts at the window's right edge, so it has scrolled through once after
     * (width + TICKER_WIDTH) / 4 ticks of 4 pixels, the time showTicker allows.
     */
    int TICKER_START = (WIDTH + TICKER_WIDTH) / 2;

    /** Soft-key labels sit 3 pixels in from the bottom corners. */
    int SOFTKEY_Y = HEIGHT - 3;
    /**
     * The labels anchor at (3, 217) on the left and (173, 217) on the right.
     */
    int SOFTKEY_RIGHT = WIDTH - 3;
}

/**
 * Positions on the loading screen, below the tip text.
 */
interface Anchors {
    /** Origin of the loading sprite (frame 0 of font slot 24). */
    int spriteX = Screen.HALF_WIDTH;
    /**
     * The status line starts 20 pixels below the sprite origin (192 - 172).
     */
    int spriteY = 172;
    /** Top of the status line: the percentage, the key prompt or "Loading...". */
    int statusTextY = 192;
}

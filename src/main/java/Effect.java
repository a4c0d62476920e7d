/**
 * An animation of a sprite at a fixed place: the quick-time marker is created as one when a
 * quick-time event starts. Nothing advances or draws it; the HUD draws the marker straight from
 * the same sprite, so this keeps only what the constructor and setAnimation are given.
 */
final class Effect {
    final Sprite sprite;
    final int x;
    final int y;
    int anim;
    /** Times left to play the animation; -1 loops it for ever. */
    int loops;

    Effect(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.x = x;
        this.y = y;
    }

    /**
     * anim and loops stay 0 until this is called. Nothing here counts loops down, and -1 is stored
     * as given.
     */
    void setAnimation(int anim, int loops) {
        this.anim = anim;
        this.loops = loops;
    }
}

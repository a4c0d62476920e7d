import javax.microedition.lcdui.Graphics;

/**
 * An object of a level: the player, road pieces, scenery, pickups, hazards, enemies and short
 * effects. loadLevel builds them from the level tables below, updateFrame updates them,
 * renderFrame draws them and the checkpoint code writes and reads them.
 *
 * Positions are 8.8 fixed point (256 = one unit): x sideways, y depth (the camera looks towards
 * +y) and z height. An object covers x in posX +- halfWidth, y from posY - 2 * halfLength to posY,
 * and z from posZ up to posZ + size[2] units; bounds holds that box.
 *
 * The callers do not tell how a record turns into sizes and behaviour, so this class uses the
 * plainest reading that lets a level be played:
 * - a record's objectParamA and objectParamB are the half width and half length in units (0 gives 8), its
 *   variant is the shape set drawn by draw() (-1 for none) and its link is the route it follows;
 * - road pieces (type 0) take offsets from params[0..2]; type-4 spawns keep the spawned kind in
 *   params[0] and a value (damage or hit points) in params[1];
 * - the player (kinds 20, 24, 25) runs towards +y under the keys, must stay above a road piece,
 *   and loses a quarter of its health for each fall; at no health the level is lost;
 * - touching a coin (118) counts it, a star (119) heals, a goal flag (117) completes the level,
 *   spikes (161), cones (124) and enemies (106, 107, 110, 122, 123, 125, 126, 129) hurt, and a
 *   crate (111) stops the player for a quick-time event;
 * - cones and enemies are targets: the fire key spends one ammo to hit the nearest one ahead;
 * - trigger records (type 2) are checkpoints, zone records (type 5) are pits;
 * - each coin is one point towards the next upgrade point (GameCanvas.upgradeCoins up to
 *   nextThreshold(), then one more upgradePoints; the rest carries over) and, on a bonus level
 *   (6..8), one point of the run score bonusRunScores[level - 6];
 * - a bonus level has no next level: its goal flag ends the run on the score screen (runEnded), as
 *   running out of health does;
 * - a trigger record with three params is a cutscene cue instead of a checkpoint: when the
 *   player passes depth params[0] it holds still, the camera flies (in params[2] / 2 frames) to
 *   where it would follow a player standing at the record, and string params[1] runs as the
 *   caption for at least params[2] frames; the cutscene ends with the caption (bonusValue stays
 *   -1, so nothing holds it longer), the right soft key skips it, and the camera then cuts back
 *   to the player;
 * - debug options: invincible (GameCanvas.debugInvincible) keeps the player's health; debugAutoFire is
 *   the option the debug overlay labels "autoFire": the player fires at any target in range
 *   without the key.
 */
final class GameObject {

    /** Player states: running, dead, falling. Kind 127 in state 8 is broken and is not saved. */
    private static final int STATE_RUN = 0;
    private static final int STATE_DEAD = 79;
    private static final int STATE_FALL = 80;
    private static final int STATE_BROKEN = 8;
    /** A crate in this state holds the player while its quick-time event runs. */
    private static final int STATE_QTE = 1;
    /** Crate QTE (mash type 5): pixels gained per press, frames to drain from mid-bar to empty. */
    private static final int QTE_PRESS = 8;
    private static final int QTE_DRAIN = 40;
    /** HUD key pair of the QTE: 5 is the fire key and '5'. */
    private static final int QTE_FIRE_KEYS = 5;
    /** Screen y of the QTE marker; the bar sits 10 pixels below it. */
    private static final int QTE_Y = Screen.HEIGHT / 3;
    /** A kind-7 object in this state follows its route even when out of update range. */
    private static final int STATE_ON_ROUTE = 29;
    /** Bit of sceneFlags that stops camera shake once the level is cleared. */
    private static final int NO_SHAKE = 0x400000;
    /** Instance flag: the object can take damage (applyDamage, the fire key). */
    private static final int SHOOTABLE = 32;
    /**
     * 8 units in 8.8. Used when a record's half size is 0 or below, which gives a 16-unit span.
     */
    private static final int DEFAULT_HALF = 8 << 8;
    /**
     * A falling player leaves play once posZ drops below -60 units (-15360).
     */
    private static final int FALL_DEPTH = 60 << 8;
    /**
     * Targets count only within 400 units (102400) ahead of the player; see aim().
     */
    private static final int TARGET_RANGE = 400 << 8;
    private static final int PLACEHOLDER_COLOR = 0xFFFFFF;
    private static final int SHADOW_COLOR = 0x202020;

    // ---- Level tables, filled by loadLevel (one entry per record). ----
    static short[] objectTypes;
    static byte[] objectVariants;
    static short[] objectLinks;
    static int[] objectX;
    static int[] objectY;
    static int[] objectZ;
    static short[] objectFlags;
    static short[] objectParamA;
    static short[] objectParamB;
    static short[][] objectParams;
    static short[][] objectRefs;
    static short[][] groupIds;
    static short[][][] groupLists;
    static short[][] routeKeys;
    static short[][] routeValues;
    static short[][] stepX;
    static short[][] stepY;
    static short[][] stepZ;
    static short[][] stepTimes;
    static short[][][] stepArgs;
    static short[][] stepStates;
    static short[] firstStepCounts;

    // ---- Per-level lists: first sized here, then allocated again by clearAllState. ----
    /** Checkpoint trigger records (triggerCount of them) and pit zone records (zoneCount of them). */
    static short[] triggerRecords = new short[300];
    static int triggerCount;
    static short[] zoneRecords = new short[400];
    static int zoneCount;
    /** Level objects by handle (handleCount handles given out); release() clears a slot. */
    static GameObject[] objectsByHandle;
    static int handleCount;
    static short[] soundOnG;
    static int priorityG;
    static int[][] framesA2;
    static short[] groundColors2;
    static short[] gradientColors2;
    static int[] gridCells2;
    static int centerYG;
    static int targetYG;
    static int scaleBG;
    static Object bufA;
    static Object bufB;
    static Object bufC;
    static Object bufD;
    static Object cellsB;
    static Object busyG;

    // ---- Player and camera. ----
    /** The player of the level. */
    static GameObject player;
    /** The nearest and second nearest target ahead of the player, or null. */
    static GameObject nearestTarget;
    static GameObject secondTarget;
    /** Camera lead: subtracted from the camera x and added to its z while following the player. */
    static int cameraLeadX;
    static int cameraLeadZ;
    /** Run-cycle phase of the player, advanced by its speed; it picks the avatar's frame. */
    static int runPhase;
    /** Sideways camera lead, eased towards the player's steering. */
    static int cameraShift;
    /** While set, the camera keeps its height (the player is falling into a pit). */
    static boolean cameraLocked;
    /** Chooses the higher camera base in resetRenderState. */
    static boolean useAltCamera;
    /** 0 lets the keys drive the player; any other mode runs it on without input. */
    static int controlMode;
    static int viewX;
    /** Draw scale of the avatar, 256 = 1.0, and its lean. */
    static int scaleX = 256;
    static int scaleY = 256;
    static int rot;
    /** Record of the locked target and how many frames it has been locked (-1, 0 when none). */
    static int lockedTarget = -1;
    static int lockTimer;
    static int lockIdx = -1;
    /** Slot of nearestTarget in GameCanvas.actors, or -1. */
    static int pickIndex = -1;
    /** Scene bits; NO_SHAKE cancels camera shake. */
    static int sceneFlags;
    static int menuX;
    static int menuY;
    static int menuZ;

    /** Sprite banks, the same array as GameCanvas.sprites. */
    static Sprite[] sprites;

    // ---- Checkpoint data and flags kept by GameCanvas. ----
    /** Set once the goal is reached, saved with the checkpoint. */
    static boolean goalReached;
    /** Checkpoints passed, and the record of the last one passed (saved with the checkpoint). */
    static int progress;
    static int lastCheckpointRecord;
    static int storedState;
    static int stateByte = -1;
    static int cameraSeed;
    static boolean hudHidden;
    /** While set, the player does not move. */
    static boolean paused;
    /** Set when the level has been cleared. */
    static boolean clearFlag;
    /** Set once the player has moved off the start. */
    static boolean ready;
    /** Debug option "autoFire" (see the class comment). */
    static boolean debugAutoFire;
    /** Lets the right soft key skip the running cutscene; every cutscene here can be skipped. */
    static boolean skippable;
    static int heatValue;
    /** GameCanvas ends a cutscene once its caption has run out while this is negative. */
    static int bonusValue = -1;
    /** Set while a cutscene started by a cue runs; cleared when GameCanvas ends it. */
    private static boolean cutscene;
    /** Coins collected, shown by the HUD. */
    static int coinCount;
    static int countX;
    static int offY;
    /** Speed scale of the player in 8.8 units per frame (the top speed of kind 20 is speedScale / 8). */
    static int speedScale = 15360;
    /** Extra top speed from a star, decaying by one each frame. */
    static int starSpeedBonus;
    /** Frames since the level was set up. */
    static int frameCounter;

    // ---- Instance state. ----
    int posX;
    int posY;
    int posZ;
    int halfWidth;
    int halfLength;
    /** minX, minY, minZ, maxX, maxY, maxZ of the object's box. */
    int[] bounds = new int[6];
    /** Width, length and height in whole units. */
    int[] size = new int[3];
    /** Road pieces: far-end x shift, lane split and z rise, in whole units. */
    int[] offsets = new int[3];
    /** Depth of the player before and after its last step; checkpoints fire between them. */
    int oldPos;
    int newPos;
    int type;
    int subType;
    int state;
    boolean active;
    int flags;
    /** Shape set drawn by draw(), or -1. */
    int shapeSet;
    short[] params;
    int spriteBank;
    int spriteB;
    /** Record this object came from, or -1. */
    int recordIndex;
    /** Slot in objectsByHandle, or -1. */
    int handle;
    int health;
    int maxHealth;
    /** Shots left for the player; hits left for a shootable object. */
    int ammo;
    int id;
    int depthLevel;
    /** Above 0 while the avatar is drawn over the player. */
    int avatarVisible;
    /** Forward speed (8.8 units per frame), vertical speed and sideways speed. */
    int forwardSpeed;
    int verticalSpeed;
    int sideSpeed;
    int anim;
    int frame;
    /** Frames left for an effect, or frames of invulnerability for the player. */
    int timer;
    /** The player's coin count as restored from the checkpoint. */
    private int savedCount;
    private int routeStep;
    private int routeTime;
    private int direction = 1;

    /**
     * Builds an object of the given kind. A record index >= 0 copies that record; a sprite >= 0
     * overrides the kind's sprite bank. The last argument is the starting state.
     */
    GameObject(int sprite, int type, int record, int startState) {
        this.type = type;
        state = startState;
        active = true;
        recordIndex = record;
        shapeSet = -1;
        spriteB = -1;
        halfWidth = DEFAULT_HALF;
        halfLength = DEFAULT_HALF;
        // An empty array, so param() and value() also work for objects built without a record.
        params = new short[0];
        handle = -1;
        if (record >= 0) {
            posX = objectX[record];
            posY = objectY[record];
            posZ = objectZ[record];
            flags = objectFlags[record];
            params = objectParams[record];
            subType = objectVariants[record];
            // Only these kinds take the record variant as a shape set; every other kind keeps -1.
            if (type == 0 || type == 1 || type == 8 || type == 11 || type == 12 || type == 14) {
                shapeSet = objectVariants[record];
            }
            // Record half sizes are whole units, so 4 becomes 1024. Zero or below keeps
            // DEFAULT_HALF.
            if (objectParamA[record] > 0) {
                halfWidth = objectParamA[record] << 8;
            }
            if (objectParamB[record] > 0) {
                halfLength = objectParamB[record] << 8;
            }
            // With no table, or a full one, the handle stays -1, which release() ignores.
            if (objectsByHandle != null && handleCount < objectsByHandle.length) {
                handle = handleCount++;
                objectsByHandle[handle] = this;
            }
            // A routed kind-7 object starts on its route, so it keeps moving out of update range.
            if (type == 7 && routeOf() >= 0) {
                state = STATE_ON_ROUTE;
            }
        }
        // halfWidth >> 7 is the full width in units: 2048 (8 units) gives 16.
        size[0] = halfWidth >> 7;
        size[1] = halfLength >> 7;
        // Road pieces get no height, so their box is flat at posZ. Every other kind is as tall as
        // it is wide.
        size[2] = type == 0 ? 0 : halfWidth >> 7;
        if (type == 0) {
            for (int i = 0; i < 3 && i < params.length; i++) {
                offsets[i] = params[i];
            }
        }
        spriteBank = sprite >= 0 ? sprite : spriteOf(type, record);
        switch (type) {
            case 20:
            case 24:
            case 25:
                // The last player kind constructed becomes the level's player.
                player = this;
                maxHealth = health = 100;
                ammo = 30;
                avatarVisible = 1;
                // Equal depths mean no trigger crossing on the spawn frame. The start is the
                // checkpoint until one is passed.
                oldPos = newPos = posY;
                setCheckpoint(posX, posY, posZ);
                break;
            case 124:
            case 111:
                flags |= SHOOTABLE;
                // Hits to break come from params[1] when above 0. Otherwise cones and crates take
                // 1 and enemies 2.
                ammo = value(1);
                break;
            case 106:
            case 107:
            case 110:
            case 122:
            case 123:
            case 125:
            case 126:
            case 129:
                flags |= SHOOTABLE;
                ammo = value(2);
                break;
        }
        // The box is built only once the position and sizes above are final.
        finishBounds();
    }

    // ---- Level bookkeeping. ----

    static void addTrigger(short record) {
        triggerRecords[triggerCount++] = record;
    }

    static void addZone(short record) {
        zoneRecords[zoneCount++] = record;
    }

    /**
     * The checkpoint brings back every saveable object, so a record of a saveable kind must not
     * spawn a second copy while a level is restored.
     */
    static boolean isRestoredKind(int kind) {
        return isSaveable(kind);
    }

    /** Kinds whose position or state changes in play; only these go into the checkpoint. */
    static boolean isSaveable(int kind) {
        switch (kind) {
            case 20:
            case 24:
            case 25:
            case 106:
            case 107:
            case 110:
            case 111:
            case 117:
            case 118:
            case 119:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 129:
            case 161:
                return true;
        }
        return false;
    }

    /** Forgets the object behind a handle once it has left the level. */
    static void release(int handle) {
        // Handles of -1 or past the table are ignored.
        if (handle >= 0 && objectsByHandle != null && handle < objectsByHandle.length) {
            objectsByHandle[handle] = null;
        }
    }

    /** Clears the per-level play state; resetRenderState calls it when a level starts. */
    static void reset() {
        nearestTarget = null;
        secondTarget = null;
        cameraLeadX = 0;
        cameraLeadZ = 0;
        cameraShift = 0;
        cameraLocked = false;
        sceneFlags = 0;
        frameCounter = 0;
        cutscene = false;
        if (player != null) {
            // savedCount holds what read() last restored, 0 if nothing was.
            coinCount = player.savedCount;
            player.avatarVisible = 1;
            player.timer = 0;
        }
    }

    /** Sets the player's control mode. */
    static void setControlMode(int mode) {
        controlMode = mode;
        viewX = 0;
    }

    // ---- Checkpoint records. ----

    /**
     * Writes type, record, then the position and play state; returns the bytes written. The
     * player also carries the coin count, which the HUD shows.
     */
    int write(byte[] buf, int off) {
        // Layout, 24 bytes little endian: type and record (2 each), x, y, z (4 each), then state,
        // ammo, health and coins (2 each). read() relies on these offsets.
        GameCanvas.writeShort(buf, off, type);
        GameCanvas.writeShort(buf, off + 2, recordIndex);
        GameCanvas.writeInt(buf, off + 4, posX);
        GameCanvas.writeInt(buf, off + 8, posY);
        GameCanvas.writeInt(buf, off + 12, posZ);
        // Stored as shorts, so state, ammo and health outside -32768..32767 do not survive a save.
        GameCanvas.writeShort(buf, off + 16, state);
        GameCanvas.writeShort(buf, off + 18, ammo);
        GameCanvas.writeShort(buf, off + 20, health);
        // Only the player's record carries the coin count; every other object writes 0.
        GameCanvas.writeShort(buf, off + 22, this == player ? coinCount : 0);
        return 24;
    }

    /** Reads what write() put after type and record; returns the bytes read. */
    int read(byte[] buf, int off) {
        // off points past type and record, which the caller reads itself. Each offset is therefore
        // write()'s minus 4, and 20 bytes are consumed.
        posX = GameCanvas.readInt(buf, off);
        posY = GameCanvas.readInt(buf, off + 4);
        posZ = GameCanvas.readInt(buf, off + 8);
        state = ByteUtil.readShort(buf, off + 12);
        ammo = ByteUtil.readShort(buf, off + 14);
        health = ByteUtil.readShort(buf, off + 16);
        if (this == player) {
            // savedCount keeps the restored count until reset() hands it to the HUD.
            coinCount = savedCount = ByteUtil.readShort(buf, off + 18);
            // Equal depths stop the restored position from firing the checkpoint it was saved at.
            oldPos = newPos = posY;
            setCheckpoint(posX, posY, posZ);
        }
        finishBounds();
        return 20;
    }

    // ---- Per-frame statics. ----

    /** Checkpoints, cutscene cues and pit zones against the player, and the frame counter. */
    static void updateTriggers() {
        frameCounter++;
        // The player moves again and the camera cuts back only once GameCanvas has cleared
        // cutsceneActive.
        if (cutscene && !GameCanvas.cutsceneActive) {
            cutscene = false;
            paused = false;
            GameCanvas.resetCamera();
        }
        GameObject p = player;
        // Only a running player passes checkpoints, cues or pits.
        if (p == null || p.state != STATE_RUN) {
            return;
        }
        for (int i = 0; i < triggerCount; i++) {
            int r = triggerRecords[i];
            short[] cue = objectParams[r];
            // A cue fires at depth params[0] whole units, a checkpoint at the record's own depth.
            int at = cue.length > 2 ? cue[0] << 8 : objectY[r];
            // Fires only on the step that crosses it (oldPos < at <= newPos). It fires once per
            // pass and never while the player stands still.
            if (p.oldPos >= at || p.newPos < at) {
                continue;
            }
            if (cue.length > 2) {
                cutscene = true;
                skippable = true;
                paused = true;
                p.forwardSpeed = 0;
                GameCanvas.cutsceneActive = true;
                GameCanvas.showTicker(cue[1], cue[2]);
                // The camera flight takes half the caption time: params[2] = 60 gives 30 frames.
                GameCanvas.setFixedTarget(r, cue[2] >> 1, 0, 0, 0);
            } else {
                // Set before saveCheckpoint, so the save carries this checkpoint.
                progress++;
                lastCheckpointRecord = r;
                setCheckpoint(objectX[r], objectY[r], objectZ[r]);
                GameCanvas.saveCheckpoint();
            }
        }
        for (int i = 0; i < zoneCount; i++) {
            int r = zoneRecords[i];
            // Same half-size rule as the constructor: 0 or below gives 8 units.
            int hw = objectParamA[r] > 0 ? objectParamA[r] << 8 : DEFAULT_HALF;
            int hl = objectParamB[r] > 0 ? objectParamB[r] << 8 : DEFAULT_HALF;
            // Tests the player's position, not its box. startFall ignores a player that is not
            // running, so overlapping pits are harmless.
            if (p.posX >= objectX[r] - hw && p.posX <= objectX[r] + hw
                    && p.posY >= objectY[r] - 2 * hl && p.posY <= objectY[r]) {
                p.startFall();
            }
        }
    }

    /** Eases the camera lead towards the player's steering and drops a stale lock. */
    static void updateCameraLead() {
        if (player == null) {
            return;
        }
        // Closes a quarter of the gap each frame. Steering at 768 aims at 6144, and the first
        // frame moves 1536.
        cameraShift += (player.sideSpeed * 8 - cameraShift) >> 2;
        cameraLeadX = viewX - cameraShift;
        // While falling, the negated height cancels the player's drop, so the camera stays up.
        cameraLeadZ = cameraLocked ? -player.posZ : 0;
        if (starSpeedBonus > 0) {
            // Decays once a frame here, so a star's bonus of 960 (15360 >> 4) lasts 960 frames.
            starSpeedBonus--;
        }
        if (nearestTarget == null) {
            lockedTarget = -1;
            lockTimer = 0;
            pickIndex = -1;
        } else {
            // Counts frames while the same record stays nearest; a new record restarts the count
            // at 0.
            if (nearestTarget.recordIndex == lockedTarget) {
                lockTimer++;
            } else {
                lockedTarget = nearestTarget.recordIndex;
                lockTimer = 0;
            }
            pickIndex = -1;
            // pickIndex stays -1 when the target has no actor slot.
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                if (GameCanvas.actors[i] == nearestTarget) {
                    pickIndex = i;
                }
            }
        }
    }

    /** True when the player's box overlaps the object's box. */
    static boolean isTouching(GameObject o) {
        GameObject p = player;
        if (p == null || p == o) {
            return false;
        }
        int[] a = p.bounds;
        int[] b = o.bounds;
        // Inclusive on every face, so boxes that only meet count as touching.
        return a[0] <= b[3] && a[3] >= b[0] && a[1] <= b[4] && a[4] >= b[1] && a[2] <= b[5] && a[5] >= b[2];
    }

    /** True when the ground point (x, y) lies inside the x and y span of a box. */
    static boolean canStandAt(int x, int y, int[] box) {
        // Height is ignored here; onRoad checks it separately.
        return x >= box[0] && x <= box[3] && y >= box[1] && y <= box[4];
    }

    /** Type 70: the level backdrop; without art it is a plain frame over the sky. */
    static void drawBackdrop(Graphics g) {
        g.setColor(PLACEHOLDER_COLOR);
        g.drawRect(g.getClipX(), g.getClipY(), g.getClipWidth() - 1, g.getClipHeight() / 2);
    }

    // ---- The player (kinds 20, 24, 25) and the avatar (sprite 17). ----

    void stepType20() {
        // Top speed speedScale / 8, which is 1920 at the default scale. Kind 24 gets twice that.
        run(speedScale >> 3);
    }

    void stepType24() {
        run(speedScale >> 2);
    }

    void stepType25() {
        run(speedScale >> 3);
    }

    /** True while the player stands still. */
    boolean isHalted() {
        return forwardSpeed == 0;
    }

    /** Road pieces may push the player only while it runs on the ground. */
    boolean canMove(GameObject road) {
        return road.type == 0 && state == STATE_RUN;
    }

    /** Refreshes the player's box after its position changed. */
    void updateBounds() {
        finishBounds();
    }

    void setFrame(int f) {
        frame = f;
    }

    /** Avatar: starts an animation of sprite 17 from its first frame. */
    void setAnim(int a) {
        anim = a;
        frame = 0;
    }

    /** Avatar: stands on the player and runs its animation at the player's speed. */
    void updateAvatar() {
        GameObject p = player;
        if (p == null) {
            return;
        }
        posX = p.posX;
        posY = p.posY;
        posZ = p.posZ;
        // Avatar animations: 0 standing, 1 running, 2 for any other player state.
        int wanted = p.state == STATE_RUN ? (p.forwardSpeed > 0 ? 1 : 0) : 2;
        // Changes only on a new animation, so it does not restart every frame.
        if (wanted != anim) {
            setAnim(wanted);
        }
        rot = p.sideSpeed;
        Sprite s = sprite(spriteBank);
        int n = s == null ? 1 : s.getFrameCount(anim);
        // One frame per 16 whole units run. Without a sprite the count is taken as 1.
        frame = n > 0 ? (runPhase >> 4) % n : 0;
    }

    /** Avatar: draws sprite 17 where the player stands, or a plain box without art. */
    void drawAvatar(Graphics g) {
        GameObject p = player;
        if (p == null || !project(p.posX, p.posY - p.halfLength, p.posZ)) {
            return;
        }
        Sprite s = sprite(spriteBank);
        if (s != null) {
            s.drawFrame(anim, frame, scaleX, scaleY, projX, projY, 0, 0);
        } else {
            drawBox(g, p.halfWidth, p.size[2]);
        }
    }

    /** Moves the player one frame under the keys, up to the given top speed. */
    private void run(int topSpeed) {
        // oldPos and newPos bracket this frame's step, and updateTriggers tests crossings between
        // them.
        oldPos = posY;
        if (timer > 0) {
            timer--;
        }
        if (state == STATE_FALL) {
            // Gravity is 48 a frame. From posZ 0 the player passes -60 units after 25 frames (24 *
            // 25 * 26 = 15600).
            verticalSpeed -= 48;
            posZ += verticalSpeed;
            posY += forwardSpeed;
            if (posZ < -FALL_DEPTH) {
                avatarVisible = 0;
                // Hurts only while no fade runs. Setting fadeAmount to 1 below stops the following
                // frames from hurting again.
                if (GameCanvas.fadeAmount == 0) {
                    // A quarter of 100 is 25, so four falls without healing end the run.
                    hurt(maxHealth / 4);
                    if (state != STATE_DEAD) {
                        // updateFrame puts the player back at the checkpoint once the fade is in.
                        GameCanvas.fadeFromTop = true;
                        GameCanvas.fadeMax = 10;
                        GameCanvas.fadeAmount = 1;
                    }
                }
            }
        } else if (state == STATE_RUN && !paused) {
            avatarVisible = 1;
            // Cruise is a quarter of top speed: 480 for kind 20 at the default scale.
            int cruise = topSpeed >> 2;
            boolean keys = controlMode == 0;
            // Accelerate by 64 a frame or brake by 128. With neither key the speed creeps up to
            // cruise by 32, but is never lowered towards it.
            if (keys && (GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(8))) {
                forwardSpeed += 64;
            } else if (keys && (GameCanvas.isKeyHeld(2) || GameCanvas.isKeyHeld(14))) {
                forwardSpeed -= 128;
            } else if (forwardSpeed < cruise) {
                forwardSpeed += 32;
            }
            // The cap includes the star bonus, so the speed is clamped down as the bonus decays.
            if (forwardSpeed > topSpeed + starSpeedBonus) {
                forwardSpeed = topSpeed + starSpeedBonus;
            }
            if (forwardSpeed < 0) {
                forwardSpeed = 0;
            }
            sideSpeed = 0;
            if (keys && (GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(10))) {
                // Three units a frame sideways, only while a key is held.
                sideSpeed = -(3 << 8);
            } else if (keys && (GameCanvas.isKeyHeld(4) || GameCanvas.isKeyHeld(12))) {
                sideSpeed = 3 << 8;
            }
            posX += sideSpeed;
            posY += forwardSpeed;
            if (forwardSpeed > 0) {
                ready = true;
            }
            // At most one shot per frame, and only under key control, even with autoFire.
            boolean fire = debugAutoFire || GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11);
            if (keys && fire && ammo > 0 && nearestTarget != null) {
                ammo--;
                nearestTarget.applyDamage(1, this);
            }
            // The respawn frame (fadeAmount 1) runs a step from the old spot; it must not fall.
            if (GameCanvas.fadeAmount == 0 && !onRoad()) {
                startFall();
            }
        }
        // Only whole units of speed advance the phase.
        runPhase += forwardSpeed >> 8;
        newPos = posY;
        finishBounds();
    }

    /** True when a visible road piece lies under the player's feet. */
    private boolean onRoad() {
        for (int i = 0; i < GameCanvas.roadPieceCount; i++) {
            GameObject r = GameCanvas.roadPieces[i];
            // Pieces with flag 4 are not stood on. The player may be up to one unit below a
            // piece's posZ.
            if (r != null && r.active && (r.flags & 4) == 0 && posZ >= r.posZ - 256
                    && canStandAt(posX, posY, r.bounds)) {
                return true;
            }
        }
        return false;
    }

    private void startFall() {
        if (state != STATE_RUN) {
            return;
        }
        // Nothing in this class clears cameraLocked except reset().
        state = STATE_FALL;
        verticalSpeed = 0;
        sideSpeed = 0;
        cameraLocked = true;
    }

    /** Takes health from the player, unless invincible; at none the level is lost. */
    private void hurt(int amount) {
        // timer doubles as invulnerability: 15 frames after each hit, counted down in run().
        if (timer > 0 || state == STATE_DEAD || GameCanvas.debugInvincible) {
            return;
        }
        health -= amount;
        timer = 15;
        GameCanvas.damageFlash = 6;
        if ((sceneFlags & NO_SHAKE) == 0) {
            GameCanvas.startShake(8, 3);
        }
        // Health never goes below 0, and reaching it ends the run.
        if (health <= 0) {
            health = 0;
            state = STATE_DEAD;
            forwardSpeed = 0;
            avatarVisible = 0;
            GameCanvas.runEnded = true;
        }
    }

    /** The goal was reached: the level is complete. */
    private static void complete() {
        // paused and the zero speed keep the player still while the level ends.
        clearFlag = true;
        goalReached = true;
        sceneFlags |= NO_SHAKE;
        player.forwardSpeed = 0;
        paused = true;
        // A bonus level has no next level, so its goal ends the run.
        if (GameCanvas.isBonusLevel(GameCanvas.currentLevel)) {
            GameCanvas.runEnded = true;
        } else {
            GameCanvas.levelClearTicks = 0;
            GameCanvas.levelCleared = true;
        }
    }

    private static void setCheckpoint(int x, int y, int z) {
        GameCanvas.checkpointX = x;
        GameCanvas.checkpointY = y;
        GameCanvas.checkpointZ = z;
    }

    // ---- Damage. ----

    /** Takes hits off a shootable object; at none it breaks and leaves the level. */
    void applyDamage(int amount, GameObject from) {
        // Inactive or non-shootable objects ignore hits, so a broken object cannot break twice.
        if ((flags & SHOOTABLE) == 0 || !active) {
            return;
        }
        // Here ammo counts hits left. At 0 the object turns inactive and finishUpdate removes it.
        ammo -= amount;
        spawnEffect(60, 8);
        if (ammo <= 0) {
            ammo = 0;
            spawnEffect(69, 12);
            active = false;
        }
    }

    /** Puts a short effect of the given kind where this object stands. */
    private void spawnEffect(int kind, int frames) {
        GameObject e = new GameObject(-1, kind, -1, 0);
        e.posX = posX;
        e.posY = posY;
        // size[2] << 7 is half the height in 8.8, so an object 16 units tall gets its effect 8
        // units up.
        e.posZ = posZ + (size[2] << 7);
        e.timer = frames;
        // The constructor built the box at the origin, so it is rebuilt at the new spot.
        e.finishBounds();
        GameCanvas.addPooled(e);
    }

    // ---- Updates of level objects. ----

    void updateType7() {
        followRoute();
    }

    void updateType8() {
        followRoute();
    }

    void updateType9() {
        animate();
    }

    void updateType10() {
        followRoute();
    }

    void updateType12() {
        followRoute();
    }

    void updateType13() {
        animate();
    }

    void updateType102() {
        animate();
    }

    void updateType104() {
        followRoute();
    }

    void updateType105() {
        animate();
    }

    void updateType108() {
        animate();
    }

    void updateType109() {
        animate();
    }

    /**
     * A crate stops the player and starts a quick-time event: mashing the fire key fills the bar
     * and breaks it cleanly; letting the bar run empty costs 5 health. It breaks either way.
     */
    void updateType111() {
        // While the event runs, the crate stays in STATE_QTE and the player stays paused.
        if (state == STATE_QTE) {
            if (!GameCanvas.isQteActive()) {
                paused = false;
                if (!GameCanvas.isQteSucceeded()) {
                    // Failing costs 5 health. Either way all remaining hits are dealt, so the
                    // crate breaks.
                    player.hurt(5);
                }
                applyDamage(ammo, player);
            }
        } else if (isTouching(this) && player.state == STATE_RUN && !GameCanvas.isQteActive()) {
            player.forwardSpeed = 0;
            paused = true;
            state = STATE_QTE;
            GameCanvas.startQte(5, QTE_PRESS, QTE_FIRE_KEYS, QTE_DRAIN, QTE_Y);
        }
    }

    void updateType112() {
        followRoute();
    }

    void updateType113() {
        animate();
    }

    void updateType116() {
        animate();
    }

    /** The goal flag. */
    void updateType117() {
        animate();
        if (isTouching(this) && player.state == STATE_RUN) {
            complete();
        }
    }

    /** A coin. */
    void updateType118() {
        animate();
        if (isTouching(this) && player.state == STATE_RUN) {
            // The HUD count stops at 99, but upgrade coins and bonus scores keep counting.
            if (coinCount < 99) {
                coinCount++;
            }
            int needed = GameCanvas.nextThreshold();
            // With a threshold of 10 and 9 coins held, the tenth gives a point and leaves 0.
            if (++GameCanvas.upgradeCoins >= needed) {
                GameCanvas.upgradeCoins -= needed;
                GameCanvas.upgradePoints++;
            }
            if (GameCanvas.isBonusLevel(GameCanvas.currentLevel)) {
                // Bonus levels are 6..8, so this indexes 0..2.
                GameCanvas.bonusRunScores[GameCanvas.currentLevel - 6]++;
            }
            spawnEffect(68, 6);
            active = false;
        }
    }

    /** A star: full health and a short burst of extra speed. */
    void updateType119() {
        animate();
        if (isTouching(this) && player.state == STATE_RUN) {
            player.health = player.maxHealth;
            // Sets, not adds, the bonus, so a second star only restarts it.
            starSpeedBonus = speedScale >> 4;
            spawnEffect(68, 6);
            active = false;
        }
    }

    /** A cone: a target that breaks when run into. */
    void updateType124() {
        aim();
        if (isTouching(this) && player.state == STATE_RUN) {
            // The cone breaks even when invulnerability blocks the damage.
            player.hurt(10);
            applyDamage(ammo, player);
        }
    }

    /** A rope across the road snaps when the player runs into it. */
    void updateType127() {
        if (state != STATE_BROKEN && isTouching(this) && player.state == STATE_RUN) {
            state = STATE_BROKEN;
            // Halves the speed once; a broken rope is skipped from then on.
            player.forwardSpeed >>= 1;
        }
    }

    void updateType128() {
        followRoute();
    }

    void updateType151() {
        animate();
    }

    /** A spike: hurts on touch and stays. */
    void updateType161() {
        if (isTouching(this) && player.state == STATE_RUN) {
            player.hurt(value(20));
        }
    }

    /** Enemies: pace sideways around their start, hurt on touch, and can be targeted. */
    void updateEnemy() {
        animate();
        int home = recordIndex >= 0 ? objectX[recordIndex] : posX;
        // One unit a frame, turning back once more than two half widths from the record's x.
        posX += direction << 8;
        if (posX > home + 2 * halfWidth || posX < home - 2 * halfWidth) {
            direction = -direction;
        }
        aim();
        if (isTouching(this) && player.state == STATE_RUN) {
            // The 15-frame invulnerability set by hurt keeps a lasting touch from hurting every
            // frame.
            player.hurt(15);
        }
    }

    /** Veils (fog, water): the player wades through them at half speed. */
    void updateVeil() {
        animate();
        // Halves only above speedScale / 32 (480): 1920 becomes 960, then 480, and stays there.
        if (isTouching(this) && player.state == STATE_RUN && player.forwardSpeed > (speedScale >> 5)) {
            player.forwardSpeed >>= 1;
        }
    }

    /** Runs after every update in range: refreshes the box, and a finished object leaves. */
    void finishUpdate() {
        finishBounds();
        if (!active) {
            // Drops target references before removal, so the fire key cannot hit a removed object.
            if (nearestTarget == this) {
                nearestTarget = null;
            }
            if (secondTarget == this) {
                secondTarget = null;
            }
            GameCanvas.removeSlot(this);
        }
    }

    // ---- Pooled effects: each counts down its frames and then leaves the pool. ----

    void updateType60() {
        countDown();
    }

    void updateType61() {
        countDown();
    }

    void updateType62() {
        countDown();
    }

    void updateType67() {
        // Effects rise 1, 2 or half a unit per frame (kinds 67, 68, 69).
        posZ += 256;
        countDown();
    }

    void updateType68() {
        posZ += 512;
        countDown();
    }

    void updateType69() {
        posZ += 128;
        countDown();
    }

    private void countDown() {
        animate();
        // A timer of 0 or below ends the effect on its first update.
        if (--timer <= 0) {
            active = false;
            GameCanvas.removePooled(this);
        }
        finishBounds();
    }

    // ---- Drawing. ----

    /** Fills the shapes of a shape set around the object; variant 1 mirrors them in x. */
    void draw(Graphics g, int set, int variant) {
        short[][] shapes = set >= 0 && set < GameCanvas.shapeSets.length ? GameCanvas.shapeSets[set] : null;
        if (shapes == null) {
            drawSprite(g);
            return;
        }
        // Mirroring negates only the x offsets.
        int mirror = variant == 1 ? -1 : 1;
        for (int i = 0; i < shapes.length; i++) {
            short[] e = shapes[i];
            if (e == null) {
                continue;
            }
            // Triangle: colour in [1] and [2], corners in [3..11] as x, y, z offsets in whole
            // units. A corner on or behind the camera drops the whole triangle.
            if (e[0] == 0) {
                if (!project(posX + mirror * (e[3] << 8), posY + (e[4] << 8), posZ + (e[5] << 8))) {
                    continue;
                }
                int x1 = projX;
                int y1 = projY;
                if (!project(posX + mirror * (e[6] << 8), posY + (e[7] << 8), posZ + (e[8] << 8))) {
                    continue;
                }
                int x2 = projX;
                int y2 = projY;
                if (!project(posX + mirror * (e[9] << 8), posY + (e[10] << 8), posZ + (e[11] << 8))) {
                    continue;
                }
                // [1] gives the high bits and [2] the low 16: 0x12 and 0x3456 make 0x123456.
                g.setColor((e[1] << 16) | (e[2] & 0xFFFF));
                g.fillTriangle(x1, y1, x2, y2, projX, projY);
            } else {
                // A quad stands upright at depth [3], from ([2], [6]) to ([5], [4]); its texture is
                // missing, so it is filled with a grey of its texture number.
                if (!project(posX + mirror * (e[2] << 8), posY + (e[3] << 8), posZ + (e[6] << 8))) {
                    continue;
                }
                int x1 = projX;
                int y1 = projY;
                project(posX + mirror * (e[5] << 8), posY + (e[3] << 8), posZ + (e[4] << 8));
                // A texture number of 0x80 gives grey 0x808080.
                int grey = e[1] & 0xFF;
                g.setColor(grey << 16 | grey << 8 | grey);
                // Two triangles cover the screen rectangle between the projected corners.
                g.fillTriangle(x1, y1, projX, y1, projX, projY);
                g.fillTriangle(x1, y1, projX, projY, x1, projY);
            }
        }
    }

    void drawShadow(Graphics g) {
        drawGround(g, SHADOW_COLOR);
        drawSprite(g);
    }

    void drawOutline(Graphics g) {
        drawSet(g, param(4));
    }

    void drawGlow(Graphics g) {
        drawSprite(g);
    }

    void drawGrid(Graphics g) {
        drawSprite(g);
    }

    void drawBase(Graphics g) {
        boolean drawn = false;
        // Draws every set named in params[0..5], and the sprite only when none is named.
        for (int i = 0; i < 6; i++) {
            if (param(i) >= 0) {
                draw(g, param(i), 0);
                drawn = true;
            }
        }
        if (!drawn) {
            drawSprite(g);
        }
    }

    void drawEdge(Graphics g) {
        drawSet(g, param(5));
    }

    void drawPanel(Graphics g) {
        drawSet(g, param(0));
    }

    /** The player's kinds 20 and 25: its shadow on the ground; the avatar is drawn over it. */
    void drawPlayerShadow(Graphics g) {
        if (state != STATE_FALL && state != STATE_DEAD) {
            drawGround(g, SHADOW_COLOR);
        }
    }

    /** The player's kind 24: a ring on the ground under it. */
    void drawRing(Graphics g) {
        if (state != STATE_FALL && state != STATE_DEAD && project(posX, posY - halfLength, posZ)) {
            int w = scaled(halfWidth);
            g.setColor(SHADOW_COLOR);
            // An ellipse twice the half width across and a quarter as tall as wide, centred on the
            // ground point.
            g.drawArc(projX - w, projY - (w >> 2), w << 1, w >> 1, 0, 360);
        }
    }

    void drawSpark(Graphics g) {
        drawSprite(g);
    }

    void drawTrail(Graphics g) {
        drawSprite(g);
    }

    void drawFlash(Graphics g) {
        drawSprite(g);
    }

    void drawSmoke(Graphics g) {
        drawSprite(g);
    }

    void drawBar(Graphics g) {
        drawSprite(g);
    }

    void drawIcon(Graphics g) {
        drawSprite(g);
    }

    void drawLabel(Graphics g) {
        drawSprite(g);
    }

    void drawEnemy(Graphics g) {
        drawSprite(g);
    }

    void drawArrow(Graphics g) {
        drawSprite(g);
    }

    void drawCrate(Graphics g) {
        drawSprite(g);
    }

    void drawTile(Graphics g) {
        drawSprite(g);
    }

    void drawWave(Graphics g) {
        drawSprite(g);
    }

    void drawSign(Graphics g) {
        drawSprite(g);
    }

    void drawFlag(Graphics g) {
        drawSprite(g);
    }

    void drawCoin(Graphics g) {
        drawSprite(g);
    }

    void drawStar(Graphics g) {
        drawSprite(g);
    }

    void drawCone(Graphics g) {
        drawSprite(g);
    }

    void drawRope(Graphics g) {
        if (state != STATE_BROKEN) {
            drawSprite(g);
        }
    }

    void drawChain(Graphics g) {
        drawSprite(g);
    }

    void drawOrb(Graphics g) {
        drawSprite(g);
    }

    void drawVeil(Graphics g) {
        drawSprite(g);
    }

    void drawSpike(Graphics g) {
        drawSprite(g);
    }

    // The four below are called by renderFrame without a Graphics; they draw through the
    // sprite's own target, and draw nothing where the sprite is missing.

    /** Kind 13: a sprite picked by its record's first parameter. */
    void drawType13() {
        drawFree();
    }

    /** Kind 109. */
    void drawType109() {
        drawFree();
    }

    /** Pooled kind 62: a looping effect, restarted when its animation has played. */
    void restart() {
        Sprite s = sprite(spriteBank);
        if (s != null && frame >= s.getFrameCount(anim)) {
            frame = 0;
        }
        drawFree();
    }

    /** Pooled kind 61: a one-shot effect that ends once its animation has played. */
    void expire() {
        Sprite s = sprite(spriteBank);
        if (s == null || frame >= s.getFrameCount(anim)) {
            active = false;
            GameCanvas.removePooled(this);
            return;
        }
        drawFree();
    }

    // ---- Helpers. ----

    /** Screen point and depth (whole units) of the last successful project(). */
    private static int projX;
    private static int projY;
    private static int projD;

    /** Projects a point; false when it lies on or behind the camera. */
    private static boolean project(int x, int y, int z) {
        // Depth in whole units. Points at or behind the camera are rejected, which also keeps d
        // from being 0.
        int d = (y - GameCanvas.cameraPosY) >> 8;
        if (d <= 0) {
            return false;
        }
        projD = d;
        // Offsets are cut to whole units before scaling. 10 units across at depth 50 with
        // focalLength 200 lands 40 pixels right of centerX.
        projX = ((x - GameCanvas.cameraPosX) >> 8) * GameCanvas.focalLength / d + GameCanvas.centerX;
        projY = ((GameCanvas.cameraPosZ - z) >> 8) * GameCanvas.focalLength / d + GameCanvas.centerY;
        return true;
    }

    /** A length in 8.8 units as pixels at the depth of the last projection. */
    private static int scaled(int length) {
        // Valid only right after a successful project(), whose depth it reuses.
        return (length >> 8) * GameCanvas.focalLength / projD;
    }

    /** The object's sprite frame where it stands, or a plain box of its size without art. */
    private void drawSprite(Graphics g) {
        // The sprite stands at the middle of the box's depth span.
        if (!project(posX, posY - halfLength, posZ)) {
            return;
        }
        Sprite s = sprite(spriteBank);
        if (s != null) {
            s.drawFrame(g, frame, projX, projY, 0, 0, 0);
        } else {
            drawBox(g, halfWidth, size[2]);
        }
    }

    private void drawFree() {
        Sprite s = sprite(spriteBank);
        if (s != null && project(posX, posY - halfLength, posZ)) {
            s.drawFrame(anim, frame, 256, 256, projX, projY, 0, 0);
        }
    }

    /** A plain frame, halfWidth wide each side and height units tall, standing on the last projection. */
    private static void drawBox(Graphics g, int halfW, int height) {
        int w = scaled(halfW);
        int h = height * GameCanvas.focalLength / projD;
        g.setColor(PLACEHOLDER_COLOR);
        g.drawRect(projX - w, projY - h, w << 1, h);
    }

    /** A flat ellipse on the ground under the object. */
    private void drawGround(Graphics g, int color) {
        if (project(posX, posY - halfLength, posZ)) {
            int w = scaled(halfWidth);
            g.setColor(color);
            g.fillArc(projX - w, projY - (w >> 2), w << 1, w >> 1, 0, 360);
        }
    }

    private void drawSet(Graphics g, int set) {
        if (set >= 0) {
            draw(g, set, 0);
        } else {
            drawSprite(g);
        }
    }

    private int param(int i) {
        // Missing params read as -1, which drawSet takes as no shape set.
        return i < params.length ? params[i] : -1;
    }

    /** params[1] of a type-4 spawn, or the default when it is 0 or missing. */
    private int value(int fallback) {
        // Zero, negative or missing values fall back to the default.
        return params.length > 1 && params[1] > 0 ? params[1] : fallback;
    }

    private static Sprite sprite(int index) {
        return index >= 0 && sprites != null && index < sprites.length ? sprites[index] : null;
    }

    /** Steps the animation frame, wrapping at the sprite's frame count. */
    private void animate() {
        Sprite s = sprite(spriteBank);
        int n = s == null ? 0 : s.getFrameCount(anim);
        // Wraps at the current animation's frame count. Without a sprite the frame stays 0.
        frame = n > 0 ? (frame + 1) % n : 0;
    }

    /** Keeps this object in nearestTarget/secondTarget when it is one of the two nearest ahead of the player. */
    private void aim() {
        // Only targets ahead within 0 < d <= 400 units keep a slot. One that falls out hands its
        // slot on.
        int d = posY - player.posY;
        if (d <= 0 || d > TARGET_RANGE) {
            if (nearestTarget == this) {
                nearestTarget = secondTarget;
                secondTarget = null;
            } else if (secondTarget == this) {
                secondTarget = null;
            }
            return;
        }
        // A target closer than the nearest takes the first slot. The old nearest moves to the
        // second only if that was empty.
        if (nearestTarget == null || nearestTarget == this || d < nearestTarget.posY - player.posY) {
            if (nearestTarget != this) {
                if (secondTarget == this) {
                    secondTarget = null;
                }
                secondTarget = secondTarget == null ? nearestTarget : secondTarget;
                nearestTarget = this;
            }
        } else if (secondTarget == null || d < secondTarget.posY - player.posY) {
            secondTarget = this;
        }
    }

    /** The route a record links to, or -1. */
    private int routeOf() {
        if (recordIndex < 0 || stepX == null) {
            return -1;
        }
        int r = objectLinks[recordIndex];
        // The link must name an existing route with at least one step.
        return r >= 0 && r < stepX.length && stepX[r].length > 0 ? r : -1;
    }

    /**
     * Moves towards the current step of the linked route (whole units), reaching it when the
     * step's time in frames runs out. The first steps run once; the extra steps then repeat.
     */
    private void followRoute() {
        animate();
        int r = routeOf();
        if (r < 0) {
            return;
        }
        int n = stepX[r].length;
        // A route with no repeating part stops here after its last step.
        if (routeStep >= n) {
            return;
        }
        int tx = stepX[r][routeStep] << 8;
        int ty = stepY[r][routeStep] << 8;
        int tz = stepZ[r][routeStep] << 8;
        // Moving 1/left of the gap each frame reaches the step after stepTimes frames. A 30-unit
        // gap over 3 frames moves 10, then 10, then snaps.
        int left = stepTimes[r][routeStep] - routeTime;
        // A step time of 1 or less jumps straight there. The snap also removes whatever integer
        // division left over.
        if (left <= 1) {
            posX = tx;
            posY = ty;
            posZ = tz;
            routeTime = 0;
            routeStep++;
            // Past the last step, the route loops back to the first repeating step; the first
            // firstStepCounts steps run once.
            if (routeStep >= n && n > firstStepCounts[r]) {
                routeStep = firstStepCounts[r];
            }
        } else {
            posX += (tx - posX) / left;
            posY += (ty - posY) / left;
            posZ += (tz - posZ) / left;
            routeTime++;
        }
    }

    /** Keeps bounds in step with the position. */
    private void finishBounds() {
        // Must run after any change to position or size; collisions and standing read only these
        // values.
        bounds[0] = posX - halfWidth;
        bounds[1] = posY - 2 * halfLength;
        bounds[2] = posZ;
        bounds[3] = posX + halfWidth;
        bounds[4] = posY;
        bounds[5] = posZ + (size[2] << 8);
    }

    /** Sprite bank of a kind, as the level loader preloads them; kind 13 names it in params[0]. */
    private static int spriteOf(int kind, int record) {
        switch (kind) {
            case 102:
            case 109:
                return 5;
            case 105:
                return 8;
            case 127:
                return 20;
            case 128:
                return 30;
            case 154:
            case 161:
                return 38;
            case 160:
                return 49;
            case 118:
                return 55;
            case 129:
                return 50;
            case 106:
            case 107:
            case 110:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
                return 11;
            case 13:
                // -1 when there is no record or no params.
                return record >= 0 && objectParams[record].length > 0 ? objectParams[record][0] : -1;
            case 116:
            case 117:
                return 48;
            case 151:
                return 13;
            case 108:
            case 112:
                return 14;
            case 152:
                return 18;
            case 119:
                return 56;
            case 113:
                return 46;
        }
        // Unlisted kinds have no bank: drawSprite draws them as plain boxes, and drawFree draws
        // nothing.
        return -1;
    }
}

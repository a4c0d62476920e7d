import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's sound player. Sounds are WAV entries of a pack, kept as bytes and played through
 * MMAPI. The game plays everything on channel 0, so there is one channel and the channel
 * arguments select nothing. Every member the game calls is static; the class is still
 * instantiable because GameCanvas declares a field of this type, and its one instance listens to
 * the player.
 *
 * Where the phone has no sound device, creating or starting a player fails; those errors are
 * caught so the game goes on silently. No member throws a checked exception.
 */
final class SoundPlayer implements PlayerListener {
    /** Master volume, 0 to 100. Saved by the options record as one byte. */
    static int volume = 100;

    /**
     * One listener serves every player; playerUpdate picks out the current one by comparing with
     * player.
     */
    private static final SoundPlayer LISTENER = new SoundPlayer();

    private static byte[][] sounds;
    /**
     * MMAPI reports player events on its own thread, so these two are volatile.
     */
    private static volatile Player player;
    /** Set when the player starts, cleared by the listener when its sound ends. */
    private static volatile boolean playing;
    private static int soundId = -1;
    /** Volume passed to play for the current sound, 0 to 100. */
    private static int playVolume;

    /** Makes room for sound ids 0 to slots - 1. */
    static void init(int slots) {
        sounds = new byte[slots][];
    }

    static void setVolume(int v) {
        volume = v;
        applyVolume();
    }

    /**
     * Reads sound id from entry id of the pack. The flag is always true at the callers; the
     * bytes are always kept, so it changes nothing here.
     */
    static void load(String pack, int id, boolean keep) {
        GameCanvas.openFile(pack);
        // init must have run, with id below its slot count, or this throws.
        sounds[id] = GameCanvas.readEntry(id);
    }

    static boolean isLoaded(int id) {
        return sounds != null && sounds[id] != null;
    }

    /**
     * Plays sound id, replacing what played before. loops is the number of times to play it, 0
     * meaning for ever; vol is 0 to 100 and scales the master volume. The last argument (always
     * 0 at the callers) is not used.
     */
    static void play(int ch, int id, int loops, int vol, int x) {
        // Stopping first means a missing or refused sound leaves silence, not the old sound.
        stop(ch);
        if (!isLoaded(id)) {
            return;
        }
        soundId = id;
        playVolume = vol;
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
            // Set before realize so that applyVolume finds it and its events pass the check in
            // playerUpdate.
            player = p;
            p.addPlayerListener(LISTENER);
            p.realize();
            // One pass is the MMAPI default. Setting it anyway would make MicroEmulator play the
            // sound twice, as it hands the count to Clip.loop, which counts repeats.
            if (loops != 1) {
                // 0 becomes MMAPI's -1, endless looping.
                p.setLoopCount(loops == 0 ? -1 : loops);
            }
            applyVolume();
            // Set before start, so an end event from a very short sound cannot be overwritten
            // afterwards.
            playing = true;
            p.start();
        } catch (Exception e) {
            // No sound device, or the data was refused: nothing plays.
            stop(ch);
        }
    }

    static void stop(int ch) {
        Player p = player;
        // Cleared before close, so the CLOSED event of this player fails the check in
        // playerUpdate.
        player = null;
        playing = false;
        if (p != null) {
            try {
                p.close();
            } catch (Exception e) {
            }
        }
    }

    static boolean isPlaying(int ch) {
        return playing;
    }

    /** Id of the sound last played, -1 before the first. */
    static int getCurrentSoundId(int ch) {
        return soundId;
    }

    /** Stops the sound. There is no resume: on return the game loop starts its music again. */
    static void pauseAll() {
        stop(0);
    }

    /** Called once per tick: closes the player once its sound has ended. */
    static void update() {
        // An ended player lingers until this tick, though isPlaying already reports false.
        if (player != null && !playing) {
            stop(0);
        }
    }

    private static void applyVolume() {
        Player p = player;
        if (p == null) {
            return;
        }
        try {
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                // Volume 80 and playVolume 50 give level 40; integer division rounds down.
                vc.setLevel(volume * playVolume / 100);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the playing flag when the current player's sound ends. A looping sound reports the
     * end of every pass while it stays started, so those reports are skipped.
     */
    public void playerUpdate(Player p, String event, Object data) {
        if (p != player) {
            return;
        }
        if (PlayerListener.END_OF_MEDIA.equals(event) && p.getState() == Player.STARTED) {
            return;
        }
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event)
                || PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event)) {
            playing = false;
        }
    }
}

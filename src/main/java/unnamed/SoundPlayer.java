package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Plays music and sound effects through JSR-135 players and keeps a small
// cache of prefetched effect players.
public final class SoundPlayer implements PlayerListener {
    private Player player;

    /** Id of the music that is playing; -1 after stop(). */
    private int loopingSoundId;
    /** Id of the effect that is playing; -1 after stop(). */
    private int oneShotSoundId;

    private boolean loop;
    private boolean isMusic;
    private int musicVolume;
    private int effectVolume;
    private int pendingSoundId;

    private Hashtable playerCache = new Hashtable();

    // MIME types by format index.
    private static String[] mimeTypes = new String[10];
    static {
        mimeTypes[0] = "audio/midi";
        mimeTypes[1] = "audio/x-mid";
        mimeTypes[2] = "audio/sp-midi";
        mimeTypes[4] = "audio/amr";
        mimeTypes[3] = "audio/x-wav";
        mimeTypes[6] = "audio/mmf";
        mimeTypes[9] = "audio/imelody";
    }

    public SoundPlayer() {
        try {
            // The result is discarded; the call only makes the media system load its MIDI support
            // before the first real sound.
            Manager.createPlayer(null, mimeTypes[0]);
        } catch (Exception e) {
        }
    }

    // Stops the current sound and plays the given one as music or as an effect.
    public final void play(int id, boolean music, boolean loop) {
        stop();
        this.loop = loop;
        this.isMusic = music;
        int vol = music ? musicVolume : effectVolume;
        // Music always uses format index 0 (MIDI) and effects index 3 (WAV).
        startPlayer(id, vol, music ? 0 : 3);
    }

    /**
     * Starts a sound from the cache or from a new player, if the volume is
     * above zero.
     *
     * @param id       resource id
     * @param vol      effective volume
     * @param mime     mime index (0 music / 3 sfx)
     */
    private void startPlayer(int id, int vol, int mime) {
        // With a zero or negative volume nothing starts, and the ids from the previous stop() stay
        // at -1.
        if (vol <= 0) {
            return;
        }
        if (player != null) {
            stop();
        }
        try {
            // A cached player is reused without being recreated; only effects are ever put into
            // the cache by this method.
            player = (Player) playerCache.get(new Integer(id));
            if (player == null) {
                player = createPlayer(id, mime, loop);
                // Cache in fast pool only for one-shot SFX.
                if (!isMusic && playerCache.size() < MAX_CACHE && player != null) {
                    playerCache.put(new Integer(id), player);
                }
            }
            try {
                // Rewinds a reused player; failures are ignored because some players cannot seek.
                player.setMediaTime(0);
            } catch (Exception e) {
            }
            applyVolume();
            player.start();
            // Only one of the two ids is ever set; the other is -1.
            loopingSoundId = isMusic ? id : -1;
            oneShotSoundId = isMusic ? -1 : id;
        } catch (Exception e) {
        }
    }

    /**
     * Builds a realized and prefetched player from the bundled resource bytes.
     * Returns null if the player cannot be realized.
     */
    private Player createPlayer(int id, int mime, boolean loop) {
        ByteArrayInputStream bais = null;
        Player p = null;
        try {
            try {
                bais = new ByteArrayInputStream(ResourceManager.getBytes(id));
                p = Manager.createPlayer(bais, mimeTypes[mime]);
                // A player that fails to realize is closed and null is returned.
                if (!realizePlayer(p)) {
                    closePlayer(p);
                    p = null;
                }
                if (p != null) {
                    // play() passes its loop setting; preload() asks for a single play, as the cache
                    // holds one-shot effects.
                    if (loop) {
                        // Infinite loop for background music.
                        p.setLoopCount(-1);
                    } else {
                        // Single play; the listener stops it at the end of media.
                        p.setLoopCount(1);
                        p.addPlayerListener(this);
                    }
                    p.prefetch();
                }
            } catch (Exception e) {
            }
        } finally {
            ResourceManager.closeQuietly(bais);
        }
        return p;
    }

    /**
     * Attempt JSR-135 realize once; a MediaException triggers a garbage collection.
     * @return true if realize succeeded
     */
    private static final boolean realizePlayer(javax.microedition.media.Player p) {
        boolean ok = false;
        try {
            p.realize();
            ok = true;
        } catch (javax.microedition.media.MediaException e) {
            // A MediaException here is often a memory shortage, so memory is reclaimed before the
            // caller gives up.
            System.gc();
        }
        return ok;
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
                // Waits until stop() takes effect, polling every 50 ms.
                while (player.getState() == Player.STARTED) {
                    try { Thread.sleep(50); } catch (Exception _ex) { /* ignored */ }
                }
            } catch (Exception e) { /* ignored */ }
            // Cached players are only forgotten, not closed, so they can be restarted later.
            if (!playerCache.contains(player)) {
                // A player that is not cached is released.
                releaseCurrent();
            }
        }
        loopingSoundId = -1;
        oneShotSoundId = -1;
        player = null;
    }

    /** Closes the current player and forgets it. */
    private void releaseCurrent() {
        closePlayer(player);
        player = null;
    }

    /** Deallocates and closes a player; null is ignored. */
    private static void closePlayer(Player p) {
        if (p != null) {
            try {
                p.deallocate();
            } catch (Exception _ex) { /* ignored */ }
            try {
                p.close();
            } catch (Exception _ex) { /* ignored */ }
        }
    }

    public final void setVolumes(int musicVol, int effectVol) {
        musicVolume = musicVol;
        effectVolume = effectVol;
        applyVolume();
    }

    // Sets the volume of a realized player, or stops it when the volume is zero.
    private void applyVolume() {
        if (player == null) return;
        int st = player.getState();
        if (st == javax.microedition.media.Player.UNREALIZED
                || st == javax.microedition.media.Player.CLOSED) {
            return;
        }
        int vol = isMusic ? musicVolume : effectVolume;
        if (vol > 0) {
            try {
                javax.microedition.media.control.VolumeControl vc =
                    (javax.microedition.media.control.VolumeControl) player.getControl("VolumeControl");
                // The level is passed straight to VolumeControl, whose range is 0 to 100.
                vc.setLevel(vol);
            } catch (Exception e) {
            }
        } else {
            // A zero volume stops the sound instead of muting it.
            stop();
        }
    }

    // Stops playback when a sound reaches its end.
    public final void playerUpdate(Player p, String event, Object evtData) {
        // Compared by reference against the library constant; the end of a sound that was already
        // replaced leaves the current one playing.
        if (event == PlayerListener.END_OF_MEDIA && p == player) {
            stop();
        }
    }

    /** Plays the pending sound, if any, and clears it. */
    public final void resumePending() {
        // Only ids above zero count as pending; zero means none.
        if (pendingSoundId > 0) {
            play(pendingSoundId, isMusic, loop);
            pendingSoundId = 0;
        }
    }

    /** Maximum number of cached players. */
    private static final int MAX_CACHE = 4;

    /**
     * Creates and caches a player for a sound without starting it; a cached
     * copy of the same sound is closed first.
     *
     * @param id       resource id
     * @param midi     true for MIDI, false for WAV
     */
    public final void preload(int id, boolean midi) {
        int mime = midi ? 0 : 3;
        Integer key = new Integer(id);
        // An existing cached player is closed and replaced so the new one has fresh loop settings.
        if (playerCache.containsKey(key)) {
            Player old = (Player) playerCache.remove(key);
            closePlayer(old);
        }
        if (playerCache.size() < MAX_CACHE) {
            Player newP = createPlayer(id, mime, false);
            if (newP != null) {
                playerCache.put(key, newP);
            }
        }
    }

    /**
     * Closes and drops the cached player of a sound, unless it is the
     * effect that is playing.
     *
     * @param id       resource id to drop
     */
    public final void release(int id) {
        // A playing effect is kept so that its player is not closed under it.
        if (id == oneShotSoundId) {
            return;
        }
        Integer key = new Integer(id);
        if (playerCache.containsKey(key)) {
            Player p = (Player) playerCache.remove(key);
            closePlayer(p);
        }
    }
}

/*
 * Builds one MMAPI player at a time from a tune's bytes, fetched through DataUtils.loadResource,
 * on a singleton made the first time getInstance is called. prepare first closes the old player
 * through stop, then records the new id in current and prefetches the new player. play reapplies
 * the stored volume to whatever player prepare left before starting it. pause keeps both the
 * player and current, so a later play of the same id skips prepare and starts that same player
 * again. The END_OF_MEDIA event is passed on to the registered AppListener.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// the tunes: one MMAPI player at a time, made from the resource of the tune's id
public final class AudioManager implements PlayerListener {

    private static AudioManager instance;
    private AppListener listener;
    private Player player;
    /**
     * -1 means no tune is held; stop puts it back to -1.
     */
    private int current = -1;
    private int bank;
    /**
     * Kept apart from any player so each new player gets it from play; VolumeControl levels run 0
     * to 100.
     */
    private int volume = 100;

    public static AudioManager getInstance() {
        if (instance == null) {
            instance = new AudioManager();
        }
        return instance;
    }

    public final void setListener(AppListener l) {
        listener = l;
    }

    public final void selectBank(int b) {
        bank = b;
    }

    public final void setVolume(int v) {
        volume = v;
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
        } catch (Exception e) {
            // no player or no volume control
        }
    }

    // makes the player of tune id ready; -1 lets the current one go
    public final void prepare(int id) {
        // Asking again for the held id keeps the existing player rather than rebuilding it.
        if (id == current) {
            return;
        }
        stop();
        if (id < 0) {
            return;
        }
        // current is set before the player is made, so if creation fails a later prepare of the
        // same id returns early with player still null.
        current = id;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(DataUtils.loadResource(id)), "audio/x-wav");
            player.addPlayerListener(this);
            // prefetch takes the media's resources now, so start has less to do later.
            player.prefetch();
        } catch (Exception e) {
            player = null;
        }
    }

    public final void play(int id) {
        prepare(id);
        // A freshly made player starts at its own default level, so the stored volume is set on it
        // each time.
        setVolume(volume);
        try {
            player.start();
        } catch (Exception e) {
            // no audio device: the game goes on silent
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
        player = null;
        current = -1;
    }

    public final void pause() {
        try {
            // Player.stop keeps the media position; unlike stop() here, the player and current
            // stay, so play of the same id starts it again.
            player.stop();
        } catch (Exception e) {
        }
    }

    public final void suspend() {
        pause();
    }

    public final void playerUpdate(Player p, String event, Object data) {
        // Only END_OF_MEDIA is acted on; every other player event is ignored.
        if (END_OF_MEDIA.equals(event) && listener != null) {
            listener.resumeSelection();
        }
    }
}

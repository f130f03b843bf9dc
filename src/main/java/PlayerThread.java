import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;

/**
 * Plays one file on a thread of its own. It is a Runnable, not a Thread, since Thread.stop() is
 * final. stop() closes the player and calls canvas.onPlaybackEnded() before it returns, so the
 * next track may start inside it.
 */
public final class PlayerThread implements Runnable, PlayerListener {

    public Player player;
    private final MediaBrowserCanvas canvas;
    private final String path;
    private boolean stopped = false;

    public PlayerThread(MediaBrowserCanvas canvas, String path) {
        this.canvas = canvas;
        this.path = path;
    }

    public void start() {
        new Thread(this).start();
    }

    public synchronized void run() {
        if (stopped) {
            return;
        }
        try {
            player = Manager.createPlayer(path);
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            canvas.initPlayer();
            canvas.readMetadata((MetaDataControl) player.getControl("MetaDataControl"));
            player.start();
        } catch (Exception ex) {
            canvas.setErrorMessage(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            if (player != null) {
                player.close();
            }
        }
        canvas.onPlaybackEnded();
    }

    public void playerUpdate(Player p, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            canvas.onPlaybackEnded();
        }
    }
}

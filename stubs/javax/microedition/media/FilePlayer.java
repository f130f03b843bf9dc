/*
 * Imitates a JSR-135 player that plays no sound: a real-time clock thread and tags taken from Java
 * Sound properties.
 */
package javax.microedition.media;

import java.util.Map;
import java.util.Vector;

import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;

/**
 * Stand-in for a player of the phone's media engine: no sound, a clock that runs in real time
 * while the player is started, END_OF_MEDIA when it reaches the end, a volume level and the
 * file's "title" and "artist" tags.
 */
final class FilePlayer implements Player, VolumeControl, MetaDataControl, Runnable {

    private final long duration;
    private final Vector keys = new Vector();
    private final Vector values = new Vector();
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    /** The media time when the clock last started or was set, in microseconds. */
    private long position = 0;
    private long startedAt;
    private int level = 100;
    private boolean muted = false;
    /** The thread that runs the clock since the last start; an older one ends. */
    private Thread clock;

    FilePlayer(AudioFileFormat format, long fileSize) {
        Map properties = format.properties();
        float frameRate = format.getFormat().getFrameRate();
        if (format.getFrameLength() > 0 && frameRate > 0) {
            duration = (long) (format.getFrameLength() * 1000000L / frameRate);
        } else if (properties.get("mp3.bitrate.nominal.bps") != null) {
            duration = fileSize * 8000000L / ((Integer) properties.get("mp3.bitrate.nominal.bps")).intValue();
        } else {
            duration = TIME_UNKNOWN;
        }
        addTag("title", properties.get("title"));
        addTag("artist", properties.get("author"));
    }

    private void addTag(String key, Object value) {
        if (value != null) {
            keys.addElement(key);
            values.addElement(value.toString());
        }
    }

    public synchronized void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() {
        prefetch();
        if (state == PREFETCHED) {
            state = STARTED;
            startedAt = System.currentTimeMillis();
            clock = new Thread(this);
            clock.start();
        }
    }

    public synchronized void stop() {
        if (state == STARTED) {
            position = getMediaTime();
            state = PREFETCHED;
            notifyAll();
        }
    }

    public synchronized void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        stop();
        state = CLOSED;
    }

    public synchronized long setMediaTime(long now) {
        position = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        notifyAll();
        return position;
    }

    public synchronized long getMediaTime() {
        long time = position;
        if (state == STARTED) {
            time += (System.currentTimeMillis() - startedAt) * 1000;
        }
        return duration == TIME_UNKNOWN ? time : Math.min(time, duration);
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Gives null here, where a JSR-135 player reports the media's content type.
     */
    public String getContentType() {
        return null;
    }

    /**
     * The loop count is ignored here, so media always ends after one pass; a JSR-135 player
     * repeats as often as set.
     */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    /**
     * Only the short names match here; JSR-135 also accepts fully qualified names such as
     * javax.microedition.media.control.VolumeControl.
     */
    public Control getControl(String type) {
        return "VolumeControl".equals(type) || "MetaDataControl".equals(type) ? this : null;
    }

    /**
     * The clock: waits while started until the media time reaches the duration, then stops at the
     * end and tells the listeners.
     */
    public void run() {
        synchronized (this) {
            while (clock == Thread.currentThread() && state == STARTED && (duration == TIME_UNKNOWN || getMediaTime() < duration)) {
                try {
                    wait(duration == TIME_UNKNOWN ? 0 : Math.max(1, (duration - getMediaTime()) / 1000));
                } catch (InterruptedException ex) {
                    return;
                }
            }
            if (clock != Thread.currentThread() || state != STARTED) {
                return;
            }
            position = duration;
            state = PREFETCHED;
        }
        // Only END_OF_MEDIA is sent here; JSR-135 players also send STARTED, STOPPED and CLOSED
        // events.
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        }
    }

    public synchronized int setLevel(int newLevel) {
        level = Math.max(0, Math.min(100, newLevel));
        return level;
    }

    public synchronized int getLevel() {
        return level;
    }

    public synchronized void setMute(boolean mute) {
        muted = mute;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public String[] getKeys() {
        String[] result = new String[keys.size()];
        keys.copyInto(result);
        return result;
    }

    public String getKeyValue(String key) {
        int i = keys.indexOf(key);
        return i < 0 ? null : (String) values.elementAt(i);
    }
}

package javax.microedition.amms.control.audioeffect;

import javax.microedition.media.Control;

/**
 * Stand-in for JSR-234's EqualizerControl: it keeps its state and bass and treble levels (0 to
 * 100); the sound itself is not changed.
 */
public final class EqualizerControl implements Control {

    private boolean enabled = false;
    private int bass = 50;
    private int treble = 50;

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public int setBass(int level) {
        bass = Math.max(0, Math.min(100, level));
        return bass;
    }

    public int setTreble(int level) {
        treble = Math.max(0, Math.min(100, level));
        return treble;
    }
}

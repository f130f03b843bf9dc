package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.media.Control;
import javax.microedition.media.Player;

/**
 * Stand-in for JSR-234's EffectModule: the players added to it share its equalizer. The stand-in
 * changes no sound, so adding a player only joins it to the module.
 */
public final class EffectModule {

    private final EqualizerControl equalizer = new EqualizerControl();

    public void addPlayer(Player player) {
    }

    public Control getControl(String type) {
        return "javax.microedition.amms.control.audioeffect.EqualizerControl".equals(type) ? equalizer : null;
    }
}

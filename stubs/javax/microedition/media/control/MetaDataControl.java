package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for JSR-135's MetaDataControl, which MicroEmulator's MIDP subset lacks: a player's
 * tags, as keys and their values.
 */
public interface MetaDataControl extends Control {

    String[] getKeys();

    String getKeyValue(String key);
}

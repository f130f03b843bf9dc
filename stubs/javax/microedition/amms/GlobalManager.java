package javax.microedition.amms;

/**
 * Stand-in for JSR-234's (AMMS) GlobalManager: it creates effect modules.
 */
public final class GlobalManager {

    public static EffectModule createEffectModule() {
        return new EffectModule();
    }
}

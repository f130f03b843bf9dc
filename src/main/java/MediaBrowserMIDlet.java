import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. The canvas is created once; a later startApp, after the *
 * key sent the app to the background, shows the same canvas again.
 */
public final class MediaBrowserMIDlet extends MIDlet {

    private MediaBrowserCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new MediaBrowserCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

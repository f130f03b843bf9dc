import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator as the phone does, presses keys on its canvas and reads what
 * its screen shows. Each test class has a phone of its own: user.home, whose MicroEmulator file
 * system holds the memory card "card/" and whose record store holds the settings.
 */
public class Phone {

    static File card;
    static MediaBrowserCanvas canvas;

    /** A new phone, with an empty memory card and no settings. */
    static void start(String name) throws Exception {
        File home = new File("target/phones/" + name).getAbsoluteFile();
        delete(home);
        System.setProperty("user.home", home.getPath());
        card = new File(home, ".microemulator/filesystem/card");
        card.mkdirs();
        restart();
    }

    /** Starts the MIDlet again on the same phone, as after a quit. */
    static void restart() throws Exception {
        canvas = null;
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
                "--impl", "org.microemu.cldc.file.FileSystem", "MediaBrowserMIDlet"});
        for (int i = 0; i < 200 && (current() == null || current() == canvas); i++) {
            Thread.sleep(50);
        }
        canvas = (MediaBrowserCanvas) current();
        FolderLoader.waitForListings();
        waitFor("Quit");
    }

    static Object current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** A key held long enough to repeat once. */
    static void hold(int key) {
        canvas.keyPressed(key);
        canvas.keyRepeated(key);
        canvas.keyReleased(key);
    }

    /**
     * The text that paint draws, a line each, in the order drawn. The selected row of the browser
     * is marked "> ", and a picture shows as "[picture W x H]".
     */
    static String screen() {
        final StringBuffer text = new StringBuffer();
        canvas.paint(new Graphics() {
            private int color;
            private boolean selected;

            public void setColor(int rgb) {
                color = rgb;
            }

            public void setFont(javax.microedition.lcdui.Font font) {
            }

            public void fillRect(int x, int y, int width, int height) {
                selected = color == 0x444444;
            }

            public void drawString(String s, int x, int y, int anchor) {
                text.append(selected ? "> " : "").append(s).append('\n');
                selected = false;
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                if (image.getWidth() > 16) {
                    text.append("[picture " + image.getWidth() + " x " + image.getHeight() + "]\n");
                }
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }
        });
        return text.toString();
    }

    /** Waits up to 10 s for the screen to show text, and returns the screen. */
    static String waitFor(String text) throws Exception {
        for (int i = 0; i < 200 && screen().indexOf(text) < 0; i++) {
            Thread.sleep(50);
        }
        String shown = screen();
        if (shown.indexOf(text) < 0) {
            throw new AssertionError("the screen lacks \"" + text + "\":\n" + shown);
        }
        return shown;
    }

    /** Waits for a listing in which name is selected. */
    static void waitForSelected(String name) throws Exception {
        waitFor("> " + name + "\n");
    }

    /**
     * Opens a folder of the card from wherever the browser is: back up to the roots, then the left
     * soft key on each folder of the path in turn.
     */
    static void open(String path) throws Exception {
        FolderLoader.waitForListings();
        for (int i = 0; i < 20 && !screen().startsWith("/\n"); i++) {
            press(-11);
            FolderLoader.waitForListings();
        }
        String shown = "/";
        String[] folders = ("card/" + path).split("/");
        for (int i = 0; i < folders.length; i++) {
            select(folders[i] + "/");
            press(-6);
            FolderLoader.waitForListings();
            shown += folders[i] + "/";
            waitFor(shown + "\n> ..\n");
        }
    }

    /** Opens a folder of the card, selects name in it and presses key. */
    static void choose(String folder, String name, int key) throws Exception {
        open(folder);
        select(name);
        press(key);
    }

    /** Moves the selection to name with the 1 and 8 keys. */
    static void select(String name) throws Exception {
        FolderLoader.waitForListings();
        waitFor(name + "\n");
        press('1');
        for (int i = 0; i < 50 && screen().indexOf("> " + name + "\n") < 0; i++) {
            press('8');
        }
        waitForSelected(name);
    }

    static File file(String path, byte[] data) throws Exception {
        File file = new File(card, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /** A silent WAV file of whole seconds. */
    static File wav(String path, int seconds) throws Exception {
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        AudioInputStream audio = new AudioInputStream(new java.io.ByteArrayInputStream(new byte[8000 * seconds]), format, 8000 * seconds);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        AudioSystem.write(audio, AudioFileFormat.Type.WAVE, data);
        return file(path, data.toByteArray());
    }

    static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }
}

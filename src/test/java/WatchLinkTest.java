import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

/**
 * The watch link on BlueCove's emulated stack: the test is the watch, a second
 * device with a stack of its own, and the MIDlet's BluetoothSppServer answers it.
 */
public class WatchLinkTest {

    /** The phone's service, found once; the watch connects to it again after the link drops. */
    static String url;
    static StreamConnection link;
    static InputStream input;
    static OutputStream output;
    static final StringBuffer received = new StringBuffer();

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("watch");
        BlueCoveImpl.useThreadLocalBluetoothStack();
        connect();
    }

    @After
    public void stopPlaying() throws Exception {
        Phone.press(-11);
    }

    static void connect() throws Exception {
        if (url == null) {
            url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                    new UUID(0x8E771401L), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
        // After a drop the phone needs a moment to listen again, so the watch tries for a while.
        link = null;
        for (int i = 0; link == null; i++) {
            try {
                link = (StreamConnection) Connector.open(url);
            } catch (java.io.IOException ex) {
                if (i == 50) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
        output = link.openOutputStream();
        input = link.openInputStream();
        new Thread() {
            public void run() {
                try {
                    for (int c; (c = input.read()) >= 0;) {
                        received.append((char) c);
                    }
                } catch (Exception ex) {
                }
            }
        }.start();
        Phone.waitFor("(Watch Connected)");
    }

    /** Waits up to 10 s for text to arrive after offset from, and returns all from there. */
    static String await(String text, int from) throws Exception {
        for (int i = 0; i < 200 && received.indexOf(text, from) < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("no " + text + " in " + received.substring(from), received.indexOf(text, from) >= 0);
        return received.substring(from);
    }

    /** Sends one command in one burst, as the watch does, and returns what came back. */
    static String send(String command) throws Exception {
        int from = received.length();
        output.write((command + "\r").getBytes());
        output.flush();
        String reply = await("\r\n", from);
        for (int i = 0; i < 200 && reply.indexOf("OK\r\n") < 0 && reply.indexOf("ERROR\r\n") < 0; i++) {
            Thread.sleep(50);
            reply = received.substring(from);
        }
        return reply;
    }

    /** Asks for the announced text as the watch does, and returns the bitmap's 16 rows. */
    static String[] askForText() throws Exception {
        int from = received.length();
        send("AT*SETBC=192,16,1,\"x2lines\"");
        int at = from + await("*SETBC:0,", from).indexOf("*SETBC:0,");
        String reply = await("\r\n\r\nOK\r\n", at);
        return Watch.bitmap(reply.substring(9, 9 + 768));
    }

    /** Each character's glyph stands at its column, one blank column apart. */
    static void assertLine(String[] rows, int top, int[] codes) {
        int col = 0;
        for (int i = 0; i < codes.length; i++) {
            boolean[] glyph = codes[i] < 140 ? GlyphFont.glyphs[codes[i]] : GlyphFont.glyphs2[codes[i] - 140];
            int width = glyph.length / 8;
            for (int row = 0; row < 8; row++) {
                for (int x = 0; x <= width; x++) {
                    boolean set = x < width && glyph[row * width + x];
                    assertEquals("code " + codes[i] + " row " + row, set ? '#' : '.', rows[top + row].charAt(col + x));
                }
            }
            col += width + 1;
        }
    }

    @Test
    public void atCommandsAreAnsweredAndTheServerWaitsForTheNextWatch() throws Exception {
        assertEquals("\r\n+CIND: 1,0,0,0,4,0,5,0,0,0\r\n\r\nOK\r\n", send("AT+CIND?"));
        assertTrue(send("AT+CIND=?").contains(",(\"message\",(0-1)),"));
        assertTrue(send("AT+CCLK?").matches("\r\n\\+CCLK: \"\\d{4}/\\d\\d/\\d\\d,\\d\\d:\\d\\d:\\d\\d\\+00\"\r\n\r\nOK\r\n"));
        assertEquals("\r\n*SEVOL: 1,4\r\n\r\n*SEVOL: 2,4\r\n\r\n*SEVOL: 3,1\r\n\r\nOK\r\n", send("AT*SEVOL?"));
        assertEquals("\r\n*SEAM: 6101\r\n\r\nOK\r\n", send("AT*SEAM=1"));
        assertEquals("\r\nERROR\r\n", send("AT*SEAUDIO"));
        assertEquals("\r\nOK\r\n", send("AT+UNKNOWN"));
        // A first byte that arrives before the rest of its command is kept for it.
        output.write('A');
        output.flush();
        Thread.sleep(300);
        assertEquals("\r\n+CIND: 1,0,0,0,4,0,5,0,0,0\r\n\r\nOK\r\n", send("T+CIND?"));

        input.close();
        output.close();
        link.close();
        Phone.waitFor("(Watch Disconnected)");
        connect();
        assertEquals("\r\nOK\r\n", send("ATE0"));
    }

    @Test
    public void theWatchButtonsActOnWhatPlays() throws Exception {
        Phone.wav("buttons/a.wav", 30);
        Phone.wav("buttons/b.wav", 30);
        Phone.choose("buttons", "a.wav", '5');
        Phone.waitFor("\na.wav\n00:0");
        Phone.waitFor("00:30\nVolume: 50 %");
        send("AT*SEVOL=3,5");
        Phone.waitFor("Volume: 60 %");
        send("AT*SEVOL=3,2");
        Phone.waitFor("Volume: 50 %");
        assertTrue(send("AT*SEVOL?").contains("*SEVOL: 3,2\r\n"));

        send("AT*SEMP=1");
        String paused = Phone.screen();
        Thread.sleep(1500);
        assertEquals(paused, Phone.screen());
        send("AT*SEAVRC=68");
        Phone.waitFor("\na.wav\n00:02\n");

        send("AT*SEAVRC=75");
        Phone.waitFor("\nb.wav\n00:0");
        send("AT*SEAVRC=76");
        Phone.waitFor("\na.wav\n00:0");
    }

    @Test
    public void theTitleAndArtistOfWhatPlaysComeBackAsABitmap() throws Exception {
        Phone.file("tags/a.mp3", PlayerTest.mp3Data());
        Phone.open("tags");
        Phone.select("a.mp3");
        int from = received.length();
        Phone.press(-6);
        await("\r\n*SEMMII: 2,\"x2lines\"\r\n", from);
        String[] rows = askForText();
        assertLine(rows, 0, new int[] {28, 55, 54, 47});
        assertLine(rows, 8, new int[] {11, 41, 54, 44});
    }

    @Test
    public void lettersFromCode140OnDrawTheirOwnGlyphs() throws Exception {
        BluetoothSppServer.announceX2Lines("A\u03a9b\u03b1", "\u00e9\u00d8\u05d0\u0159");
        String[] rows = askForText();
        assertLine(rows, 0, new int[] {10, 153, 42, 154});
        assertLine(rows, 8, new int[] {239, 201, 228, 263});
    }
}

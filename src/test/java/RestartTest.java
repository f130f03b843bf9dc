import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Start and quit: what the right soft key saves, the next start finds again.
 */
public class RestartTest {

    @Test
    public void startShowsTheRootsAndTheNextStartResumesWhatQuitSaved() throws Exception {
        Phone.start("restart");
        String shown = Phone.screen();
        assertTrue(shown, shown.equals("/\n> card/\nOpen\n" + StatusHolder.status + "\nQuit\n"));

        Phone.wav("album/a.wav", 30);
        Phone.wav("album/b.wav", 30);
        Phone.choose("album", "a.wav", '5');
        Phone.waitFor("00:30\nVolume: 50 %");
        Phone.press('2');
        Phone.press(-4);
        Phone.waitFor("\nb.wav\n00:00\n00:30\nVolume: 60 %");
        Phone.press(-7);

        Phone.restart();
        Phone.waitFor("/card/album/\nb.wav\n00:0");
        Phone.waitFor("00:30\nVolume: 60 %");

        // A saved folder that can no longer be listed lists the roots.
        Phone.press(-7);
        Phone.delete(new File(Phone.card, "album"));
        Phone.restart();
        Phone.waitFor("/\n> card/\nOpen");
    }

}

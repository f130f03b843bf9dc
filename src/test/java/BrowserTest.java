/*
 * Drives the MIDlet's canvas by keys on folders that each test writes to the card, and checks the
 * text that Phone.screen reads from paint. All tests share the phone started once below, so the
 * card, the settings and the folder shown carry over from one test to the next; each test
 * therefore works in a folder of its own name and reaches it with Phone.open, which first backs up
 * to the roots. Listings, pictures and deletes finish on other threads, so checks poll with
 * Phone.waitFor, or first call FolderLoader.waitForListings, instead of reading the screen once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Browsing, pictures, deleting, the info screen, the * key and the back key, through the keys of
 * the MIDlet's canvas on folders that each test makes.
 */
public class BrowserTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // One phone for the whole class, with an empty card and no settings at the start.
        Phone.start("browser");
    }

    /**
     * Encodes an all-black PNG of the given size, so picture tests have real image data whose
     * dimensions they know.
     */
    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", data);
        return data.toByteArray();
    }

    @Test
    public void listsFoldersThenMediaAndMovesTheSelection() throws Exception {
        // The listing asserted below puts folders before files and orders names without regard to
        // case (A/ before c/, b.mp3 before D.JPG before e.wav), and notes.txt and the nameless
        // .mp3 do not appear between them.
        Phone.file("browse/b.mp3", new byte[1]);
        Phone.file("browse/A/x.txt", new byte[1]);
        new File(Phone.card, "browse/c").mkdirs();
        Phone.file("browse/notes.txt", new byte[1]);
        Phone.file("browse/.mp3", new byte[1]);
        Phone.file("browse/D.JPG", new byte[1]);
        Phone.file("browse/e.wav", new byte[1]);
        Phone.open("browse");
        assertTrue(Phone.screen().startsWith("/card/browse/\n> ..\nA/\nc/\nb.mp3\nD.JPG\ne.wav\nOpen\n"));
        // 8 moves down one, 9 jumps to the last entry, 2 moves up one and 1 jumps to "..", while
        // the label under the list follows the kind selected: Open, Play or View.
        Phone.press('8');
        Phone.waitForSelected("A/");
        Phone.press('9');
        Phone.waitForSelected("e.wav");
        Phone.waitFor("Play");
        Phone.press('2');
        Phone.waitForSelected("D.JPG");
        Phone.waitFor("View");
        Phone.press('1');
        Phone.waitForSelected("..");

        Phone.select("A/");
        // The left soft key opens A/; in the new folder ".." is selected, so a second press goes
        // back up with A/ selected again.
        Phone.press(-6);
        Phone.waitFor("/card/browse/A/\n> ..\nOpen");
        Phone.press(-6);
        Phone.waitFor("/card/browse/\n..\n> A/\n");

        // More entries than rows: the window scrolls with the selection.
        for (int i = 10; i < 60; i++) {
            // Fifty files plus ".." are more than the screen has rows.
            Phone.file("long/" + i + ".wav", new byte[1]);
        }
        Phone.open("long");
        assertFalse(Phone.screen().contains("59.wav"));
        Phone.press('9');
        Phone.waitForSelected("59.wav");
        // Once 9 selects 59.wav, the window has scrolled ".." out of sight; 1 scrolls it back and
        // 59.wav out.
        assertFalse(Phone.screen().contains("\n..\n"));
        Phone.press('1');
        Phone.waitForSelected("..");
        assertFalse(Phone.screen().contains("59.wav"));
    }

    @Test
    public void showsAPictureScaledToFitAndABrokenOneAsAnError() throws Exception {
        // Text bytes cannot be decoded, so ImageThread reports an error; 5 dismisses it and leaves
        // broken.png selected.
        Phone.file("pics/broken.png", "not a picture".getBytes());
        Phone.file("pics/wide.png", png(1000, 100));
        Phone.choose("pics", "broken.png", '5');
        Phone.waitFor("An error has occured: ");
        Phone.press('5');
        Phone.waitForSelected("broken.png");

        Phone.select("wide.png");
        Phone.press(-6);
        int width = Phone.canvas.getWidth();
        // fit bounds the 1000 x 100 picture by the canvas width and keeps its proportions; on a
        // 240 pixel wide canvas, 100 * 240 / 1000 gives [picture 240 x 24].
        String shown = Phone.waitFor("[picture " + width + " x " + (100 * width / 1000) + "]");
        assertFalse(shown.contains("error"));
        Phone.press(-6);
        Phone.waitForSelected("wide.png");
    }

    @Test
    public void threeKeyShowsTheLastPictureOfTheLastFolderListed() throws Exception {
        Phone.file("info/a.wav", new byte[1]);
        Phone.file("info/z.png", png(40, 30));
        Phone.open("info");
        // Back lists /card/, yet 3 still shows z.png from info/, at its own 40 x 30, and 5 returns
        // to /card/.
        Phone.press(-11);
        Phone.waitFor("/card/\n");
        Phone.press('3');
        Phone.waitFor("[picture 40 x 30]");
        Phone.press('5');
        Phone.waitFor("/card/\n");
    }

    @Test
    public void zeroDeletesTheEntryOnlyOnceConfirmed() throws Exception {
        File picture = Phone.file("del/a.png", new byte[1]);
        Phone.file("del/b.wav", new byte[1]);
        File full = Phone.file("del/full/x.txt", new byte[1]).getParentFile();
        // 0 asks for confirmation, a second 0 cancels and the file stays; 0 then 5 confirms, and
        // b.wav moves into the place of the deleted entry.
        Phone.choose("del", "a.png", '0');
        Phone.waitFor("Delete file: \na.png\n");
        Phone.press('0');
        Phone.waitForSelected("a.png");
        assertTrue(picture.exists());

        Phone.press('0');
        Phone.press('5');
        Phone.waitFor("/card/del/\n..\nfull/\n> b.wav\n");
        assertFalse(picture.exists());

        // A folder that is not empty stays, and so does the prompt.
        Phone.select("full/");
        // full/ holds x.txt, so the delete fails and DeleteThread returns before deleteSelected;
        // the pause gives the worker time to fail before the prompt is checked.
        Phone.press('0');
        Phone.press('5');
        Thread.sleep(500);
        Phone.waitFor("Delete file: \nfull/\n");
        assertTrue(full.exists());
        Phone.press(-6);
        Phone.waitForSelected("full/");

        // 0 on ".." deletes the folder shown; the parent, grown long enough to take a while to
        // list, is listed without it.
        File old = new File(Phone.card, "up/old");
        old.mkdirs();
        Phone.open("up/old");
        // The 800 files are added after up/old is shown, so the parent listing that follows the
        // delete is slow, and the check at the end holds only once that listing has replaced the
        // prompt.
        for (int i = 100; i < 900; i++) {
            Phone.file("up/" + i + ".wav", new byte[1]);
        }
        Phone.press('0');
        Phone.waitFor("Delete file: \n/card/up/old/\n");
        Phone.press('5');
        Phone.waitFor("/card/up/\n..\n> 100.wav\n");
        assertFalse(old.exists());
        assertFalse(Phone.screen().contains("Delete file"));

        // Deleting the track that plays stops it and plays the one that moves into its place.
        File track = Phone.wav("del/b.wav", 30);
        Phone.wav("del/c.wav", 30);
        Phone.choose("del", "b.wav", -6);
        Phone.waitFor("\nb.wav\n00:0");
        Phone.press('0');
        Phone.press('5');
        Phone.waitFor("/card/del/\nc.wav\n00:0");
        assertFalse(track.exists());
    }

    @Test
    public void hashKeyOpensAndClosesTheInfoScreen() throws Exception {
        // An empty path opens card/ alone, so the screen shows /card/.
        Phone.open("");
        Phone.press('#');
        Phone.waitFor("Supported formats:");
        Phone.press('#');
        Phone.waitFor("/card/\n> ..\n");
        // Select closes it too, and leaves the folder selected behind it unopened.
        Phone.press('#');
        Phone.waitFor("Supported formats:");
        Phone.press('5');
        // Waiting for listings first makes sure that any listing started by 5 has finished before
        // the screen is checked.
        FolderLoader.waitForListings();
        Phone.waitFor("/card/\n> ..\n");
    }

    @Test
    public void backKeyLeavesEachScreen() throws Exception {
        Phone.wav("back/a.wav", 30);
        Phone.file("back/b.png", png(20, 20));
        // Back leaves the player, the picture, the delete prompt and the info screen in turn, each
        // time to the listing with the same entry selected, and finally climbs to /card/ with
        // back/ selected.
        Phone.choose("back", "a.wav", -6);
        Phone.waitFor("Volume: ");
        Phone.press(-11);
        Phone.waitFor("> a.wav\nb.png\nPlay");
        Phone.press('8');
        Phone.press('5');
        Phone.waitFor("[picture 20 x 20]");
        Phone.press(-11);
        Phone.waitFor("> b.png\nView");
        Phone.press('0');
        Phone.waitFor("Delete file: ");
        Phone.press(-11);
        Phone.waitFor("> b.png\nView");
        Phone.press('#');
        Phone.waitFor("Supported formats:");
        Phone.press(-11);
        Phone.waitFor("> b.png\nView");
        Phone.press(-11);
        Phone.waitFor("/card/\n..\n> back/\n");
    }

    @Test
    public void starKeyLeavesTheSameCanvasForTheNextStart() throws Exception {
        Phone.open("");
        Object shown = Phone.current();
        Phone.press('*');
        // Pausing and starting through the bridge acts as the next start; startApp shows the
        // canvas it already has, so the same object is current and the listing is unchanged.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        assertEquals(shown, Phone.current());
        assertTrue(Phone.screen().startsWith("/card/\n> ..\n"));
    }
}

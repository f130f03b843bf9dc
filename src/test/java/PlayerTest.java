/*
 * Plays through the canvas's keys and checks the playback screen: the file name, the elapsed time
 * and the length, the volume, tags, the equalizer and errors. Audio comes from Phone.wav, silent 8
 * kHz, 8-bit mono files of whole seconds, so a file's length is known, plus an MP3 tagged title
 * "Song" and artist "Band". The class has a phone of its own, and each test plays from a folder of
 * its own name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing through the keys of the MIDlet's canvas, on silent WAV files that
 * the tests make and an MP3 with title and artist tags.
 */
public class PlayerTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("player");
    }

    @After
    public void stopPlaying() throws Exception {
        // Runs even after a failed test, so the next one starts from a listing instead of the
        // playback screen.
        Phone.press(-11);
    }

    /** A short MP3 whose tags are title "Song" and artist "Band". */
    static byte[] mp3Data() throws Exception {
        // Read from the root of the test classpath in one read, sized by available().
        InputStream in = PlayerTest.class.getResourceAsStream("/tagged.mp3");
        byte[] data = new byte[in.available()];
        in.read(data);
        return data;
    }

    /** The elapsed time that the playback screen shows. */
    static String elapsed() {
        // The playback screen's lines are the folder, the file name and then the elapsed time, so
        // index 2 is the elapsed time.
        return Phone.screen().split("\n")[2];
    }

    @Test
    public void leftSoftKeyPlaysOneTrackWithItsTags() throws Exception {
        Phone.file("one/a.mp3", mp3Data());
        Phone.wav("one/b.wav", 1);
        Phone.choose("one", "a.mp3", -6);
        // The tags show as title and artist lines, and 00:03 is the length.
        String shown = Phone.waitFor("title: Song\nartist: Band\n");
        assertTrue(shown.startsWith("/card/one/\na.mp3\n00:0"));
        assertTrue(shown.contains("\n00:03\n"));
        assertTrue(shown.contains("\nVolume: "));
        // The left soft key stops playback and lists the folder; after the pause, a.mp3 is still
        // selected, since a track started this way is played alone.
        Phone.press(-6);
        Phone.waitFor("> a.mp3\n");
        Thread.sleep(300);
        assertTrue(Phone.screen().contains("> a.mp3\nb.wav\nPlay"));
    }

    @Test
    public void selectPlaysOnUntilTheEndOfTheList() throws Exception {
        Phone.wav("on/a.wav", 1);
        Phone.wav("on/b.wav", 1);
        // 5 on a track plays it and then each later track, here a then b, and after the last ends
        // it lists the folder with b.wav selected; 1.5 s, more than b.wav's 1 s, shows that
        // nothing more starts.
        Phone.choose("on", "a.wav", '5');
        Phone.waitFor("/card/on/\na.wav\n");
        Phone.waitFor("/card/on/\nb.wav\n");
        Phone.waitFor("> b.wav\nPlay");
        Thread.sleep(1500);
        assertTrue(Phone.screen().contains("> b.wav\nPlay"));
    }

    @Test
    public void selectOnAFolderPlaysItAndItsSubfoldersThenClimbsOut() throws Exception {
        Phone.wav("dir/album/1.wav", 1);
        Phone.wav("dir/album/sub/2.wav", 1);
        Phone.wav("dir/later.wav", 1);
        // 5 on a folder plays its entries in listing order, folders first, so sub/2.wav comes
        // before 1.wav, then it lists dir/ with album/ selected and does not go on to later.wav.
        Phone.choose("dir", "album/", '5');
        Phone.waitFor("/card/dir/album/sub/\n2.wav\n");
        Phone.waitFor("/card/dir/album/\n1.wav\n");
        Phone.waitFor("/card/dir/\n..\n> album/\nlater.wav\nOpen");
        Thread.sleep(1500);
        assertTrue(Phone.screen().contains("> album/\nlater.wav\nOpen"));
    }

    @Test
    public void selectPausesAndResumes() throws Exception {
        Phone.wav("pause/a.wav", 30);
        Phone.choose("pause", "a.wav", -6);
        Phone.waitFor("\n00:01\n");
        // While playing, 5 pauses, and the elapsed time stays put for 1.5 s; 5 again resumes,
        // reaching 00:03.
        Phone.press('5');
        String paused = elapsed();
        Thread.sleep(1500);
        assertEquals(paused, elapsed());
        Phone.press('5');
        Phone.waitFor("\n00:03\n");
    }

    @Test
    public void upAndDownChangeTheVolumeInStepsOfTen() throws Exception {
        Phone.wav("volume/a.wav", 30);
        Phone.choose("volume", "a.wav", -6);
        // The volume starts at 50 % and moves in steps of 10; holding -1 repeats once, giving two
        // steps (60 to 80), four more presses stop at 100 instead of 120, and eleven down stop at
        // 0.
        Phone.waitFor("00:30\nVolume: 50 %");
        Phone.press('2');
        Phone.waitFor("Volume: 60 %");
        Phone.hold(-1);
        Phone.waitFor("Volume: 80 %");
        for (int i = 0; i < 4; i++) {
            Phone.press('2');
        }
        Phone.waitFor("Volume: 100 %");
        for (int i = 0; i < 11; i++) {
            Phone.press(-2);
        }
        Phone.waitFor("Volume: 0 %");
    }

    @Test
    public void holdingFourAndSixSeeksAndPausesAtEitherEnd() throws Exception {
        Phone.wav("seek/a.wav", 15);
        Phone.choose("seek", "a.wav", -6);
        Phone.waitFor("\n00:15\n");
        // On a 15 s file, holding 6 shows 00:10, and two holds of -3 go back to 00:00, where
        // playback stays paused; after 5, two holds of -4 reach the end, showing 00:15 twice, and
        // it stays there.
        Phone.hold('6');
        Phone.waitFor("\n00:10\n");
        Phone.hold(-3);
        Phone.hold(-3);
        Phone.waitFor("\n00:00\n");
        Thread.sleep(1500);
        assertEquals("00:00", elapsed());

        Phone.press('5');
        Phone.hold(-4);
        Phone.hold(-4);
        Phone.waitFor("\n00:15\n00:15\n");
        Thread.sleep(1500);
        assertTrue(Phone.screen().contains("\n00:15\n00:15\n"));
    }

    @Test
    public void tapsOnSixAndFourSkipToTheNextAndPreviousTrack() throws Exception {
        Phone.wav("skip/a.wav", 30);
        Phone.wav("skip/b.wav", 30);
        Phone.wav("skip/c.wav", 30);
        Phone.choose("skip", "b.wav", '5');
        Phone.waitFor("\nb.wav\n00:00\n00:30\n");
        // A tap on 6 starts the next track and a tap on 4 the previous one, each from 00:00.
        Phone.press('6');
        Phone.waitFor("\nc.wav\n00:00\n00:30\n");
        Phone.press('4');
        Phone.waitFor("\nb.wav\n00:00\n00:30\n");
    }

    @Test
    public void sevenOpensTheEqualizerWhoseLevelsStopAtZeroAndHundred() throws Exception {
        Phone.wav("eq/a.wav", 30);
        Phone.choose("eq", "a.wav", -6);
        Phone.waitFor("00:30\nVolume: ");
        // 7 opens the equalizer with both levels at 50 %; six presses of 2 stop bass at 100, -2
        // lowers it to 90, 6 raises treble to 60, and seven of -3 stop it at 0; 7 again returns to
        // playback.
        Phone.press('7');
        String shown = Phone.waitFor("Equalizer\nBass: 50 %\nTreble: 50 %\n");
        assertFalse(shown.contains("not supported"));
        for (int i = 0; i < 6; i++) {
            Phone.press('2');
        }
        Phone.waitFor("Bass: 100 %");
        Phone.press(-2);
        Phone.waitFor("Bass: 90 %");
        Phone.press('6');
        Phone.waitFor("Treble: 60 %");
        for (int i = 0; i < 7; i++) {
            Phone.press(-3);
        }
        Phone.waitFor("Treble: 0 %");
        Phone.press('7');
        Phone.waitFor("00:30\nVolume: ");
    }

    @Test
    public void aFileThatIsNotAudioShowsTheError() throws Exception {
        // Text bytes under an .mp3 name fail in PlayerThread.run, and the error screen names the
        // file's URL.
        Phone.file("bad/noise.mp3", "not an mp3 at all".getBytes());
        Phone.choose("bad", "noise.mp3", -6);
        Phone.waitFor("An error has occured: \nCannot play file:///card/bad/noise.mp3");
    }
}

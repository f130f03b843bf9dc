package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the phone's media engine, in place of MicroEmulator's Manager (whose
 * createPlayer(String) returns null). The file is read through FileConnection and its format,
 * length and tags through Java Sound (WAV, AU and AIFF; MP3 through mp3spi). The player it gives
 * is silent: only its clock runs.
 */
public final class Manager {

    public static Player createPlayer(String locator) throws MediaException {
        try {
            FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
            try {
                InputStream input = new BufferedInputStream(file.openInputStream());
                try {
                    return new FilePlayer(AudioSystem.getAudioFileFormat(input), file.fileSize());
                } finally {
                    input.close();
                }
            } finally {
                file.close();
            }
        } catch (Exception ex) {
            throw new MediaException("Cannot play " + locator + ": " + ex.getMessage());
        }
    }
}

/*
 * A full-screen canvas that browses folders for audio and image files, plays audio, shows
 * pictures, confirms deletions and adjusts an equalizer, with the integer screenState choosing
 * both what paint draws and what each key does. The constructor restores saved settings, then
 * starts a repaint loop (run), a Bluetooth server and a startup task. Folder listings enter
 * through setFiles, which filters, sorts and reselects the remembered entry, and may resume or
 * continue playlist playback. Worker threads report back through initPlayer, readMetadata,
 * onPlaybackEnded, onImageLoaded, showImageError and deleteSelected. Most playback and navigation
 * state is static, so the public static commands near the end can drive playback without a canvas
 * reference.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.amms.EffectModule;
import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Instance fields hold drawing resources and per-canvas state, while the static fields form one
 * shared playback and navigation state that the static helpers and commands change directly.
 */
public final class MediaBrowserCanvas extends Canvas implements Runnable {

    private MIDlet midlet;
    private int screenWidth;
    private int screenHeight;
    private Image folderIcon, fileIcon;
    private Image downArrowIcon, upArrowIcon, pauseIcon, playIcon;
    /**
     * The medium font sizes the header, footer and playback lines (fontHeight), while the small
     * font spaces the browser rows (lineHeight).
     */
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int fontHeight, lineHeight, charWidth;
    /**
     * The browser window shows entries from topIndex up to, but not including, bottomIndex;
     * setFiles, selectByName, moveUp, moveDown and sizeChanged all keep bottomIndex - topIndex
     * equal to visibleRowCount.
     */
    private static int topIndex;
    private static int bottomIndex;
    private int visibleRowCount;
    private static int selectedIndex = 0;
    private String currentPath = "/";
    /**
     * Names shown in the browser: ".." comes first except at the root, and directory names end in
     * "/"; selectedIndex indexes into this vector.
     */
    private static Vector entries = new Vector();
    /**
     * Mirrors entries.size() after setFiles and deleteSelected; drawBrowser uses it to stop
     * drawing rows past the end of the list.
     */
    private int entryCount = 0;
    private Thread uiThread = null;
    private boolean quitRequested = false;
    private static PlayerThread playerThread = null;
    private ImageThread imageThread = null;
    private DeleteThread deleteThread = null;
    /**
     * True from startPlayback until stopPlayback or onPlaybackEnded; while it is true, the up and
     * down keys change the volume instead of moving the selection.
     */
    private static boolean isPlaying = false;
    private boolean imageLoaded = false;
    private static boolean isAudioSelected = false;
    private static boolean isImageSelected = false;
    private static boolean isFolderSelected = false;
    protected Overlay overlay = null;
    /**
     * Set by keyRepeated during volume changes and seeking so the release of 4 or 6 restarts the
     * player instead of skipping a track; every key handler clears it again.
     */
    private static boolean keyHeld = false;
    private static boolean isPaused = false;
    /**
     * When no playlist is active, a finished track moves the selection one entry down and plays or
     * shows that entry; it is saved as "S" or "N" on quit.
     */
    private static boolean autoAdvance = false;
    /**
     * Direction for playlist stepping: true searches forward for the next track or folder, false
     * steps back.
     */
    private static boolean playNextMode = true;
    /**
     * True only until the first setFiles call, which may resume the track that was saved on quit.
     */
    private static boolean firstLoad = false;
    /**
     * While true, onPlaybackEnded does nothing; it is set on quit and before stopping a track that
     * is about to be deleted, and deleteSelected clears it.
     */
    private static boolean suppressNavigation = false;
    /**
     * Last file played or viewed, or, after moving up a level, the name of the folder just left;
     * setFiles reselects it and the quit handler saves it.
     */
    private static String currentFileName;
    /**
     * Player position in microseconds, captured on pause or seek and restored on resume.
     */
    private static long savedMediaTime;
    private static int volume;
    /**
     * Length of the current track in whole seconds; 0 means unknown, and paint then leaves the
     * progress bar empty.
     */
    private static long mediaDuration = 0;
    private static String errorMessage;
    private static String imageErrorMessage;
    private static String selectedFileName;
    /**
     * Folder being played in sequence, built as currentPath plus a folder name; null means no
     * playlist.
     */
    private static String playlistPath;
    /**
     * File URL of the picture that key 3 shows; setFiles replaces it with the last listed entry
     * whenever that entry is an image.
     */
    private static String infoFilePath;
    private Image currentImage;
    /**
     * metadataKeys and metadataValues are parallel arrays filled by readMetadata and cleared when
     * playback ends.
     */
    private static String[] metadataKeys;
    private static String[] metadataValues;
    /**
     * 0 browser, 1 playback, 2 image view, 3 image loading, 4 delete confirmation, 5 info text, 6
     * info image (playback may continue underneath), 7 info image loading, 8 equalizer; paint
     * draws the browser for 0 and for any other unlisted value.
     */
    private static int screenState = 0;
    /**
     * State the delete and info screens return to; rememberScreenState never stores a transient
     * state (3, 4, 5 or 7) here.
     */
    private static int previousScreenState = 0;
    private EqualizerControl equalizerControl;
    private EffectModule effectModule = null;
    /**
     * bassLevel and trebleLevel are percentages clamped to 0–100 by adjustEqualizer and applied to
     * each new player in initPlayer.
     */
    private int bassLevel = 50;
    private int trebleLevel = 50;
    private static BluetoothSppServer watchServer = null;

    /**
     * Title and artist most recently sent over Bluetooth by run.
     */
    private String lastShownTitle = "";
    private String lastShownArtist = "";

    /**
     * Written by readMetadata on the player's side and read by run; metadataReady stays false
     * while a new pair is being built, so run never sends a half-updated pair.
     */
    private String metadataTitle   = "";
    private String metadataArtist  = "";
    private boolean metadataReady;

    public MediaBrowserCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        overlay = new Overlay(this);
        screenWidth = getWidth();
        screenHeight = getHeight();
        fontHeight = mediumFont.getHeight();
        lineHeight = smallFont.getHeight();
        charWidth = mediumFont.charWidth('w');
        topIndex = 0;
        // Four medium-font heights are kept free of browser rows; for example, a 320-pixel height
        // with fontHeight 20 and lineHeight 16 gives (320 - 80) / 16 = 15 rows.
        visibleRowCount = (screenHeight - fontHeight * 4) / lineHeight;
        bottomIndex = visibleRowCount;

        currentPath = Settings.get(Settings.LAST_PATH);
        if (currentPath == null || currentPath.length() < 1)
            currentPath = "/";

        String v;
        // A saved volume must parse as an integer; a missing or empty value falls back to 50
        // percent.
        if ((v = Settings.get(Settings.VOLUME)) != null && v.length() >= 1)
            volume = Integer.valueOf(v);
        else
            volume = 50;

        currentFileName = Settings.get(Settings.LAST_FILE);

        // An empty saved playlist becomes null, so the null checks elsewhere can mean "no
        // playlist".
        if ((playlistPath = Settings.get(Settings.PLAYLIST_PATH)) == null || "".equals(playlistPath)) {
            playlistPath = null;
        } else {
            playNextMode = true;
        }

        autoAdvance = "S".equals(Settings.get(Settings.AUTO_ADVANCE));
        infoFilePath = Settings.get(Settings.INFO_FILE_PATH);
        firstLoad = true;

        screenState = 0;

        // A failed icon load is only logged; the remaining icons stay null.
        try {
            folderIcon = Image.createImage("/folder.JPG");
            fileIcon = Image.createImage("/file.PNG");
            downArrowIcon = Image.createImage("/downArrow.PNG");
            upArrowIcon = Image.createImage("/upArrow.PNG");
            playIcon = Image.createImage("/play.PNG");
            pauseIcon = Image.createImage("/pause.PNG");
        } catch (Exception ex) {
            System.out.println("LoadProgramImages:" + ex.toString());
        }

        // The repaint loop starts before the Bluetooth server and the startup task, so the canvas
        // is already drawing while those start up.
        uiThread = new Thread(this);
        uiThread.start();

        watchServer = new BluetoothSppServer();
        watchServer.start();

        new Thread(new StartupTask(this)).start();
    }

    /**
     * Repaints continually until the quit handler sets quitRequested, and pushes each new title
     * and artist pair to the Bluetooth server.
     */
    public final void run() {
        while (!quitRequested) {
            repaint();
            // The strings are compared by reference, so each new String object that readMetadata
            // stores counts as a change and is announced once, then remembered.
            if (metadataReady &&
                    (metadataTitle != lastShownTitle ||
                     metadataArtist != lastShownArtist)) {

                BluetoothSppServer.announceX2Lines(metadataTitle,
                                                   metadataArtist);

                lastShownTitle  = metadataTitle;
                lastShownArtist = metadataArtist;
            }
            try {
                // The 10 ms pause bounds the loop to roughly a hundred repaints a second.
                Thread.sleep(10);
            } catch (Exception ignored) {
            }
        }
    }

    protected final void sizeChanged(int w, int h) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        visibleRowCount = (screenHeight - fontHeight * 4) / lineHeight;
        // The window is refitted to the new row count with the selection still in view.
        bottomIndex = selectedIndex < visibleRowCount ? visibleRowCount : selectedIndex + 1;
        topIndex = bottomIndex - visibleRowCount;
    }

    /**
     * Clears the screen, draws the body for the current screenState inside a try that swallows any
     * failure, then always draws the status header, the two divider lines and the Quit label.
     */
    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.setFont(mediumFont);

        try {
            switch (screenState) {
                case 1: {
                    int lineNum = 0;
                    if (errorMessage != null && !errorMessage.equals("")) {
                        g.drawString("An error has occured: ", 5, fontHeight + lineNum++ * fontHeight, 0);
                        g.drawString(errorMessage, 5, fontHeight + lineNum++ * fontHeight, 0);
                        g.setColor(0xffffff);
                        g.drawString("Stop", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        // t is the player position in whole seconds; it stays 0 when there is no
                        // player yet.
                        long t = 0;
                        try {
                            t = playerThread.player.getMediaTime() / 1000000;
                        } catch (Exception ex) {
                        }
                        int barW = screenWidth - 25;
                        long bw = 0;
                        if (mediaDuration != 0) {
                            // Fills the bar in proportion to elapsed time; for example, a
                            // 240-pixel width gives barW 215, and at 60 s of a 240 s track the
                            // fill is 60 * 212 / 240 = 53 pixels.
                            bw = (t * (barW - 3)) / mediaDuration;
                        }
                        g.drawString(currentPath, 5, fontHeight + lineNum++ * fontHeight, 0);
                        g.drawString(currentFileName, 5, fontHeight + lineNum++ * fontHeight, 0);
                        g.drawString(formatTime(t), 5, fontHeight + lineNum++ * fontHeight, 0);
                        g.drawString(formatTime(mediaDuration), screenWidth, fontHeight + lineNum * fontHeight, Graphics.RIGHT | Graphics.BOTTOM);
                        // y is the top of the progress bar, and the play or pause icon sits just
                        // to its left.
                        int y = 3 + fontHeight + lineNum++ * fontHeight;
                        g.drawRect(22, y, barW, 10);
                        g.fillRect(24, y + 2, (int) bw, 7);

                        if (!isPaused)
                            g.drawImage(playIcon, 5, y - 2, 0);
                        else
                            g.drawImage(pauseIcon, 5, y - 2, 0);

                        String volStr = "Volume: " + volume + " %";
                        g.drawString(volStr, 5, fontHeight + lineNum++ * fontHeight, 0);

                        if (metadataKeys != null) {
                            for (int i = 0; i < metadataValues.length; i++) {
                                // A metadata line is drawn only if its value is under 512
                                // characters and the line still fits above the footer, so long
                                // tags are skipped instead of wrapped.
                                if (metadataValues[i].length() < 512 &&
                                    fontHeight + (lineNum + 1) * fontHeight < screenHeight - fontHeight) {
                                    g.drawString(metadataKeys[i] + ": " +
                                                 metadataValues[i],
                                                 5,
                                                 fontHeight + lineNum++ * fontHeight, 0);
                                }
                            }
                        }

                        g.setColor(0xffffff);
                        // The left soft-key label matches what keyReleased does on that key: stop
                        // while playing, play otherwise.
                        if (isPlaying)
                            g.drawString("Stop", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                        else
                            g.drawString("Play", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
                }
                case 2:
                case 6: {
                    if (imageErrorMessage != null && !imageErrorMessage.equals("")) {
                        int lineNum = 0;
                        g.drawString("An error has occured: ", 5, fontHeight + lineNum++ * fontHeight, 0);
                        g.drawString(imageErrorMessage, 5, fontHeight + lineNum++ * fontHeight, 0);
                        g.setColor(0xffffff);
                        g.drawString("Stop", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    } else if (currentImage != null) {
                        g.drawImage(currentImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        g.setColor(0xffffff);
                        g.drawString("Stop", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
                }
                case 3:
                case 7: {
                    try {
                        g.setColor(0xffffff);
                        g.drawString("Loading...", screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
                case 4: {
                    // The confirmation names the entry selected now; ".." stands for the current
                    // folder itself.
                    String itemName = ((String) entries.elementAt(selectedIndex));
                    if (itemName.equals("..")) {
                        itemName = currentPath;
                    }
                    int row = 0;
                    g.drawString(currentPath, 5, fontHeight + row++ * fontHeight, 0);
                    g.drawString("Delete file: ", 5, fontHeight + row++ * fontHeight, 0);
                    g.drawString(itemName, 5, fontHeight + row++ * fontHeight, 0);
                    row++;
                    g.drawString("Confirm: OK or 5", 5, fontHeight + row++ * fontHeight, 0);
                    g.drawString("Cancel: Stop or 0", 5, fontHeight + row++ * fontHeight, 0);
                    g.setColor(0xffffff);
                    g.drawString("Stop", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                }
                case 5: {
                    int row = 1;
                    g.drawString("Rockola Info", screenWidth / 2, fontHeight + row++ * fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString("Supported formats:", 5, fontHeight + row++ * fontHeight, 0);
                    g.drawString("- Audio:", 5, fontHeight + row++ * fontHeight, 0);
                    g.drawString("MP3, AMR, WAV, MID,", 5, fontHeight + row++ * fontHeight, 0);
                    g.drawString("WMA, WMA9, M4A and MP4", 5, fontHeight + row++ * fontHeight, 0);
                    g.drawString("- Photo:", 5, fontHeight + row++ * fontHeight, 0);
                    g.drawString("JPG, PNG, GIF, BMP", 5, fontHeight + row++ * fontHeight, 0);
                    row++;
                    g.drawString("More info:", 5, fontHeight + row++ * fontHeight, 0);
                    g.drawString("player-project.example", 5, fontHeight + row++ * fontHeight, 0);
                    g.drawString("www.vendor.example", 5, fontHeight + row++ * fontHeight, 0);
                    g.setColor(0xffffff);
                    g.drawString("Stop", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                }
                case 8: {
                    int row = 1;
                    g.drawString("Equalizer", screenWidth / 2, fontHeight + row++ * fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString("Bass: " + bassLevel + " %", 5, fontHeight + row++ * fontHeight, 0);
                    g.drawString("Treble: " + trebleLevel + " %", 5, fontHeight + row++ * fontHeight, 0);
                    row++;
                    if (equalizerControl == null) {
                        g.drawString("Equalizer is not supported.", 5, fontHeight + row++ * fontHeight, 0);
                    }
                    g.drawString("Stop", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                }
                default: {
                    drawBrowser(g);
                    break;
                }
            }
        } catch (Exception ex) {
        }

        // Drawn after the body so the header and footer stay visible on every screen.
        g.setColor(0xffffff);
        g.drawString(StatusHolder.status, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawLine(0, fontHeight, screenWidth, fontHeight);
        g.drawLine(0, screenHeight - fontHeight, screenWidth, screenHeight - fontHeight);
        g.drawString("Quit", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Lists the visible slice of entries with icons, highlights the selected row, shows scroll
     * arrows and labels the left soft key.
     */
    private void drawBrowser(Graphics g) {
        // A window that reaches past the end of a short list is cut off at entryCount.
        int lineEndIndex = bottomIndex < entryCount ? bottomIndex : entryCount;
        int lineno = 1;
        g.drawString(currentPath, 1, fontHeight, 0);
        for (int i = topIndex; i < lineEndIndex; i++) {
            String entryName = "";
            try {
                entryName = ((String) entries.elementAt(i));
            } catch (Exception ex) {
            }
            if (selectedIndex == i) {
                g.setColor(0x444444);
                // Rows start at fontHeight + 2 * lineHeight (lineno begins at 1, plus one),
                // leaving room under the path line; with fontHeight 20 and lineHeight 16, the
                // first row is at y = 52.
                g.fillRect(0, fontHeight + 2 + (lineno + 1) * lineHeight, screenWidth, fontHeight - 4);
                g.setColor(0xffffff);
            }
            if (isDirectory(entryName)) {
                g.drawImage(folderIcon, 0, fontHeight + (lineno + 1) * lineHeight, 0);
            } else {
                g.drawImage(fileIcon, 0, fontHeight + (lineno + 1) * lineHeight, 0);
            }
            try {
                g.drawString(entryName, 16, fontHeight + (lineno + 1) * lineHeight, 0);
            } catch (Exception ex) {
            }
            lineno++;
        }
        g.setColor(0xcccccc);
        // Each arrow appears only when entries lie outside the window in that direction.
        if (bottomIndex < entryCount) {
            g.drawImage(downArrowIcon, screenWidth - 30, screenHeight - fontHeight - 10, 0);
        }
        if (topIndex > 0) {
            g.drawImage(upArrowIcon, screenWidth - 30, fontHeight + lineHeight + 5, 0);
        }
        g.setColor(0xffffff);
        // The label comes from the flags set by updateTypeFlags; for ".." it reads Open, because
        // isDirectory treats ".." as a folder.
        if (isFolderSelected) {
            g.drawString("Open", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else if (isAudioSelected) {
            g.drawString("Play", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        } else if (isImageSelected) {
            g.drawString("View", 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Press handler: the select key or 5 acts by screen and by the selected entry's type, 8 and 2
     * adjust the equalizer or volume or move the selection, and the quit key saves settings and
     * exits.
     */
    public final void keyPressed(int key) {
        switch (key) {
            case Canvas.KEY_STAR: {
                // Setting a null displayable asks the device to move the application to the
                // background.
                Display.getDisplay(midlet).setCurrent(null);
                break;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                // On the delete screen the press is ignored, because keyReleased performs the
                // confirmation and a press must not also start playback.
                if (screenState == 4) {
                    break;
                } else if (screenState == 6) {
                    stopImageView();
                } else if (screenState == 8) {
                    toggleEqualizer();
                } else if (screenState == 5) {
                    toggleInfoScreen();
                } else if (isAudioSelected) {
                    if (isPlaying == false) {
                        // Starting a track from the select key turns on autoAdvance, so the
                        // following entries play on after it; once playing, the same key toggles
                        // pause.
                        autoAdvance = true;
                        startPlayback();
                    } else {
                        pauseOrResume(false);
                    }
                } else if (isImageSelected) {
                    if (imageLoaded == false) {
                        startImageView();
                    } else {
                        stopImageView();
                    }
                } else if (isFolderSelected) {
                    String selected = ((String) entries.elementAt(selectedIndex));
                    // Selecting a folder makes it the playlist and opens it; setFiles for that
                    // folder then starts stepping forward through it.
                    playlistPath = currentPath + selected;
                    playNextMode = true;
                    openSelected();
                }

                break;
            }
            case Canvas.KEY_POUND: {
                toggleInfoScreen();
                break;
            }
            case Canvas.KEY_NUM1: {
                selectFirstOrLast(true);
                break;
            }
            case Canvas.KEY_NUM9: {
                selectFirstOrLast(false);
                break;
            }
            case -2:
            // In the image view (state 2) the key does nothing, so the list behind the picture
            // cannot move.
            case Canvas.KEY_NUM8: {
                if (screenState == 8) {
                    adjustEqualizer(0, -10);
                } else if (isPlaying) {
                    adjustVolume(-10);
                } else if (screenState != 2) {
                    moveDown();
                }
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                if (screenState == 8) {
                    adjustEqualizer(0, 10);
                } else if (isPlaying) {
                    adjustVolume(10);
                } else if (screenState != 2) {
                    moveUp();
                }
                break;
            }
            case -7: {
                // Set first, so stopping the player here does not make onPlaybackEnded start the
                // next entry.
                suppressNavigation = true;
                // Saves volume, last file, playlist and auto-advance mode, using empty strings for
                // absent values; the constructor reads them back on the next start.
                Settings.put(Settings.VOLUME, "" + volume);
                if (currentFileName == null || "".equals(currentFileName)) {
                    Settings.put(Settings.LAST_FILE, "");
                } else {
                    Settings.put(Settings.LAST_FILE, currentFileName);
                }
                if (playlistPath == null || "".equals(playlistPath)) {
                    Settings.put(Settings.PLAYLIST_PATH, "");
                } else {
                    Settings.put(Settings.PLAYLIST_PATH, playlistPath);
                }
                if (autoAdvance) {
                    Settings.put(Settings.AUTO_ADVANCE, "S");
                } else {
                    Settings.put(Settings.AUTO_ADVANCE, "N");
                }
                if (playerThread != null) {
                    try {
                        playerThread.stop();
                    } catch (Exception ex) {
                    }
                }
                if (imageThread != null) {
                    try {
                        imageThread.cancel();
                    } catch (Exception ex) {
                    }
                }
                quitRequested = true;
                midlet.notifyDestroyed();
                break;
            }
        }
        // Any press ends a hold, so a later release is treated as a short press.
        keyHeld = false;
    }

    /**
     * While playing outside the equalizer, a held key repeats volume steps or seeks in 10-second
     * steps (10,000,000 microseconds); otherwise each repeat acts as a new press, so holding 8 or
     * 2 scrolls the list.
     */
    protected final void keyRepeated(int key) {
        if (isPlaying && screenState != 8) {
            switch (key) {
                case -2:
                case Canvas.KEY_NUM8: {
                    adjustVolume(-10);
                    break;
                }
                case -1:
                case Canvas.KEY_NUM2: {
                    adjustVolume(10);
                    break;
                }
                case -3:
                case Canvas.KEY_NUM4: {
                    try {
                        // For example, at 25 s the target is 15,000,000 microseconds; the player
                        // is stopped before seeking, and a target at or before 0 leaves it paused.
                        long mt = playerThread.player.getMediaTime() - 10000000;
                        playerThread.player.stop();
                        playerThread.player.setMediaTime(mt);
                        savedMediaTime = mt;
                        if (mt <= 0) {
                            pauseOrResume(true);
                        }
                    } catch (MediaException ex) {
                        // If seeking fails, the key falls back to its press action.
                        keyPressed(key);
                    }
                    break;
                }
                case -4:
                case Canvas.KEY_NUM6: {
                    try {
                        long mt = playerThread.player.getMediaTime() + 10000000;
                        playerThread.player.stop();
                        // setMediaTime returns the position actually reached; if that falls more
                        // than 1 s short of the target, as when seeking past the end, the player
                        // is paused.
                        long t = playerThread.player.setMediaTime(mt);
                        savedMediaTime = mt;
                        if (mt - t > 1000000) {
                            pauseOrResume(true);
                        }
                    } catch (MediaException ex) {
                        keyPressed(key);
                    }
                    break;
                }
            }
            // Marks the hold so the key's release restarts the player at the new position instead
            // of skipping a track.
            keyHeld = true;
        } else {
            keyPressed(key);
        }
    }

    /**
     * Release handler: the left soft key and another soft key back out of overlay screens or stop,
     * 5 confirms a delete, 4 and 6 skip tracks or set treble, 0 opens the delete screen, 3 shows
     * the info image and 7 toggles the equalizer.
     */
    protected final void keyReleased(int key) {
        switch (key) {
            case -6: {
                if (screenState == 4) {
                    screenState = previousScreenState;
                } else if (screenState == 5) {
                    toggleInfoScreen();
                } else if (screenState == 6) {
                    stopImageView();
                } else if (screenState == 8) {
                    toggleEqualizer();
                } else if (isAudioSelected) {
                    // An explicit play or stop from this key turns off autoAdvance, and stopping
                    // also ends the playlist, so nothing starts after the track.
                    autoAdvance = false;
                    if (!isPlaying) {
                        startPlayback();
                    } else {
                        playlistPath = null;
                        stopPlayback();
                    }
                } else if (isImageSelected) {
                    if (imageLoaded == false) {
                        startImageView();
                    } else {
                        stopImageView();
                    }
                } else if (isFolderSelected) {
                    openSelected();
                }
                break;
            }
            case -11: {
                switch (screenState) {
                    case 0: {
                        // In the browser this key jumps to entry 0 and opens it, which moves up a
                        // level when that entry is "..".
                        selectedIndex = 0;
                        openSelected();
                        break;
                    }
                    case 1: {
                        autoAdvance = false;
                        playlistPath = null;
                        stopPlayback();
                        break;
                    }
                    case 2:
                    case 6: {
                        stopImageView();
                        break;
                    }
                    case 4: {
                        screenState = previousScreenState;
                        break;
                    }
                    case 5: {
                        toggleInfoScreen();
                        break;
                    }
                }
                break;
            }
            case -5:
            case Canvas.KEY_NUM5: {
                // Confirmed on the delete screen: remove the chosen entry
                if (screenState == 4) {
                    boolean removesSelection;
                    String path;
                    // Deleting ".." removes the current folder, so the browser first moves up out
                    // of it.
                    if (selectedFileName.equals("..")) {
                        path = "file://" + currentPath;
                        openSelected();
                        removesSelection = true;
                    } else {
                        path = "file://" + currentPath + selectedFileName;
                        String selected = (String) entries.elementAt(selectedIndex);
                        removesSelection = selected.equals(selectedFileName);
                    }
                    // removesSelection is true only if the entry named when the delete screen
                    // opened is still the selected one; that item's player or image view is then
                    // closed before the file goes away.
                    if (removesSelection) {
                        if (previousScreenState == 1) {
                            suppressNavigation = true;
                            stopPlayback();
                        } else if (previousScreenState == 2) {
                            stopImageView();
                        }
                    }
                    // DeleteThread removes the file, and deleteSelected then updates the list.
                    deleteThread = new DeleteThread(this, path);
                    deleteThread.start();
                }
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                if (screenState == 1) {
                    // A short release stops the track, and onPlaybackEnded moves on: through the
                    // playlist if there is one, otherwise one entry down when autoAdvance is on.
                    // After a hold, the player restarts unless it is paused.
                    if (keyHeld == false) {
                        if (isPlaying) {
                            if (playlistPath != null) {
                                playNextMode = true;
                            } else if (!isAudioSelected) {
                                autoAdvance = false;
                            }
                            stopPlayback();
                        }
                    } else {
                        if (!isPaused) {
                            try {
                                playerThread.player.start();
                            } catch (MediaException ex) {
                            }
                        }
                    }
                } else if (screenState == 8) {
                    adjustEqualizer(1, 10);
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                if (screenState == 1) {
                    if (keyHeld == false) {
                        if (isPlaying) {
                            if (playlistPath != null) {
                                playNextMode = false;
                            } else if (!moveUp() || !isAudioSelected) {
                                autoAdvance = false;
                            } else {
                                moveUp();
                            }
                            stopPlayback();
                        }
                    } else {
                        if (!isPaused) {
                            try {
                                playerThread.player.start();
                            } catch (MediaException ex) {
                            }
                        }
                    }
                } else if (screenState == 8) {
                    adjustEqualizer(1, -10);
                }
                break;
            }
            case Canvas.KEY_NUM0: {
                if (screenState == 4) {
                    screenState = previousScreenState;
                    break;
                }
                // Captures the name to delete and the screen to return to before showing the
                // confirmation.
                selectedFileName = (String) entries.elementAt(selectedIndex);
                rememberScreenState();
                screenState = 4;
                break;
            }
            case Canvas.KEY_NUM3: {
                // Key 3 works only while playing or from the browser; a second press closes the
                // shown picture.
                if (isPlaying == false && screenState != 0) {
                    break;
                }
                if (screenState == 6) {
                    stopImageView();
                } else if (infoFilePath != null && !infoFilePath.equals("")) {
                    imageErrorMessage = null;
                    screenState = 7;
                    // The info image is loaded to fit between the header and footer lines.
                    imageThread = new ImageThread(this, infoFilePath, screenWidth, screenHeight - 2 * fontHeight);
                    imageThread.start();
                }
                break;
            }
            case Canvas.KEY_NUM7: {
                toggleEqualizer();
                break;
            }
        }
        keyHeld = false;
    }

    /**
     * Recomputes the three selection-type flags that choose the select-key action and the soft-key
     * label; entries must contain selectedIndex.
     */
    private static void updateTypeFlags() {
        String name = (String) entries.elementAt(selectedIndex);
        isAudioSelected = isAudioFile(name);
        isImageSelected = isImageFile(name);
        isFolderSelected = isDirectory(name);
    }

    /**
     * Replaces the listing with the given names, keeping only folders, audio and images, sorts
     * them, reselects currentFileName, and may resume playback or continue a playlist; a null
     * enumeration leaves everything unchanged.
     */
    public final void setFiles(Enumeration files, boolean topElement) {
        if (files == null)
            return;
        entries.removeAllElements();
        topIndex = 0;
        bottomIndex = visibleRowCount;
        selectedIndex = 0;
        // topElement marks the root: no ".." entry is added and the path resets to "/".
        if (!topElement) {
            entries.addElement("..");
        } else {
            currentPath = "/";
        }
        while (files.hasMoreElements()) {
            String name = (String) files.nextElement();
            if (isDirectory(name) || isAudioFile(name) || isImageFile(name)) {
                entries.addElement(name);
            }
        }
        // Bubble sort with ".." first, folders before files, and case-insensitive names within
        // each group; for example, "b.mp3", "A/", ".." ends up as "..", "A/", "b.mp3".
        for (int i = 1; i < entries.size(); i++) {
            for (int j = 0; j < entries.size() - 1; j++) {
                String n1 = (String) entries.elementAt(j);
                String n2 = (String) entries.elementAt(j + 1);
                boolean n1isDir = isDirectory(n1);
                boolean n2isDir = isDirectory(n2);
                n1 = n1.toLowerCase();
                n2 = n2.toLowerCase();
                int cmp = 0;
                if (n1.equals("..")) {
                    cmp = -1;
                } else if (n2.equals("..")) {
                    cmp = 1;
                } else if ((n1isDir && n2isDir) || (!n1isDir && !n2isDir)) {
                    cmp = n1.compareTo(n2);
                } else if (n2isDir) {
                    cmp = 1;
                }
                if (cmp > 0) {
                    Object swap = entries.elementAt(j);
                    entries.setElementAt(entries.elementAt(j + 1), j);
                    entries.setElementAt(swap, j + 1);
                }
            }
        }
        entryCount = entries.size();
        selectByName(currentFileName);
        String lastEntry;
        // After sorting, the last entry is the alphabetically last file; if it is an image, it
        // becomes the saved info picture.
        if (entryCount > 0 && isImageFile(lastEntry = (String) entries.elementAt(entryCount - 1))) {
            infoFilePath = "file://" + currentPath + lastEntry;
            Settings.put(Settings.INFO_FILE_PATH, infoFilePath);
        }
        // On the first listing after start, the restored track resumes if a playlist or
        // autoAdvance was saved.
        if (firstLoad) {
            firstLoad = false;
            if ((isAudioSelected) && (playlistPath != null || autoAdvance)) {
                startPlayback();
                return;
            }
        }
        // A listing loaded during a playlist continues it: forward from the reselected entry, or,
        // going back, from the entry before it.
        if (playlistPath != null) {
            if (!playNextMode) {
                // Stepping back, for example from selection 5: moveUp reaches 4, and playNextMode
                // turns true; the second moveUp reaches 3, and the forward search then begins at
                // 4. Reaching entry 0 of the playlist folder itself ends the playlist.
                playNextMode = moveUp();
                if (currentPath.equals(playlistPath) && selectedIndex == 0) {
                    playlistPath = null;
                    openSelected();
                    return;
                } else {
                    moveUp();
                }
            }
            advanceToPlayable();
        }
    }

    /**
     * Walks in the playNextMode direction to the next audio file or folder, then plays or opens
     * it; if there is none, it opens entry 0, which climbs to the parent when that entry is "..".
     */
    private void advanceToPlayable() {
        boolean found = false;
        if (playNextMode) {
            while (!found && moveDown()) {
                if (isAudioSelected || isFolderSelected) {
                    found = true;
                }
            }
        } else {
            while (!found && moveUp()) {
                if (isAudioSelected || isFolderSelected) {
                    found = true;
                }
            }
        }
        // Landing on index 0 counts as not found, so walking back onto ".." takes the fallback and
        // leaves the folder.
        if (selectedIndex > 0 && found) {
            playNextMode = true;
            if (isAudioSelected) {
                startPlayback();
            } else if (isFolderSelected) {
                openSelected();
            }
        } else {
            selectedIndex = 0;
            openSelected();
        }
    }

    /**
     * Called after a file is deleted: removes the selected entry, keeps the selection in range and
     * returns to the previous screen, playing or showing the entry that took the deleted one's
     * place when it is of the right type.
     */
    public final void deleteSelected() {
        entries.removeElementAt(selectedIndex);
        // When the last entry is deleted, the selection steps back; for example, deleting index 4
        // of 5 entries leaves index 3 selected.
        if (selectedIndex >= entries.size()) {
            selectedIndex--;
        }
        entryCount = entries.size();
        updateTypeFlags();
        deleteThread = null;
        suppressNavigation = false;
        if (previousScreenState == 1 && isAudioSelected) {
            startPlayback();
        } else if (previousScreenState == 2 && isImageSelected) {
            startImageView();
        } else {
            screenState = 0;
        }
        previousScreenState = 0;
    }

    /**
     * Searches from the end for a case-insensitive match; if there is none, the loop stops at
     * index 0, so an unknown or null name selects the first entry.
     */
    private void selectByName(String selected) {
        for (selectedIndex = entryCount - 1; selectedIndex > 0; selectedIndex--) {
            String name = (String) entries.elementAt(selectedIndex);
            if (name.equalsIgnoreCase(selected)) {
                break;
            }
        }
        // Scrolls so the selection is the bottom visible row. Example: index 20 with 15 visible
        // rows gives bottomIndex 21 and topIndex 6. A selection in the first rows shows the top.
        if (selectedIndex >= visibleRowCount) {
            bottomIndex = selectedIndex + 1;
            topIndex = bottomIndex - visibleRowCount;
        } else {
            topIndex = 0;
            bottomIndex = visibleRowCount;
        }
        updateTypeFlags();
    }

    /**
     * Opens the selected folder or moves up a level, leaving the listing to a loader thread; a
     * file entry does nothing here.
     */
    private void openSelected() {
        String name = (String) entries.elementAt(selectedIndex);
        if (name.equals("..")) {
            // Searches from the second-to-last character to skip the trailing slash; for "/a/b/",
            // q is 2, the path becomes "/a/", and currentFileName "b/" lets setFiles reselect the
            // folder just left.
            int q = currentPath.lastIndexOf('/', currentPath.length() - 2);
            if (q != -1) {
                currentFileName = currentPath.substring(q + 1);
                currentPath = currentPath.substring(0, q + 1);
            } else {
                currentPath = "/";
                currentFileName = "";
            }
            if (playlistPath != null) {
                // Moving above the playlist folder (a shorter path) ends the playlist.
                if (currentPath.length() < playlistPath.length()) {
                    playlistPath = null;
                }
            }
            new Thread(new ParentFolderLoader(this)).start();

        } else if (isDirectory(name)) {
            currentPath = currentPath + name;
            new Thread(new FolderLoader(this)).start();
        }
    }

    /**
     * Returns false at the first entry; once the window has scrolled (topIndex > 0), each step up
     * also scrolls the window, so the selection keeps its row until the top is reached.
     */
    private static boolean moveUp() {
        if (selectedIndex == 0) {
            return false;
        }
        if (topIndex == 0) {
            selectedIndex--;
        } else {
            selectedIndex--;
            topIndex--;
            bottomIndex--;
        }
        updateTypeFlags();
        return true;
    }

    /**
     * Returns false at the last entry; the window scrolls only when the selection is on its last
     * row, so with a window of 0–15, moving from 14 to 15 scrolls the window to 1–16.
     */
    private static boolean moveDown() {
        if (selectedIndex >= entries.size() - 1) {
            return false;
        }
        if (bottomIndex > selectedIndex + 1) {
            selectedIndex++;
        } else {
            selectedIndex++;
            bottomIndex++;
            topIndex++;
        }
        updateTypeFlags();
        return true;
    }

    /**
     * A name counts as a folder if it ends in "/" or is "..".
     */
    private static boolean isDirectory(String path) {
        if (path.endsWith("/") || path.equals("..")) {
            return true;
        }
        return false;
    }

    /**
     * Jumps to the first or last entry in the browser only; selectByName then scrolls the window
     * and updates the type flags.
     */
    private void selectFirstOrLast(boolean isFirst) {
        if (screenState == 0) {
            if (isFirst)
                selectedIndex = 0;
            else
                selectedIndex = entryCount - 1;
            selectByName((String) entries.elementAt(selectedIndex));
        }
    }

    /**
     * Starts a player thread for the selected file and shows the playback screen, unless the info
     * image is on screen (states 6 and 7), in which case it stays on top.
     */
    private void startPlayback() {
        errorMessage = null;
        currentFileName = (String) entries.elementAt(selectedIndex);
        String path = "file://" + currentPath + currentFileName;
        playerThread = new PlayerThread(this, path);
        isPlaying = true;
        isPaused = false;
        mediaDuration = 0;
        playerThread.start();
        if (screenState != 6 && screenState != 7) {
            screenState = 1;
        }
    }

    /**
     * Finishes setting up a new player: applies the stored volume, records the duration and
     * attaches an equalizer.
     */
    public final void initPlayer() {
        VolumeControl vc = (VolumeControl) playerThread.player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(volume);
        }
        // getDuration reports microseconds and returns -1 when the length is unknown; integer
        // division turns -1 into 0 seconds, so paint skips the progress fill.
        mediaDuration = playerThread.player.getDuration();
        mediaDuration = mediaDuration / 1000000;
        try {
            // Failures creating the effect module are ignored; without a module, the player's own
            // equalizer control is tried instead, and it may be null.
            effectModule = GlobalManager.createEffectModule();
            effectModule.addPlayer(playerThread.player);
        } catch (Exception ex) {
        }
        if (effectModule != null) {
            equalizerControl = (EqualizerControl) effectModule.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
            if (equalizerControl != null) {
                equalizerControl.setEnabled(true);
                equalizerControl.setBass(bassLevel);
                equalizerControl.setTreble(trebleLevel);
            }
        } else {
            equalizerControl = (EqualizerControl) playerThread.player.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
        }
    }

    /**
     * Clears isPlaying before stopping the player, so a call back into onPlaybackEnded sees
     * playback as over; the info image screens (6 and 7) are left in place.
     */
    private static void stopPlayback() {
        if (screenState != 6 && screenState != 7) {
            screenState = 0;
        }
        isPlaying = false;
        playerThread.stop();
        if (isPlaying == false) {
            playerThread = null;
        }
    }

    /**
     * Called when a track ends: clears the playback state, then continues the playlist, or with
     * autoAdvance plays or shows the next entry, turning autoAdvance off at the end of the list.
     */
    public final void onPlaybackEnded() {
        if (suppressNavigation == false) {
            isPlaying = false;
            metadataKeys = null;
            metadataValues = null;
            if (screenState != 6 && screenState != 7) {
                screenState = 0;
            }
            if (playlistPath != null) {
                advanceToPlayable();
            } else if (autoAdvance) {
                if (moveDown()) {
                    if (isAudioSelected) {
                        startPlayback();
                    } else if (isImageSelected) {
                        startImageView();
                    }
                } else {
                    autoAdvance = false;
                }
            }
        }
    }

    /**
     * pause true always pauses; false toggles, saving the position on pause and seeking back to it
     * before restarting on resume.
     */
    private static void pauseOrResume(boolean pause) {
        if (pause || !isPaused) {
            savedMediaTime = playerThread.player.getMediaTime();
            try {
                playerThread.player.stop();
            } catch (MediaException ex) {
            }
            isPaused = true;
        } else {
            try {
                playerThread.player.setMediaTime(savedMediaTime);
                playerThread.player.start();
            } catch (MediaException ex) {
            }
            isPaused = false;
        }
    }

    /**
     * setLevel returns the level actually applied, so volume stays within what the control
     * accepts; paint shows it and the quit handler saves it.
     */
    private static void adjustVolume(int step) {
        VolumeControl vc = (VolumeControl) playerThread.player.getControl("VolumeControl");
        if (vc != null) {
            volume = vc.setLevel(vc.getLevel() + step);
        }
    }

    /**
     * Copies all metadata into the display arrays, then picks a title and artist for Bluetooth,
     * falling back to the file name and folder path.
     */
    public final void readMetadata(MetaDataControl metadata) {
        if (metadata == null) {
            return;
        }
        metadataKeys = metadata.getKeys();
        metadataValues = new String[metadataKeys.length];
        for (int i = 0; i < metadataKeys.length; i++) {
            metadataValues[i] = metadata.getKeyValue(metadataKeys[i]);
            // A value that is not available (null) counts as empty.
            if (metadataValues[i] == null) {
                metadataValues[i] = "";
            }
        }
        try {
            metadataReady  = false;
            metadataTitle  = "";
            metadataArtist = "";

            if (metadataKeys != null) {
                for (int i = 0; i < metadataValues.length; i++) {
                    if (metadataKeys[i].equals("title"))  metadataTitle  = metadataValues[i];
                    if (metadataKeys[i].equals("artist")) metadataArtist = metadataValues[i];
                }

                // When both fields are empty or "unknown", in any mix, the file name and current
                // path are sent instead.
                if ((metadataTitle.equals("")   && metadataArtist.equals("")) ||
                    (metadataTitle.equals("unknown") && metadataArtist.equals("unknown")) ||
                    (metadataTitle.equals("unknown") && metadataArtist.equals("")) ||
                    (metadataTitle.equals("")        && metadataArtist.equals("unknown"))) {

                    metadataTitle  = currentFileName;
                    metadataArtist = currentPath;
                }
            } else {
                metadataTitle  = currentFileName;
                metadataArtist = currentPath;
            }

            metadataReady = true;
        } catch (Exception ignored) {
        }
    }

    public final void setErrorMessage(String msg) {
        errorMessage = msg;
    }

    /**
     * Matches the last four characters against the audio extensions, ignoring case; names under
     * five characters never match, so ".mp3" alone is rejected.
     */
    private static boolean isAudioFile(String filename) {
        int idx = filename.length() - 4;
        if (idx < 1)
            return false;
        String extension = filename.substring(idx);
        if (extension.equalsIgnoreCase(".mp3"))
            return true;
        else if (extension.equalsIgnoreCase(".m4a"))
            return true;
        else if (extension.equalsIgnoreCase(".mp4"))
            return true;
        else if (extension.equalsIgnoreCase(".wma"))
            return true;
        else if (extension.equalsIgnoreCase(".wav")) 
            return true;
        else if (extension.equalsIgnoreCase(".mid"))
            return true;
        else if (extension.equalsIgnoreCase(".amr"))
            return true;
        return false;
    }

    /**
     * Opens the equalizer only while playing, and closes it back to playback, or to the browser if
     * playback has stopped.
     */
    private static void toggleEqualizer() {
        if (screenState == 8) {
            if (!isPlaying) {
                screenState = 0;
            } else {
                screenState = 1;
            }
        } else if (isPlaying) {
            screenState = 8;
        }
    }

    /**
     * type 0 changes bass and type 1 treble, each clamped to 0–100; for example, bass 95 plus 10
     * gives 100. Nothing changes unless a track is playing and an equalizer exists.
     */
    private void adjustEqualizer(int type, int value) {
        if (isPlaying && equalizerControl != null) {
            switch (type) {
                case 0: {
                    bassLevel += value;
                    if (bassLevel > 100) {
                        bassLevel = 100;
                    } else if (bassLevel < 0) {
                        bassLevel = 0;
                    }
                    break;
                }
                case 1: {
                    trebleLevel += value;
                    if (trebleLevel > 100) {
                        trebleLevel = 100;
                    } else if (trebleLevel < 0) {
                        trebleLevel = 0;
                    }
                    break;
                }
            }
            equalizerControl.setBass(bassLevel);
            equalizerControl.setTreble(trebleLevel);
        }
    }

    /**
     * Closes any shown info image, shows the loading screen and starts loading the selected
     * picture, sized to fit between the header and footer.
     */
    private void startImageView() {
        if (screenState == 6) {
            stopImageView();
        }
        screenState = 3;
        imageErrorMessage = null;
        currentFileName = (String) entries.elementAt(selectedIndex);
        String path = "file://" + currentPath + currentFileName;
        imageThread = new ImageThread(this, path, screenWidth, screenHeight - 2 * fontHeight);
        imageThread.start();
    }

    /**
     * Cancels the image load and returns to the browser, or to playback when the closed screen was
     * the info image over a playing track.
     */
    private void stopImageView() {
        imageLoaded = false;
        currentImage = null;
        imageThread.cancel();
        imageThread = null;
        if (screenState == 6) {
            if (!isPlaying) {
                screenState = 0;
            } else {
                screenState = 1;
            }
        } else {
            screenState = 0;
        }
    }

    /**
     * Called when the image thread has a picture: the info-image load (7) becomes state 6, and any
     * other load becomes the plain image view (2).
     */
    public final void onImageLoaded() {
        currentImage = imageThread.image;
        imageLoaded = true;
        if (screenState == 7) {
            screenState = 6;
        } else {
            screenState = 2;
        }
    }

    public final void showImageError(String message) {
        imageErrorMessage = message;
        // Marking the image as loaded makes the next select close the error screen instead of
        // retrying.
        imageLoaded = true;
        if (screenState == 7) {
            screenState = 6;
        } else {
            screenState = 2;
        }
    }

    /**
     * Same four-character extension test as isAudioFile, applied to the picture formats.
     */
    private static boolean isImageFile(String filename) {
        int idx = filename.length() - 4;
        if (idx < 1)
            return false;
        String extension = filename.substring(idx);
        if (extension.equalsIgnoreCase(".jpg"))
            return true;
        else if (extension.equalsIgnoreCase(".bmp"))
            return true;
        else if (extension.equalsIgnoreCase(".gif"))
            return true;
        else if (extension.equalsIgnoreCase(".png"))
            return true;
        return false;
    }

    /**
     * Toggles the info text, returning to whatever screen was remembered when it opened.
     */
    private void toggleInfoScreen() {
        if (screenState == 5) {
            screenState = previousScreenState;
        } else {
            rememberScreenState();
            screenState = 5;
        }
    }

    /**
     * Skips the loading, delete and info states, so leaving an overlay never returns to another
     * overlay or to a loading screen.
     */
    private static void rememberScreenState() {
        if (screenState != 4 &&
            screenState != 5 &&
            screenState != 7 &&
            screenState != 3) {
            previousScreenState = screenState;
        }
    }

    /**
     * Formats seconds as minutes:seconds, padding each part to two digits; 125 gives "02:05", and
     * minutes over 99 take three digits.
     */
    private static String formatTime(long t) {
        long s = t % 60;
        long m = (t - s) / 60;
        String minuteText = "" + m;
        String secondText = "" + s;
        if (minuteText.length() < 2) {
            minuteText = "0" + minuteText;
        }
        if (secondText.length() < 2) {
            secondText = "0" + secondText;
        }
        return minuteText + ":" + secondText;
    }

    // Playback commands callable without a canvas reference
    public static void togglePause() {
        // Does nothing unless a track is playing.
        if (isPlaying) {
            pauseOrResume(false);
        }
    }

    /**
     * Same steps as releasing 6 on the playback screen, available without a canvas reference.
     */
    public static void onNextReleased() {
        if (screenState == 1) {
            if (!keyHeld) {
                if (isPlaying) {
                    if (playlistPath != null) {
                        playNextMode = true;
                    } else if (!isAudioSelected) {
                        autoAdvance = false;
                    }
                    stopPlayback();
                }
            } else {
                if (!isPaused) {
                    try {
                        playerThread.player.start();
                    } catch (MediaException ex) {
                    }
                }
            }
        }
        keyHeld = false;
    }

    /**
     * Same steps as releasing 4 on the playback screen, including the double move-up before the
     * stop.
     */
    public static void onPreviousReleased() {
        if (screenState == 1) {
            if (keyHeld == false) {
                if (isPlaying) {
                    if (playlistPath != null) {
                        playNextMode = false;
                    } else if (!moveUp() || !isAudioSelected) {
                        autoAdvance = false;
                    } else {
                        moveUp();
                    }
                    stopPlayback();
                }
            } else {
                if (!isPaused) {
                    try {
                        playerThread.player.start();
                    } catch (MediaException ex) {
                    }
                }
            }
        }
        keyHeld = false;
    }

    /**
     * Steps the volume up by 10 only while playing, and clears any hold.
     */
    public static void increaseVolume() {
        if (isPlaying) {
            adjustVolume(10);
        }
        keyHeld = false;
    }

    public static void decreaseVolume() {
        if (isPlaying) {
            adjustVolume(-10);
        }
        keyHeld = false;
    }

    /**
     * Gives same-package code the canvas's current folder path.
     */
    static String currentPathOf(MediaBrowserCanvas canvas) {
        return canvas.currentPath;
    }
}

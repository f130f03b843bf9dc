/*
 * Runs a Bluetooth serial-port server on its own thread that takes one client at a time, answers
 * its AT commands with fixed or computed replies, and turns some commands into media actions on
 * MediaBrowserCanvas (pause, next, previous, volume up and down). The run loop switches on state.
 * State 0 makes the device discoverable, registers the service, blocks until a client connects,
 * opens both streams and moves to state 1. State 1 reads and answers one command per pass, and end
 * of stream or any exception in that work closes everything and returns to state 0.
 * announceX2Lines stores two text lines and sends a notice at once; the next command containing
 * x2lines gets those lines drawn into a 192x16 one-bit bitmap and sent as hex. Both paths write
 * through the static output stream via the class-synchronized send, and StatusHolder.status is
 * updated on connect and disconnect.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The instance fields belong to the run loop's thread, while the static fields (output,
 * lastResponse, the pending lines and the pixel buffer) are also reached through the static
 * announceX2Lines and send.
 */
public final class BluetoothSppServer extends Thread {

    private LocalDevice localDevice;
    private StreamConnectionNotifier notifier;
    /**
     * Set when a client is accepted in state 0; disconnect closes it but leaves the reference, and
     * the next accept replaces it.
     */
    private StreamConnection connection;

    /**
     * Drives run: 0 means register the service and wait for a client, 1 means read and answer
     * commands. disconnect sets 99 while it closes streams and then 0, and run's switch acts only
     * on 0 and 1.
     */
    private byte state = 0;

    /**
     * Built from the long value; its string form goes into the btspp URL in run, so the service is
     * registered under this UUID.
     */
    private static final UUID serviceUuid = new UUID(2390168577L);

    /**
     * Rebuilt from scratch on every handleCommand call from any held byte, the first byte read and
     * whatever was already buffered, with CR and LF kept.
     */
    private String commandBuffer = "";
    /** A first byte that came with nothing behind it, kept for the front of the next command. */
    private String heldInput = "";
    /**
     * Static so the static send can record what it writes; handleCommand clears it on each call
     * and sets it to the reply, and send then overwrites it with the last text sent, which may be
     * the bitmap reply.
     */
    private static String lastResponse = "";

    /**
     * Opened from the connection in run; only handleCommand reads from it.
     */
    private InputStream input;
    /**
     * Static so that send, reached from the static announceX2Lines, can write without an instance;
     * it is null until the first client connects.
     */
    private static OutputStream output;
    /**
     * Bytes reported available right after the first byte is read; sizes the buffer for the bulk
     * read.
     */
    private int available;
    /**
     * Bytes the bulk read actually returned, which can be fewer than available; only that many are
     * appended to the command.
     */
    private int bytesRead;

    /**
     * Condition of the run loop; the thread ends once it is false.
     */
    private boolean running = true;
    /**
     * Last level accepted from AT*SEVOL=3. It starts at 1, is reported in the AT*SEVOL? reply, and
     * each new level is compared with it to choose one step up or down.
     */
    private int volume = 1;

    /**
     * First row of text for the bitmap, set by announceX2Lines; it is not cleared after drawing,
     * so every later x2lines command redraws the same text until it is replaced.
     */
    private static String pendingLine1 = "";
    private static String pendingLine2 = "";

    /**
     * 192 columns by 16 rows in row-major order, so pixel (x, y) sits at index x + y * 192;
     * renderSetbc clears and refills it on each call.
     */
    private static boolean[] pixels = new boolean[192 * 16];

    /**
     * Width in columns of each glyph, indexed by the charCode that renderSetbc assigns; the 277
     * entries cover codes 0 to 276 and none is above 5. Each glyph is read as 8 rows of this
     * width, so its bitmap in GlyphFont needs at least 8 times that many values.
     */
    private static int[] glyphWidths = new int[]{
            4, 2, 4, 4, 4, 4, 4, 4, 4, 4,
            4, 4, 3, 4, 3, 3, 4, 4, 3, 4,
            4, 3, 5, 4, 4, 4, 4, 4, 4, 3,
            4, 4, 5, 4, 4, 3, 1, 3, 2, 2,
            2, 4, 4, 3, 4, 4, 3, 4, 4, 1,
            2, 4, 1, 5, 4, 4, 4, 4, 3, 4,
            3, 4, 4, 5, 3, 4, 4, 3, 2, 1,
            5, 3, 4, 4, 2, 5, 5, 3, 3, 5,
            1, 4, 5, 5, 1, 4, 3, 5, 3, 5,
            4, 4, 4, 4, 4, 5, 5, 4, 4, 5,
            5, 5, 4, 4, 4, 5, 4, 4, 4, 4,
            4, 4, 4, 4, 4, 3, 3, 4, 5, 3,
            4, 4, 4, 5, 4, 4, 3, 4, 5, 5,
            4, 5, 5, 4, 4, 3, 3, 5, 3, 4,
            4, 4, 4, 4, 4, 4, 4, 4, 4,
            4, 4, 5, 5, 5, 3, 3, 3, 3, 3,
            3, 3, 3, 1, 3, 3, 3, 3, 3, 3,
            3, 3, 3, 4, 3, 5, 5, 5, 5, 5,
            5, 3, 5, 5, 5, 3, 4, 3, 3, 3,
            1, 3, 3, 3, 3, 3, 5, 3, 4, 4,
            5, 5, 5, 4, 4, 2, 4, 4, 5, 5,
            4, 4, 4, 4, 4, 4, 3, 4, 4, 4,
            2, 4, 4, 3, 2, 4, 4, 3, 4, 4,
            4, 4, 4, 4, 4, 4, 5, 5, 3, 3,
            4, 3, 4, 3, 4, 3, 4, 3, 3, 3,
            4, 4, 4, 4, 4, 4, 4, 4, 4, 5,
            5, 4, 3, 4, 3, 4, 2, 4, 4, 5,
            3, 5, 4, 4, 4, 4, 4, 4
    };

    /**
     * Loops while running is true, doing one pass for the current state and then sleeping 30 ms. A
     * state-0 failure is therefore retried after a short pause, and state 1 handles one command
     * per pass.
     */
    public final void run() {
        while( this.running ) {
            switch( this.state ) {
                case 0:
                    try {
                        // getLocalDevice throws if the Bluetooth stack can't be initialized. That
                        // exception and any from setDiscoverable land in the outer catch, so the
                        // pass ends and the loop tries again.
                        this.localDevice = LocalDevice.getLocalDevice();
                        this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);

                        try {
                            this.notifier = (StreamConnectionNotifier)( Connector.open("btspp://localhost:" + serviceUuid.toString() + ";name=SEMC Watch Phone" ) );
                            this.connection = this.notifier.acceptAndOpen();

                            // Both streams are open before state becomes 1, so handleCommand
                            // always has a stream to read on its first call.
                            this.input = this.connection.openInputStream();
                            output = this.connection.openOutputStream();

                            this.state = 1;
                            // Status text read elsewhere in the program; disconnect sets the
                            // matching disconnected text.
                            StatusHolder.status = "Rockola (Watch Connected)";
                        } catch( IOException e ) {
                            // What was opened before the failure is closed before the next pass.
                            try {
                                // Each close has its own try, so a field that is still null or
                                // already closed only skips that one step, not the rest.
                                this.input.close();
                            } catch( Exception e2 ) {}
                            try {
                                this.notifier.close();
                            } catch( Exception e2 ) {}
                            try {
                                this.connection.close();
                            } catch( Exception e2 ) {}
                        }
                    } catch( Exception e ) {}
                    break;
                case 1:
                    // handleCommand blocks in read until a byte arrives, so this pass lasts until
                    // the client sends something or the link fails.
                    this.handleCommand();
                    break;
            }
            try {
                // The 30 ms pause after every pass keeps a failing setup in state 0 from spinning
                // without pause.
                Thread.sleep( 30L );
            } catch( InterruptedException e ) {}
        }
    }

    /**
     * Closes both streams, the notifier and the connection, each in its own try, then sets state
     * to 0 so the next run pass registers the service again and waits for a new client. Clearing
     * heldInput keeps a stray byte from the old link out of the first command on the next one.
     */
    private void disconnect() {
        StatusHolder.status = "Rockola (Watch Disconnected)";
        this.state = 99;
        this.heldInput = "";
        try {
            this.input.close();
        } catch( Exception e ) {}
        try {
            // output is static and keeps pointing at the closed stream, so a send before the next
            // connect fails inside send and the error is swallowed there.
            output.close();
        } catch( Exception e ) {}
        try {
            this.notifier.close();
        } catch( Exception e ) {}
        try {
            this.connection.close();
        } catch( Exception e ) {}
        this.state = 0;
    }

    /**
     * Reads one command, picks a reply by prefix, sends it, and may act on the player or draw the
     * bitmap. Any exception thrown in here, including a failed volume parse, ends the link through
     * disconnect.
     */
    private void handleCommand() {
        // Both are reset on each call, so nothing from the previous command leaks into this one
        // except heldInput.
        this.commandBuffer = "";
        lastResponse = "";
        try {
            // Blocks until one byte arrives or the stream ends; -1 means the client closed the
            // link, which is handled as a disconnect.
            int readByte = this.input.read();
            if (readByte < 0) {
                this.disconnect();
                return;
            }

            this.available = this.input.available();
            // The rest of the command is only what has already arrived behind the first byte. If
            // nothing is buffered yet, the byte is kept for the next call, unless it ends a line.
            if (this.available == 0) {
                // Example: "A" arrives alone and is held; on the next call "T" is read with
                // "+CIND?\r" buffered behind it, and the command becomes "AT+CIND?\r". A lone CR
                // or LF is dropped instead.
                if (readByte != '\r' && readByte != '\n') this.heldInput = this.heldInput + (char) readByte;
                return;
            }

            // available is at least 1 here because the zero case returned above, so the buffer is
            // never empty.
            byte[] buf = new byte[this.available];
            this.bytesRead = this.input.read(buf);

            for (int i = 0; i < this.bytesRead; i++) {
                // Each byte becomes one char, so ASCII command text is rebuilt unchanged.
                this.commandBuffer = this.commandBuffer + (char) buf[i];
            }

            // The first byte was consumed separately above, so it is put back in front to rebuild
            // the full command text, behind any byte held from the call before.
            this.commandBuffer = this.heldInput + (char)readByte + this.commandBuffer;
            // Cleared so the held bytes go in front of exactly one command.
            this.heldInput = "";
            String cleaned = replaceAll(this.commandBuffer, "\r", "");
            cleaned = replaceAll(cleaned, "\n", "");

            // The reply is chosen by prefix on the raw buffer, and the first branch that matches
            // wins; trailing CR or LF don't affect startsWith. Every reply begins with CR LF and
            // ends with OK or ERROR between CR LF pairs.
            if(this.commandBuffer.startsWith("AT*SEAM=")) {
                lastResponse = "\r\n*SEAM: 6101\r\n\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT*SEAUDIO")) {
                // The only branch that answers ERROR; every other command, known or not, ends in
                // OK.
                lastResponse = "\r\nERROR\r\n";
            } else if(this.commandBuffer.startsWith("AT+CIND=?")) {
                // The test form lists ten indicators with their ranges, and AT+CIND? answers their
                // values in the same order.
                lastResponse = "\r\n+CIND:(\"service\",(0-1)),(\"callheld\",(0-2)),(\"call\",(0-1)),(\"callsetup\",(0-3)),(\"signal\",(0-5)),(\"roam\",(0-1)),(\"battchg\",(0-5)),(\"message\",(0-1)),(\"batterywarning\",(0-1)),(\"chargerconnected\",(0-1))\r\n\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT+CIND?")) {
                // Read against the list above: service 1, signal 4 (the fifth value), battchg 5
                // (the seventh), and every other indicator 0.
                lastResponse = "\r\n+CIND: 1,0,0,0,4,0,5,0,0,0\r\n\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT+CMER=")) {
                // This and the other plain OK branches only acknowledge the command and change no
                // state.
                lastResponse = "\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT+CCWA")) {
                lastResponse = "\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT+CLIP")) {
                lastResponse = "\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT+GCLIP")) {
                lastResponse = "\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT+CSCS=")) {
                lastResponse = "\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT*SEMMIR=")) {
                lastResponse = "\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT*SEVOL?")) {
                // Three volume entries: the first two are fixed at 4 and the third carries the
                // stored level, so a stored volume of 7 gives "*SEVOL: 3,7".
                lastResponse = "\r\n*SEVOL: 1,4\r\n" + "\r\n*SEVOL: 2,4\r\n" + "\r\n*SEVOL: 3," + Integer.toString(this.volume) + "\r\n" + "\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("ATE0")) {
                lastResponse = "\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT+CCLK?")) {
                // Uses the current local time. Calendar.MONTH is zero-based, hence the +1, and
                // each field below 10 gets a leading zero, so month 3 is written "03" and minute 5
                // is written "05". The year is written in full and the zone is always +00.
                Date date = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minutes = calendar.get(Calendar.MINUTE);
                int seconds = calendar.get(Calendar.SECOND);

                String dateString = "" + year +
                        "/" + (month < 10 ? "0" : "") + month +
                        "/" + (day < 10 ? "0" : "") + day +
                        "," + (hour < 10 ? "0" : "") + hour +
                        ":" + (minutes < 10 ? "0" : "") + minutes +
                        ":" + (seconds < 10 ? "0" : "" ) + seconds +
                        "+00";

                lastResponse = "\r\n+CCLK: \"" + dateString + "\"\r\n" + "\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT+CSIL?")) {
                lastResponse = "\r\n+CSIL: 0\r\n\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT*SETBC=192,16,1,\"x2lines")) {
                lastResponse = "\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT*SEVOL=3")) {
                int volume;
                try {
                    // The level starts 11 characters after the match: 10 for "AT*SEVOL=3" and one
                    // separator. Two digits are tried first, so "AT*SEVOL=3,12\r" gives 12. For
                    // "AT*SEVOL=3,5\r" the two characters "5\r" fail to parse, and the fallback
                    // reads "5". If that fails too, the exception reaches the outer catch and ends
                    // the link.
                    volume = Integer.parseInt(this.commandBuffer.substring(this.commandBuffer.indexOf("AT*SEVOL=3") + 11, this.commandBuffer.indexOf("AT*SEVOL=3") + 11 + 2));
                } catch( Exception e ) {
                    volume = Integer.parseInt(this.commandBuffer.substring(this.commandBuffer.indexOf("AT*SEVOL=3") + 11, this.commandBuffer.indexOf("AT*SEVOL=3") + 11 + 1));
                }
                // Only the direction counts, with one player call per command whatever the gap, so
                // 3 after 9 is a single step down.
                if(volume < this.volume) {
                    MediaBrowserCanvas.decreaseVolume();
                } else if(volume > this.volume) {
                    MediaBrowserCanvas.increaseVolume();
                }
                // 0 and 15 are never stored, so at either end the stored level stays put and each
                // repeat steps the player again. For example, stored 1 followed by 0 and 0 gives
                // two decreases.
                if(volume != 0 && volume != 15) {
                    this.volume = volume;
                }
                lastResponse = "\r\nOK\r\n";
            } else if(this.commandBuffer.startsWith("AT*SEMP=1") || this.commandBuffer.startsWith("AT*SEAVRC=68")) {
                lastResponse = "\r\nOK\r\n";
                MediaBrowserCanvas.togglePause();
            } else if(this.commandBuffer.startsWith("AT*SEMP=2") || this.commandBuffer.startsWith("AT*SEAVRC=70")) {
                lastResponse = "\r\nOK\r\n";
                MediaBrowserCanvas.togglePause();
            } else if(this.commandBuffer.startsWith("AT*SEAVRC=76")) {
                lastResponse = "\r\nOK\r\n";
                MediaBrowserCanvas.onPreviousReleased();
            } else if(this.commandBuffer.startsWith("AT*SEMP=5") || this.commandBuffer.startsWith("AT*SEAVRC=75")) {
                lastResponse = "\r\nOK\r\n";
                MediaBrowserCanvas.onNextReleased();
            } else {
                // Any command not matched above is acknowledged with OK.
                lastResponse = "\r\nOK\r\n";
            }

            // The reply goes out before any bitmap, so this command's OK comes ahead of the +CIEV
            // and *SETBC lines.
            send(lastResponse);

            // This is a contains test, not a prefix test, so x2lines anywhere in the command
            // triggers a redraw of the stored lines. If announceX2Lines never ran, both lines are
            // empty, and the result is an all-blank bitmap of 768 zero digits.
            if(this.commandBuffer.indexOf("x2lines") >= 0) {
                renderSetbc(pendingLine1, pendingLine2);
            }

        } catch( Exception e ) {
            // send swallows its own write errors, so what lands here is a read failure or a parse
            // failure, and either one ends the link.
            this.disconnect();
        }
    }

    /**
     * Replaces every literal occurrence of target, not a regular expression: replaceAll("A\rB\r",
     * "\r", "") returns "AB". If nothing matches, the input string itself is returned.
     */
    private static String replaceAll(String inputString, String target, String replacement) {
        // Stays null until the first match, which tells the end of the method whether any
        // replacement happened.
        String resultString = null;
        int offset = 0;

        int index;
        do {
            index = inputString.indexOf(target, offset);
            if (index < 0) {
                break;
            }

            if (resultString == null) {
                resultString = inputString.substring(offset, index) + replacement;
            } else {
                resultString = resultString + inputString.substring(offset, index) + replacement;
            }

            // target must be non-empty. An empty one is found again at the same offset, and the
            // loop never ends.
            offset = index + target.length();
        } while (index >= 0);

        String finalString;
        if (resultString == null) {
            finalString = inputString;
        } else {
            // Appends the text after the last match; for "A\rB" with target "\r", the loop builds
            // "A" and leaves offset 2, and the tail adds "B".
            finalString = resultString + inputString.substring(offset);
        }

        return finalString;
    }

    /**
     * Synchronized on the class, so writes from the run loop and from announceX2Lines don't
     * interleave. Any error, including a null output before the first connection, is swallowed and
     * the text is dropped. getBytes uses the platform default charset, and every text sent from
     * this class is ASCII.
     */
    private static synchronized void send(String stringToSend) {
        try {
            lastResponse = stringToSend;
            output.write(lastResponse.getBytes());
            output.flush();
        } catch(Exception e) {}
    }

    // Draws two text lines into a 192x16 bitmap and sends it as hex in a *SETBC response.
    private static void renderSetbc(String line1, String line2) {
        try {
            // Shared by both passes; pass 1 resets it to 0 before drawing line2.
            int i = 0;

            if(pixels != null) {
                // Clearing first means shorter text leaves no pixels behind from the previous
                // drawing.
                for(int k = 0; k < 192 * 16; k++) {
                    pixels[k] = false;
                }
            }


            int row = 0;
            int col = 0;
            int charWidth = 0;
            int glyphRow = 0;
            int glyphColumn = 0;
            int maxLen = line1.length();

            // Pass 0 draws line1 from row 0 and pass 1 draws line2 from row 8. Each glyph is 8
            // rows high, so the two lines fill rows 0 to 7 and 8 to 15.
            for(int renderPass = 0; renderPass < 2; renderPass++) {
                String charStr;
                if(renderPass == 1) {
                    col = 0;
                    row = 8;
                    i = 0;
                    maxLen = line2.length();
                }

                while(i < maxLen) {
                    if(renderPass == 0) {
                        charStr = line1.substring(i, i + 1);
                    } else {
                        charStr = line2.substring(i, i + 1);
                    }

                    int charCode;
                    // Maps each character to its glyph code with exact, case-sensitive matching:
                    // digits get 0 to 9, A to Z get 10 to 35, then punctuation with space at 40, a
                    // to z get 41 to 66, more symbols, and then letters beyond ASCII given as
                    // Unicode escapes, up to code 276.
                    if(charStr.equals("0")) {
                        charCode = 0;
                    } else if(charStr.equals("1")) {
                        charCode = 1;
                    } else if(charStr.equals("2")) {
                        charCode = 2;
                    } else if(charStr.equals("3")) {
                        charCode = 3;
                    } else if(charStr.equals("4")) {
                        charCode = 4;
                    } else if(charStr.equals("5")) {
                        charCode = 5;
                    } else if(charStr.equals("6")) {
                        charCode = 6;
                    } else if(charStr.equals("7")) {
                        charCode = 7;
                    } else if(charStr.equals("8")) {
                        charCode = 8;
                    } else if(charStr.equals("9")) {
                        charCode = 9;
                    } else if(charStr.equals("A")) {
                        charCode = 10;
                    } else if(charStr.equals("B")) {
                        charCode = 11;
                    } else if(charStr.equals("C")) {
                        charCode = 12;
                    } else if(charStr.equals("D")) {
                        charCode = 13;
                    } else if(charStr.equals("E")) {
                        charCode = 14;
                    } else if(charStr.equals("F")) {
                        charCode = 15;
                    } else if(charStr.equals("G")) {
                        charCode = 16;
                    } else if(charStr.equals("H")) {
                        charCode = 17;
                    } else if(charStr.equals("I")) {
                        charCode = 18;
                    } else if(charStr.equals("J")) {
                        charCode = 19;
                    } else if(charStr.equals("K")) {
                        charCode = 20;
                    } else if(charStr.equals("L")) {
                        charCode = 21;
                    } else if(charStr.equals("M")) {
                        charCode = 22;
                    } else if(charStr.equals("N")) {
                        charCode = 23;
                    } else if(charStr.equals("O")) {
                        charCode = 24;
                    } else if(charStr.equals("P")) {
                        charCode = 25;
                    } else if(charStr.equals("Q")) {
                        charCode = 26;
                    } else if(charStr.equals("R")) {
                        charCode = 27;
                    } else if(charStr.equals("S")) {
                        charCode = 28;
                    } else if(charStr.equals("T")) {
                        charCode = 29;
                    } else if(charStr.equals("U")) {
                        charCode = 30;
                    } else if(charStr.equals("V")) {
                        charCode = 31;
                    } else if(charStr.equals("W")) {
                        charCode = 32;
                    } else if(charStr.equals("X")) {
                        charCode = 33;
                    } else if(charStr.equals("Y")) {
                        charCode = 34;
                    } else if(charStr.equals("Z")) {
                        charCode = 35;
                    } else if(charStr.equals(":")) {
                        charCode = 36;
                    } else if(charStr.equals("=")) {
                        charCode = 37;
                    } else if(charStr.equals("(")) {
                        charCode = 38;
                    } else if(charStr.equals(")")) {
                        charCode = 39;
                    } else if(charStr.equals(" ")) {
                        charCode = 40;
                    } else if(charStr.equals("a")) {
                        charCode = 41;
                    } else if(charStr.equals("b")) {
                        charCode = 42;
                    } else if(charStr.equals("c")) {
                        charCode = 43;
                    } else if(charStr.equals("d")) {
                        charCode = 44;
                    } else if(charStr.equals("e")) {
                        charCode = 45;
                    } else if(charStr.equals("f")) {
                        charCode = 46;
                    } else if(charStr.equals("g")) {
                        charCode = 47;
                    } else if(charStr.equals("h")) {
                        charCode = 48;
                    } else if(charStr.equals("i")) {
                        charCode = 49;
                    } else if(charStr.equals("j")) {
                        charCode = 50;
                    } else if(charStr.equals("k")) {
                        charCode = 51;
                    } else if(charStr.equals("l")) {
                        charCode = 52;
                    } else if(charStr.equals("m")) {
                        charCode = 53;
                    } else if(charStr.equals("n")) {
                        charCode = 54;
                    } else if(charStr.equals("o")) {
                        charCode = 55;
                    } else if(charStr.equals("p")) {
                        charCode = 56;
                    } else if(charStr.equals("q")) {
                        charCode = 57;
                    } else if(charStr.equals("r")) {
                        charCode = 58;
                    } else if(charStr.equals("s")) {
                        charCode = 59;
                    } else if(charStr.equals("t")) {
                        charCode = 60;
                    } else if(charStr.equals("u")) {
                        charCode = 61;
                    } else if(charStr.equals("v")) {
                        charCode = 62;
                    } else if(charStr.equals("w")) {
                        charCode = 63;
                    } else if(charStr.equals("x")) {
                        charCode = 64;
                    } else if(charStr.equals("y")) {
                        charCode = 65;
                    } else if(charStr.equals("z")) {
                        charCode = 66;
                    } else if(charStr.equals("-")) {
                        charCode = 67;
                    } else if(charStr.equals(",")) {
                        charCode = 68;
                    } else if(charStr.equals(".")) {
                        charCode = 69;
                    } else if(charStr.equals("/")) {
                        charCode = 70;
                    } else if(charStr.equals("\"")) {
                        charCode = 71;
                    } else if(charStr.equals("?")) {
                        charCode = 72;
                    } else if(charStr.equals("_")) {
                        charCode = 73;
                    } else if(charStr.equals("'")) {
                        charCode = 74;
                    } else if(charStr.equals("%")) {
                        charCode = 75;
                    } else if(charStr.equals("@")) {
                        charCode = 76;
                    } else if(charStr.equals("+")) {
                        charCode = 77;
                    } else if(charStr.equals("\u00b0")) {
                        charCode = 78;
                    } else if(charStr.equals("\\")) {
                        charCode = 79;
                    } else if(charStr.equals("!")) {
                        charCode = 80;
                    } else if(charStr.equals("$")) {
                        charCode = 81;
                    } else if(charStr.equals("#")) {
                        charCode = 82;
                    } else if(charStr.equals("&")) {
                        charCode = 83;
                    } else if(charStr.equals(";")) {
                        charCode = 84;
                    } else if(charStr.equals("\u0411")) {
                        charCode = 85;
                    } else if(charStr.equals("\u0413")) {
                        charCode = 86;
                    } else if(charStr.equals("\u0414")) {
                        charCode = 87;
                    } else if(charStr.equals("\u0401")) {
                        charCode = 88;
                    } else if(charStr.equals("\u0416")) {
                        charCode = 89;
                    } else if(charStr.equals("\u0417")) {
                        charCode = 90;
                    } else if(charStr.equals("\u0418")) {
                        charCode = 91;
                    } else if(charStr.equals("\u0419")) {
                        charCode = 92;
                    } else if(charStr.equals("\u041b")) {
                        charCode = 93;
                    } else if(charStr.equals("\u041f")) {
                        charCode = 94;
                    } else if(charStr.equals("\u0424")) {
                        charCode = 95;
                    } else if(charStr.equals("\u0425")) {
                        charCode = 96;
                    } else if(charStr.equals("\u0426")) {
                        charCode = 97;
                    } else if(charStr.equals("\u0427")) {
                        charCode = 98;
                    } else if(charStr.equals("\u0428")) {
                        charCode = 99;
                    } else if(charStr.equals("\u0429")) {
                        charCode = 100;
                    } else if(charStr.equals("\u042a")) {
                        charCode = 101;
                    } else if(charStr.equals("\u042b")) {
                        charCode = 102;
                    } else if(charStr.equals("\u042c")) {
                        charCode = 103;
                    } else if(charStr.equals("\u042d")) {
                        charCode = 104;
                    } else if(charStr.equals("\u042e")) {
                        charCode = 105;
                    } else if(charStr.equals("\u042f")) {
                        charCode = 106;
                    } else if(charStr.equals("\u00c4")) {
                        charCode = 107;
                    } else if(charStr.equals("\u00e4")) {
                        charCode = 108;
                    } else if(charStr.equals("\u00d6")) {
                        charCode = 109;
                    } else if(charStr.equals("\u00f6")) {
                        charCode = 110;
                    } else if(charStr.equals("\u00dc")) {
                        charCode = 111;
                    } else if(charStr.equals("\u00fc")) {
                        charCode = 112;
                    } else if(charStr.equals("\u00df")) {
                        charCode = 113;
                    } else if(charStr.equals("\u0431")) {
                        charCode = 114;
                    } else if(charStr.equals("\u0432")) {
                        charCode = 115;
                    } else if(charStr.equals("\u0433")) {
                        charCode = 116;
                    } else if(charStr.equals("\u0451")) {
                        charCode = 117;
                    } else if(charStr.equals("\u0436")) {
                        charCode = 118;
                    } else if(charStr.equals("\u0437")) {
                        charCode = 119;
                    } else if(charStr.equals("\u0438")) {
                        charCode = 120;
                    } else if(charStr.equals("\u0439")) {
                        charCode = 121;
                    } else if(charStr.equals("\u043b")) {
                        charCode = 122;
                    } else if(charStr.equals("\u043c")) {
                        charCode = 123;
                    } else if(charStr.equals("\u043d")) {
                        charCode = 124;
                    } else if(charStr.equals("\u043f")) {
                        charCode = 125;
                    } else if(charStr.equals("\u0442")) {
                        charCode = 126;
                    } else if(charStr.equals("\u0443")) {
                        charCode = 127;
                    } else if(charStr.equals("\u0444")) {
                        charCode = 128;
                    } else if(charStr.equals("\u0446")) {
                        charCode = 129;
                    } else if(charStr.equals("\u0447")) {
                        charCode = 130;
                    } else if(charStr.equals("\u0448")) {
                        charCode = 131;
                    } else if(charStr.equals("\u0449")) {
                        charCode = 132;
                    } else if(charStr.equals("\u044a")) {
                        charCode = 133;
                    } else if(charStr.equals("\u044b")) {
                        charCode = 134;
                    } else if(charStr.equals("\u044c")) {
                        charCode = 135;
                    } else if(charStr.equals("\u044d")) {
                        charCode = 136;
                    } else if(charStr.equals("\u044e")) {
                        charCode = 137;
                    } else if(charStr.equals("\u044f")) {
                        charCode = 138;
                    } else if(charStr.equals("\u043a")) {
                        charCode = 139;
                    } else if(charStr.equals("\u0391")) {
                        charCode = 140;
                    } else if(charStr.equals("\u0392")) {
                        charCode = 141;
                    } else if(charStr.equals("\u0394")) {
                        charCode = 142;
                    } else if(charStr.equals("\u0396")) {
                        charCode = 143;
                    } else if(charStr.equals("\u0398")) {
                        charCode = 144;
                    } else if(charStr.equals("\u039b")) {
                        charCode = 145;
                    } else if(charStr.equals("\u039e")) {
                        charCode = 146;
                    } else if(charStr.equals("\u039f")) {
                        charCode = 147;
                    } else if(charStr.equals("\u03a1")) {
                        charCode = 148;
                    } else if(charStr.equals("\u03a3")) {
                        charCode = 149;
                    } else if(charStr.equals("\u03a5")) {
                        charCode = 150;
                    } else if(charStr.equals("\u03a6")) {
                        charCode = 151;
                    } else if(charStr.equals("\u03a8")) {
                        charCode = 152;
                    } else if(charStr.equals("\u03a9")) {
                        charCode = 153;
                    } else if(charStr.equals("\u03b1")) {
                        charCode = 154;
                    } else if(charStr.equals("\u03b2")) {
                        charCode = 155;
                    } else if(charStr.equals("\u03b3")) {
                        charCode = 156;
                    } else if(charStr.equals("\u03b4")) {
                        charCode = 157;
                    } else if(charStr.equals("\u03b5")) {
                        charCode = 158;
                    } else if(charStr.equals("\u03b6")) {
                        charCode = 159;
                    } else if(charStr.equals("\u03b7")) {
                        charCode = 160;
                    } else if(charStr.equals("\u03b8")) {
                        charCode = 161;
                    } else if(charStr.equals("\u03b9")) {
                        charCode = 162;
                    } else if(charStr.equals("\u03ba")) {
                        charCode = 163;
                    } else if(charStr.equals("\u03bb")) {
                        charCode = 164;
                    } else if(charStr.equals("\u03bc")) {
                        charCode = 165;
                    } else if(charStr.equals("\u03bd")) {
                        charCode = 166;
                    } else if(charStr.equals("\u03be")) {
                        charCode = 167;
                    } else if(charStr.equals("\u03bf")) {
                        charCode = 168;
                    } else if(charStr.equals("\u03c0")) {
                        charCode = 169;
                    } else if(charStr.equals("\u03c1")) {
                        charCode = 170;
                    } else if(charStr.equals("\u03c2")) {
                        charCode = 171;
                    } else if(charStr.equals("\u03c3")) {
                        charCode = 172;
                    } else if(charStr.equals("\u03c5")) {
                        charCode = 173;
                    } else if(charStr.equals("\u03c6")) {
                        charCode = 174;
                    } else if(charStr.equals("\u03c8")) {
                        charCode = 175;
                    } else if(charStr.equals("\u03c9")) {
                        charCode = 176;
                    } else if(charStr.equals("\u0386")) {
                        charCode = 177;
                    } else if(charStr.equals("\u0388")) {
                        charCode = 178;
                    } else if(charStr.equals("\u0389")) {
                        charCode = 179;
                    } else if(charStr.equals("\u038a")) {
                        charCode = 180;
                    } else if(charStr.equals("\u038c")) {
                        charCode = 181;
                    } else if(charStr.equals("\u038e")) {
                        charCode = 182;
                    } else if(charStr.equals("\u038f")) {
                        charCode = 183;
                    } else if(charStr.equals("\u03aa")) {
                        charCode = 184;
                    } else if(charStr.equals("\u03ab")) {
                        charCode = 185;
                    } else if(charStr.equals("\u03ac")) {
                        charCode = 186;
                    } else if(charStr.equals("\u03ad")) {
                        charCode = 187;
                    } else if(charStr.equals("\u03ae")) {
                        charCode = 188;
                    } else if(charStr.equals("\u03af")) {
                        charCode = 189;
                    } else if(charStr.equals("\u03b0")) {
                        charCode = 190;
                    } else if(charStr.equals("\u03ca")) {
                        charCode = 191;
                    } else if(charStr.equals("\u03cb")) {
                        charCode = 192;
                    } else if(charStr.equals("\u03cc")) {
                        charCode = 193;
                    } else if(charStr.equals("\u03cd")) {
                        charCode = 194;
                    } else if(charStr.equals("\u03ce")) {
                        charCode = 195;
                    } else if(charStr.equals("\u0390")) {
                        charCode = 196;
                    } else if(charStr.equals("\u00e5")) {
                        charCode = 197;
                    } else if(charStr.equals("\u00c5")) {
                        charCode = 198;
                    } else if(charStr.equals("\u00c6")) {
                        charCode = 199;
                    } else if(charStr.equals("\u00e6")) {
                        charCode = 200;
                    } else if(charStr.equals("\u00d8")) {
                        charCode = 201;
                    } else if(charStr.equals("\u00f8")) {
                        charCode = 202;
                    } else if(charStr.equals("\u05da")) {
                        charCode = 203;
                    } else if(charStr.equals("\u05df")) {
                        charCode = 204;
                    } else if(charStr.equals("\u05e3")) {
                        charCode = 205;
                    } else if(charStr.equals("\u05e5")) {
                        charCode = 206;
                    } else if(charStr.equals("\u05ea")) {
                        charCode = 207;
                    } else if(charStr.equals("\u05e9")) {
                        charCode = 208;
                    } else if(charStr.equals("\u05e8")) {
                        charCode = 209;
                    } else if(charStr.equals("\u05e7")) {
                        charCode = 210;
                    } else if(charStr.equals("\u05e6")) {
                        charCode = 211;
                    } else if(charStr.equals("\u05e4")) {
                        charCode = 212;
                    } else if(charStr.equals("\u05e2")) {
                        charCode = 213;
                    } else if(charStr.equals("\u05e1")) {
                        charCode = 214;
                    } else if(charStr.equals("\u05e0")) {
                        charCode = 215;
                    } else if(charStr.equals("\u05de")) {
                        charCode = 216;
                    } else if(charStr.equals("\u05dc")) {
                        charCode = 217;
                    } else if(charStr.equals("\u05db")) {
                        charCode = 218;
                    } else if(charStr.equals("\u05d9")) {
                        charCode = 219;
                    } else if(charStr.equals("\u05d8")) {
                        charCode = 220;
                    } else if(charStr.equals("\u05d7")) {
                        charCode = 221;
                    } else if(charStr.equals("\u05d6")) {
                        charCode = 222;
                    } else if(charStr.equals("\u05d5")) {
                        charCode = 223;
                    } else if(charStr.equals("\u05d4")) {
                        charCode = 224;
                    } else if(charStr.equals("\u05d3")) {
                        charCode = 225;
                    } else if(charStr.equals("\u05d2")) {
                        charCode = 226;
                    } else if(charStr.equals("\u05d1")) {
                        charCode = 227;
                    } else if(charStr.equals("\u05d0")) {
                        charCode = 228;
                    } else if(charStr.equals("\u00e0")) {
                        charCode = 229;
                    } else if(charStr.equals("\u00c0")) {
                        charCode = 230;
                    } else if(charStr.equals("\u00e1")) {
                        charCode = 231;
                    } else if(charStr.equals("\u00c1")) {
                        charCode = 232;
                    } else if(charStr.equals("\u00e2")) {
                        charCode = 233;
                    } else if(charStr.equals("\u00c2")) {
                        charCode = 234;
                    } else if(charStr.equals("\u0153")) {
                        charCode = 235;
                    } else if(charStr.equals("\u0152")) {
                        charCode = 236;
                    } else if(charStr.equals("\u00e7")) {
                        charCode = 237;
                    } else if(charStr.equals("\u00c7")) {
                        charCode = 238;
                    } else if(charStr.equals("\u00e9")) {
                        charCode = 239;
                    } else if(charStr.equals("\u00c9")) {
                        charCode = 240;
                    } else if(charStr.equals("\u00ea")) {
                        charCode = 241;
                    } else if(charStr.equals("\u00ca")) {
                        charCode = 242;
                    } else if(charStr.equals("\u00e8")) {
                        charCode = 243;
                    } else if(charStr.equals("\u00c8")) {
                        charCode = 244;
                    } else if(charStr.equals("\u00eb")) {
                        charCode = 245;
                    } else if(charStr.equals("\u00cb")) {
                        charCode = 246;
                    } else if(charStr.equals("\u00ce")) {
                        charCode = 247;
                    } else if(charStr.equals("\u00ef")) {
                        charCode = 248;
                    } else if(charStr.equals("\u00f4")) {
                        charCode = 249;
                    } else if(charStr.equals("\u00f9")) {
                        charCode = 250;
                    } else if(charStr.equals("\u00d9")) {
                        charCode = 251;
                    } else if(charStr.equals("\u00fa")) {
                        charCode = 252;
                    } else if(charStr.equals("\u00da")) {
                        charCode = 253;
                    } else if(charStr.equals("\u00fb")) {
                        charCode = 254;
                    } else if(charStr.equals("\u00db")) {
                        charCode = 255;
                    } else if(charStr.equals("\u016f")) {
                        charCode = 256;
                    } else if(charStr.equals("\u016e")) {
                        charCode = 257;
                    } else if(charStr.equals("\u00ab")) {
                        charCode = 258;
                    } else if(charStr.equals("\u00bb")) {
                        charCode = 259;
                    } else if(charStr.equals("\u011b")) {
                        charCode = 260;
                    } else if(charStr.equals("\u011a")) {
                        charCode = 261;
                    } else if(charStr.equals("\u0161")) {
                        charCode = 262;
                    } else if(charStr.equals("\u0159")) {
                        charCode = 263;
                    } else if(charStr.equals("\u0158")) {
                        charCode = 264;
                    } else if(charStr.equals("\u00ed")) {
                        charCode = 265;
                    } else if(charStr.equals("\u017e")) {
                        charCode = 266;
                    } else if(charStr.equals("\u0165")) {
                        charCode = 267;
                    } else if(charStr.equals("\u0164")) {
                        charCode = 268;
                    } else if(charStr.equals("\u010d")) {
                        charCode = 269;
                    } else if(charStr.equals("\u010f")) {
                        charCode = 270;
                    } else if(charStr.equals("\u010e")) {
                        charCode = 271;
                    } else if(charStr.equals("\u0148")) {
                        charCode = 272;
                    } else if(charStr.equals("\u0147")) {
                        charCode = 273;
                    } else if(charStr.equals("\u00f3")) {
                        charCode = 274;
                    } else if(charStr.equals("\u00fd")) {
                        charCode = 275;
                    } else if(charStr.equals("\u00dd")) {
                        charCode = 276;
                    } else {
                        charCode = 40; // unknown char, drawn as a space
                    }

                    // Reading the width by code keeps glyph spacing proportional; the same width
                    // is the row stride inside that glyph's bitmap.
                    charWidth = glyphWidths[charCode];
                    for(glyphRow = 0; glyphRow < 8; glyphRow++) {
                        for(glyphColumn = 0; glyphColumn < charWidth; glyphColumn++) {
                            // Codes below 140 index glyphs directly, and higher codes index
                            // glyphs2 at code minus 140, so code 145 reads glyphs2[5].
                            if(charCode < 140) {
                                pixels[(col + glyphColumn) + (row + glyphRow) * 192] = GlyphFont.glyphs[charCode][glyphRow * charWidth + glyphColumn];
                            } else {
                                pixels[(col + glyphColumn) + (row + glyphRow) * 192] = GlyphFont.glyphs2[charCode - 140][glyphRow * charWidth + glyphColumn];
                            }
                        }
                    }

                    // Leaves one blank column between glyphs: a 4-wide glyph at col 0 covers
                    // columns 0 to 3, and the next one starts at 5.
                    col += charWidth + 1;
                    i++;
                    // Once col passes 185, i is set to Integer.MAX_VALUE, which ends the while and
                    // drops the rest of the line. Every drawn glyph therefore starts at col 185 or
                    // less and is at most 5 wide, so it ends by column 189, inside the 192 width.
                    if(col > 185) {
                        i = Integer.MAX_VALUE;
                    }
                }
            }
            String digit;
            String hex = "";

            // Packs each run of 4 pixels into one hex digit, with the leftmost pixel as the high
            // bit. That gives 3072 / 4 = 768 digits, 48 per 192-pixel row, rows top to bottom.
            for(int k = 0; k < 192 * 16; k += 4) {
                digit = "";
                if(pixels[k]) {
                    digit = digit + "1";
                } else {
                    digit = digit + "0";
                }
                if(pixels[k + 1]) {
                    digit = digit + "1";
                } else {
                    digit = digit + "0";
                }
                if(pixels[k + 2]) {
                    digit = digit + "1";
                } else {
                    digit = digit + "0";
                }
                if(pixels[k + 3]) {
                    digit = digit + "1";
                } else {
                    digit = digit + "0";
                }
                // Integer.toHexString on a value from 0 to 15 yields one lowercase digit with no
                // padding; for example, pixels on, off, on, on give "1011", then 11, then "b".
                digit = Integer.toHexString(Integer.parseInt(digit, 2));
                hex = hex + digit;
            }

            // Indicator 8 is "message" in the AT+CIND=? list; it is reported as 0 before the
            // bitmap line.
            send("\r\n+CIEV: 8,0\r\n");
            // The whole bitmap goes in one *SETBC line, followed by OK.
            send("\r\n*SETBC:0," + hex + "\r\n\r\nOK\r\n");
        } catch( Exception e ) {
            // If any exception is thrown while drawing or encoding, only a bare OK is sent and no
            // bitmap goes out.
            send("\r\n" + "OK" + "\r\n");
        }
    }

    /**
     * Stores both lines in the static fields and at once sends an unsolicited *SEMMII notice
     * naming x2lines; nothing is drawn here. Drawing waits for a later command that contains
     * x2lines, and the write goes through the synchronized send whatever thread calls this.
     */
    public static void announceX2Lines(String line1, String line2) {
        pendingLine1 = line1;
        pendingLine2 = line2;
        send("\r\n*SEMMII: 2,\"x2lines\"\r\n");
    }

}

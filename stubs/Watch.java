import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Stand-in for the watch (a device): it joins the emulated Bluetooth stack, finds the phone's
 * service by its UUID and connects. Each line typed on standard input goes out as one command,
 * ended by "\r" and written at once; every reply is printed. When the phone announces new text
 * (*SEMMII: 2,"x2lines") it asks for it, as the watch does, and prints each *SETBC bitmap as 16
 * rows of 192 characters, '#' for a set pixel and '.' for a clear one.
 */
public final class Watch {

    public static void main(String[] args) throws Exception {
        String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(
                new UUID(0x8E771401L), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        if (url == null) {
            System.out.println("No phone found");
            System.exit(1);
        }
        StreamConnection link = (StreamConnection) Connector.open(url);
        final InputStream input = link.openInputStream();
        final OutputStream output = link.openOutputStream();
        System.out.println("Connected to " + url);
        Thread replies = new Thread() {
            public void run() {
                try {
                    read(input, output);
                } catch (IOException ex) {
                    System.out.println("Link lost: " + ex.getMessage());
                }
            }
        };
        replies.setDaemon(true);
        replies.start();
        BufferedReader keyboard = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = keyboard.readLine()) != null) {
            send(output, line);
        }
        link.close();
        System.exit(0);
    }

    private static synchronized void send(OutputStream output, String command) throws IOException {
        output.write((command + "\r").getBytes());
        output.flush();
    }

    private static void read(InputStream input, OutputStream output) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = input.read()) >= 0) {
            if (c != '\n') {
                if (c != '\r') {
                    line.append((char) c);
                }
                continue;
            }
            String reply = line.toString();
            line.setLength(0);
            if (reply.startsWith("*SETBC:0,")) {
                String[] rows = bitmap(reply.substring(9));
                for (int row = 0; row < rows.length; row++) {
                    System.out.println(rows[row]);
                }
            } else if (reply.length() > 0) {
                System.out.println(reply);
            }
            if (reply.startsWith("*SEMMII: 2,\"x2lines\"")) {
                send(output, "AT*SETBC=192,16,1,\"x2lines\"");
            }
        }
        System.out.println("Link closed");
    }

    /**
     * The 16 rows of a *SETBC bitmap: 768 hex digits of 4 pixels each, the leftmost pixel in the
     * high bit, row by row.
     */
    static String[] bitmap(String hex) {
        String[] rows = new String[16];
        for (int row = 0; row < 16; row++) {
            StringBuffer pixels = new StringBuffer();
            for (int col = 0; col < 192; col++) {
                int digit = Character.digit(hex.charAt((row * 192 + col) / 4), 16);
                pixels.append(((digit >> (3 - col % 4)) & 1) == 1 ? '#' : '.');
            }
            rows[row] = pixels.toString();
        }
        return rows;
    }
}

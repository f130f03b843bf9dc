import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Lists the folder that the canvas shows and hands it to setFiles: the memory-card roots at "/",
 * else the folder's entries. A folder that cannot be listed lists the roots instead. The folder
 * listed is stored as Settings.LAST_PATH, so the next start opens it again. A listing counts as
 * under way from the loader's construction until setFiles returns; the delete worker waits for it.
 */
public class FolderLoader implements Runnable {

    private static int listingsUnderWay = 0;

    private final MediaBrowserCanvas canvas;

    public FolderLoader(MediaBrowserCanvas canvas) {
        this.canvas = canvas;
        synchronized (FolderLoader.class) {
            listingsUnderWay++;
        }
    }

    public static synchronized void waitForListings() throws InterruptedException {
        while (listingsUnderWay > 0) {
            FolderLoader.class.wait();
        }
    }

    public void run() {
        try {
            list();
        } finally {
            synchronized (FolderLoader.class) {
                listingsUnderWay--;
                FolderLoader.class.notifyAll();
            }
        }
    }

    private void list() {
        String path = MediaBrowserCanvas.currentPathOf(canvas);
        Enumeration files = null;
        if (!path.equals("/")) {
            try {
                FileConnection folder = (FileConnection) Connector.open("file://" + path, Connector.READ);
                try {
                    files = folder.list();
                } finally {
                    folder.close();
                }
            } catch (Exception ex) {
                System.out.println("FolderLoader:" + ex.toString());
            }
        }
        boolean topElement = files == null;
        if (topElement) {
            files = FileSystemRegistry.listRoots();
            path = "/";
        }
        Settings.put(Settings.LAST_PATH, path);
        canvas.setFiles(files, topElement);
    }
}

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The delete worker: once the folder listings under way are shown, deletes the file or folder at
 * a file:// path, then calls canvas.deleteSelected(). When the delete fails, nothing is removed
 * and the prompt stays.
 */
public final class DeleteThread extends Thread {

    private final MediaBrowserCanvas canvas;
    private final String path;

    public DeleteThread(MediaBrowserCanvas canvas, String path) {
        this.canvas = canvas;
        this.path = path;
    }

    public void run() {
        try {
            FolderLoader.waitForListings();
            FileConnection target = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            try {
                target.delete();
            } finally {
                target.close();
            }
        } catch (Exception ex) {
            System.out.println("Delete:" + ex.toString());
            return;
        }
        canvas.deleteSelected();
    }
}

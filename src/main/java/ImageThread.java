import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * Loads the picture at a file:// path, scaled down to fit width x height with its proportions
 * kept, into image, then calls canvas.onImageLoaded(). A picture that cannot be read calls
 * canvas.showImageError(message). A cancelled load calls nothing back.
 */
public final class ImageThread extends Thread {

    public Image image;
    private final MediaBrowserCanvas canvas;
    private final String path;
    private final int width;
    private final int height;
    private FileConnection connection;
    private InputStream input;
    private volatile boolean cancelled = false;

    public ImageThread(MediaBrowserCanvas canvas, String path, int width, int height) {
        this.canvas = canvas;
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public void run() {
        try {
            connection = (FileConnection) Connector.open(path, Connector.READ);
            input = connection.openInputStream();
            Image loaded = Image.createImage(input);
            close();
            image = fit(loaded);
            if (!cancelled) {
                canvas.onImageLoaded();
            }
        } catch (Throwable ex) {
            close();
            if (!cancelled) {
                canvas.showImageError(ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
        }
    }

    public void cancel() {
        cancelled = true;
        close();
    }

    private void close() {
        try {
            input.close();
        } catch (Exception ex) {
        }
        try {
            connection.close();
        } catch (Exception ex) {
        }
    }

    /**
     * MIDP has no scaling, so each pixel of the smaller picture is taken from the nearest pixel of
     * the original. A picture that fits already is returned as it is.
     */
    private Image fit(Image picture) {
        int w = picture.getWidth();
        int h = picture.getHeight();
        if (w <= width && h <= height) {
            return picture;
        }
        int newWidth = width;
        int newHeight = Math.max(1, h * width / w);
        if (newHeight > height) {
            newHeight = height;
            newWidth = Math.max(1, w * height / h);
        }
        int[] source = new int[w * h];
        picture.getRGB(source, 0, w, 0, 0, w, h);
        int[] scaled = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                scaled[y * newWidth + x] = source[(y * h / newHeight) * w + x * w / newWidth];
            }
        }
        return Image.createRGBImage(scaled, newWidth, newHeight, true);
    }
}

/**
 * Created by the canvas with itself; it holds nothing more.
 */
public final class Overlay {

    public Overlay(MediaBrowserCanvas canvas) {
    }
}

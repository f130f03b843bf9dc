/**
 * Lists the folder saved at the last run, or the roots, when the app starts.
 */
public final class StartupTask extends FolderLoader {

    public StartupTask(MediaBrowserCanvas canvas) {
        super(canvas);
    }
}

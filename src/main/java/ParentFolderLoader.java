/**
 * Lists the parent folder after ".." or back.
 */
public final class ParentFolderLoader extends FolderLoader {

    public ParentFolderLoader(MediaBrowserCanvas canvas) {
        super(canvas);
    }
}

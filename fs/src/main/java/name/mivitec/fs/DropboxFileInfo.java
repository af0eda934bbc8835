/*
 * Exposes a Dropbox file's metadata through FileInfo, turning its path and its parent's path into
 * canonical strings with DropboxFileSystem.getCanonPath.
 */
package name.mivitec.fs;

import com.dropbox.sync.android.DbxFileInfo;

/**
 * Adapts a DbxFileInfo to FileInfo. Size and folder flag are passed through unchanged.
 */
public class DropboxFileInfo implements FileInfo {
    private DbxFileInfo info;

    public DropboxFileInfo(DbxFileInfo info) {
        this.info = info;
    }

    @Override
    public String getName() {
        return info.path.getName();
    }

    public String getPath() {
        return DropboxFileSystem.getCanonPath(info.path);
    }

    @Override
    public String getParentPath() {
        String canonParent = DropboxFileSystem.getCanonPath(info.path.getParent());
        // An empty canonical parent path is reported as "/", so callers always get a non-empty
        // parent path.
        return !canonParent.equals("") ? canonParent : "/";
    }

    @Override
    public long getSize() {
        return info.size;
    }

    @Override
    public boolean isDirectory() {
        return info.isFolder;
    }
}

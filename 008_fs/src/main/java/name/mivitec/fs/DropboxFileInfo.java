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
        return DropboxFileSystem.getCanonPath(info.path);
    }

    @Override
    public String getPath() {
        return info.path.getName();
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

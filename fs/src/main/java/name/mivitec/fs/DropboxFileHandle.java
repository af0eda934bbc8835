/*
 * Wraps one open Dropbox Sync file behind the generic FileHandle contract. Its path is turned into
 * a string through DropboxFileSystem's canonical-path helper. Reads first bring the local copy up
 * to the newest cached version. Checked Dropbox failures from read, write and info calls surface
 * as FileSystemException.
 */
package name.mivitec.fs;

import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;

import java.io.IOException;

public class DropboxFileHandle implements FileHandle {
    private DbxFile file;

    public DropboxFileHandle(DbxFile file) {
        this.file = file;
    }

    @Override
    public String getPath() {
        return DropboxFileSystem.getCanonPath(file.getPath());
    }

    @Override
    public void close() {
        file.close();
    }

    @Override
    public String readText() throws FileSystemException {
        try {
            if (!file.getSyncStatus().isLatest) {
                // wait until the newer version is cached, then switch to it
                do {
                    try {
                        // Polls every 50 ms with no upper bound, so the calling thread blocks
                        // until the newer version is fully cached; an interrupt ends the wait as
                        // FileSystemException.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        throw new FileSystemException(e);
                    }
                } while (!file.getNewerStatus().isCached);
                file.update();
            }
            return file.readString();
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public void writeText(String content) throws FileSystemException {
        try {
            file.writeString(content);
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public FileInfo getInfo() throws FileSystemException {
        try {
            return new DropboxFileInfo(file.getInfo());
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }
}

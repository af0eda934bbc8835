/*
 * Adapts Dropbox metadata to FileEntry: the path is the display path, folder status comes from the
 * metadata's runtime type, and a size is reported only for file metadata.
 */
package name.mivitec.fs;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

public class DropboxFileEntry implements FileEntry {
    private Metadata metadata;

    public DropboxFileEntry(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public AbsolutePathId getPath() {
        return new AbsolutePathId(metadata.getPathDisplay());
    }

    @Override
    public String getName() {
        return metadata.getName();
    }

    @Override
    public String toString() {
        return (isFolder() ? "folder " : "file ") + getPath();
    }

    @Override
    public long getSize() {
        // Folders and any other non-file metadata report size 0.
        return metadata instanceof FileMetadata ? ((FileMetadata)metadata).getSize() : 0;
    }

    @Override
    public boolean isFolder() {
        // Any metadata that is not FolderMetadata counts as a file.
        return metadata instanceof FolderMetadata;
    }
}

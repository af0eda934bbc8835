/*
 * Adapts a Google Drive id and its metadata to FileEntry. The name, size and folder flag come
 * straight from the Metadata. The path is the Drive id's encoded string rather than a folder path.
 */
package name.mivitec.fs;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;

public class GoogleDriveEntry implements FileEntry {

    private final DriveId driveId;
    private final Metadata metadata;

    public GoogleDriveEntry(DriveId driveId, Metadata metadata) {
        this.driveId = driveId;
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        return "id=" + driveId + ", title=" + metadata.getTitle();
    }

    @Override
    public AbsolutePathId getPath() {
        // The path is an opaque id string, not a slash-separated path. A fresh AbsolutePathId is
        // built on every call.
        return new AbsolutePathId(driveId.encodeToString());
    }

    @Override
    public String getName() {
        return metadata.getTitle();
    }

    @Override
    public long getSize() {
        return metadata.getFileSize();
    }

    @Override
    public boolean isFolder() {
        return metadata.isFolder();
    }
}

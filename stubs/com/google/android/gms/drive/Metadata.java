/*
 * Stand-in for Google Play services' Drive metadata (not served), as read from DriveApi's folder.
 */
package com.google.android.gms.drive;

public class Metadata {
    private final DriveId driveId;
    private final String title;
    private final long fileSize;

    Metadata(DriveId driveId, String title, long fileSize) {
        this.driveId = driveId;
        this.title = title;
        this.fileSize = fileSize;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isFolder() {
        return driveId.folder;
    }

    /** Deleting removes a resource for good, so nothing is ever in the trash. */
    public boolean isTrashed() {
        return false;
    }
}

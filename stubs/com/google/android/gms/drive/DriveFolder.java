/*
 * Stand-in for Google Play services' Drive folder (not served); the work is done by DriveApi.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

public class DriveFolder extends DriveResource {

    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    DriveFolder(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        return Drive.DriveApi.children(client, getDriveId(), null);
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        return Drive.DriveApi.children(client, getDriveId(), query);
    }

    /**
     * The contents are ignored, so the new file starts empty, unlike Google Play services, which
     * writes the given contents into it.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        return Drive.DriveApi.create(client, getDriveId(), changeSet, false);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        return Drive.DriveApi.create(client, getDriveId(), changeSet, true);
    }
}

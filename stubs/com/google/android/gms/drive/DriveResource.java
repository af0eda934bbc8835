/*
 * Stand-in for Google Play services' Drive resource (not served); the work is done by DriveApi.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Set;

/**
 * In Play services DriveResource is an interface; here it is a class that holds the id and hands
 * its Drive calls to Drive.DriveApi.
 */
public class DriveResource {

    public interface MetadataResult extends Result {
        Metadata getMetadata();
    }

    private final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        return Drive.DriveApi.metadata(client, driveId, null);
    }

    public PendingResult<MetadataResult> updateMetadata(GoogleApiClient client, MetadataChangeSet changeSet) {
        return Drive.DriveApi.metadata(client, driveId, changeSet);
    }

    public PendingResult<DriveApi.MetadataBufferResult> listParents(GoogleApiClient client) {
        return Drive.DriveApi.parents(client, driveId);
    }

    public PendingResult<Status> setParents(GoogleApiClient client, Set<DriveId> parentIds) {
        return Drive.DriveApi.setParents(client, driveId, parentIds);
    }

    public PendingResult<Status> delete(GoogleApiClient client) {
        return Drive.DriveApi.delete(client, driveId);
    }
}

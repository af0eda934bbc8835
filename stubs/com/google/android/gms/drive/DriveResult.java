/*
 * Part of the Google Play services Drive stand-in: one finished result type for every Drive call
 * that hands out a value.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

class DriveResult implements DriveApi.DriveContentsResult, DriveApi.MetadataBufferResult,
        DriveResource.MetadataResult, DriveFolder.DriveFileResult, DriveFolder.DriveFolderResult {
    private final Status status;
    private final Object value;

    DriveResult(Status status, Object value) {
        this.status = status;
        this.value = value;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public DriveContents getDriveContents() {
        return (DriveContents) value;
    }

    @Override
    public MetadataBuffer getMetadataBuffer() {
        return (MetadataBuffer) value;
    }

    @Override
    public Metadata getMetadata() {
        return (Metadata) value;
    }

    @Override
    public DriveFile getDriveFile() {
        return (DriveFile) value;
    }

    @Override
    public DriveFolder getDriveFolder() {
        return (DriveFolder) value;
    }
}

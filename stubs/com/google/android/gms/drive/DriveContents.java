/*
 * Stand-in for Google Play services' Drive contents (not served): the file's bytes as read when it
 * was opened, and the bytes written, which commit stores.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final DriveId driveId;
    private final byte[] content;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    DriveContents(DriveId driveId, byte[] content) {
        this.driveId = driveId;
        this.content = content;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    public OutputStream getOutputStream() {
        return written;
    }

    public void discard(GoogleApiClient client) {
    }

    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        return Drive.DriveApi.write(client, driveId, written.toByteArray());
    }
}

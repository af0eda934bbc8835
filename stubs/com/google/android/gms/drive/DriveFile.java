/*
 * Stand-in for Google Play services' Drive file (not served); the work is done by DriveApi.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, Object progressListener) {
        return Drive.DriveApi.open(client, getDriveId(), mode);
    }
}

/*
 * Stand-in for Google Play services' Drive id (not served): a resource id together with whether it
 * names a folder, encoded as "DriveId:folder:<id>" or "DriveId:file:<id>".
 */
package com.google.android.gms.drive;

public class DriveId {
    private static final String PREFIX = "DriveId:";

    final String resourceId;
    final boolean folder;

    DriveId(String resourceId, boolean folder) {
        this.resourceId = resourceId;
        this.folder = folder;
    }

    /**
     * Only this stub's readable form decodes; strings from Google Play services, which carry an
     * encoded blob after the prefix, throw here.
     */
    public static DriveId decodeFromString(String encoded) {
        String[] parts = encoded.split(":", 3);
        if (!encoded.startsWith(PREFIX) || parts.length != 3 || !(parts[1].equals("folder") || parts[1].equals("file"))) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(parts[2], parts[1].equals("folder"));
    }

    public String encodeToString() {
        return PREFIX + (folder ? "folder:" : "file:") + resourceId;
    }

    public DriveResource asDriveResource() {
        return folder ? asDriveFolder() : asDriveFile();
    }

    public DriveFile asDriveFile() {
        if (folder) {
            throw new IllegalStateException("This DriveId names a folder");
        }
        return new DriveFile(this);
    }

    public DriveFolder asDriveFolder() {
        if (!folder) {
            throw new IllegalStateException("This DriveId names a file");
        }
        return new DriveFolder(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).encodeToString().equals(encodeToString());
    }

    @Override
    public int hashCode() {
        return encodeToString().hashCode();
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}

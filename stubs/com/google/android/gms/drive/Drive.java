/*
 * Stand-in for Google Play services' Drive entry point (not served); see DriveApi for where the
 * files are kept.
 */
package com.google.android.gms.drive;

public class Drive {
    public static final String API = "drive";
    public static final String SCOPE_FILE = "https://www.googleapis.com/auth/drive.file";
    public static final DriveApi DriveApi = new DriveApi();
}

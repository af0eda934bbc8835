/*
 * Stand-in for Google Play services' call status (not served): success, or a failure with its
 * message.
 */
package com.google.android.gms.common.api;

public class Status implements Result {
    public static final Status SUCCESS = new Status(null);

    private final String statusMessage;

    /** A failure with the given message; a null message means success. */
    public Status(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusMessage == null;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}

/*
 * Stand-in for Google Play services' Drive metadata change set (not served).
 */
package com.google.android.gms.drive;

public class MetadataChangeSet {
    final String title;
    final String mimeType;

    private MetadataChangeSet(String title, String mimeType) {
        this.title = title;
        this.mimeType = mimeType;
    }

    /**
     * Title and MIME type only; the Play services builder also sets description and starred.
     */
    public static class Builder {
        private String title;
        private String mimeType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title, mimeType);
        }
    }
}

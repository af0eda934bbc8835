/*
 * Stand-in for Google Play services' Drive searchable fields (not served): the title alone.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public abstract class SearchableField {
    public static final SearchableField TITLE = new SearchableField() {
        @Override
        Object valueOf(Metadata metadata) {
            return metadata.getTitle();
        }
    };

    abstract Object valueOf(Metadata metadata);
}

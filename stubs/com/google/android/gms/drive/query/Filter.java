/*
 * Stand-in for Google Play services' Drive query filter (not served): a field equal to a value.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filter {
    private final SearchableField field;
    private final Object value;

    Filter(SearchableField field, Object value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(Metadata metadata) {
        return value.equals(field.valueOf(metadata));
    }
}

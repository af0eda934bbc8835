/*
 * Purchase kinds: each one selects the dialog's buy-button label, and SUBSCIPTION also marks the
 * purchase request as a subscription.
 */
package name.mivitec.android.cppdroid.feature;

public enum FeatureType {
    PAID,
    SUBSCIPTION,
    DONATION
}

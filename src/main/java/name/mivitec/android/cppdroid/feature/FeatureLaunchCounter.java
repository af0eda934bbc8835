/*
 * Counts how often each feature has been launched, storing the counts as integers in a private
 * preferences file keyed by the feature's product id.
 */
package name.mivitec.android.cppdroid.feature;

import android.content.Context;
import android.content.SharedPreferences;

import name.mivitec.android.cppdroid.App;

public class FeatureLaunchCounter {
    private SharedPreferences prefs = null;
    private Feature feature;

    public FeatureLaunchCounter(Feature feature) {
        this.feature = feature;
    }

    private void openPreferences() {
        prefs = App.getInstance().getSharedPreferences("PURCHASE_FEATURE_LAUNCHES", Context.MODE_PRIVATE);
    }

    /**
     * The preferences are opened on first use and cached for later calls.
     */
    private SharedPreferences getPreferences() {
        if(prefs==null)
            openPreferences();
        return prefs;
    }

    public int getLaunchCount() {
        return getPreferences() != null ? getPreferences().getInt(getPreferenceKey(), 0) : 0;
    }

    private String getPreferenceKey() {
        return feature.getProductId();
    }

    /**
     * True once the count exceeds i, e.g. hasLaunchesAbove(2) turns true from the third recorded
     * launch.
     */
    public boolean hasLaunchesAbove(int i) {
        return getLaunchCount() > i;
    }

    /**
     * Writes the stored count plus one, and commit writes synchronously before returning.
     */
    public void recordLaunch() {
        SharedPreferences.Editor prefsEdit = getPreferences().edit();
        prefsEdit.putInt(getPreferenceKey(), getLaunchCount() + 1);
        prefsEdit.commit();
    }
}

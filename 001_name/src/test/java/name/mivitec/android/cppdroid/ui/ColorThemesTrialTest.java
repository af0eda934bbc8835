package name.mivitec.android.cppdroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.cppdroid.feature.FeatureLaunchCounter;

@RunWith(RobolectricTestRunner.class)
public class ColorThemesTrialTest implements SettingsActivity.ThemeSelectionListener {
    private int selected;
    private int defaults;

    @Override
    public void onUseDefaultTheme() {
        defaults++;
    }

    @Override
    public void onThemeFileSelected(String filename) {
        selected++;
    }

    @Test
    public void eachThemeUseIsCountedAndThePurchaseIsOfferedWhenTheFreeUsesRunOut() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        App.getInstance().getPremiumFeature().getBilling().init(activity);
        FeatureLaunchCounter uses = new FeatureLaunchCounter(Feature.COLOR_THEMES);
        for (int use = 1; use <= 16; use++) {
            SettingsActivity.applyThemeWithTrial("dark.adt", activity, this, false);
            assertEquals(use, selected);
            assertEquals(use, uses.getLaunchCount());
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        SettingsActivity.applyThemeWithTrial("dark.adt", activity, this, false);
        assertEquals(16, selected);
        assertEquals(1, defaults);
        assertEquals(Feature.COLOR_THEMES.getProductId(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("ITEM_ID"));
    }
}

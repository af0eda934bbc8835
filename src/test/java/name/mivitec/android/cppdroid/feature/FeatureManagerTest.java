/*
 * Tests the application's FeatureManager against the TestPurchases billing double, whose purchases
 * are cleared after each test. Each test uses a fresh plain Activity, and most initialise billing
 * before they open the feature dialog, start a purchase or query purchase state. Purchase flows
 * are checked through the activities started for a result, and failures through toasts.
 */
package name.mivitec.android.cppdroid.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.android.vending.billing.util.TestPurchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;

@RunWith(RobolectricTestRunner.class)
public class FeatureManagerTest {
    private Activity activity;
    private FeatureManager features;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager is taken from the App instance, not constructed here, so the tests use the
        // same object the app does.
        features = App.getInstance().getPremiumFeature();
    }

    @After
    public void tearDown() {
        // Clears the purchases so that a buy made in one test cannot unlock features in the next.
        TestPurchases.clear();
    }

    /** Sets billing up as the main screen does when it starts. */
    private void startBilling() {
        features.getBilling().init(activity);
    }

    @Test
    public void buyRunsThePurchaseFlowWhichEndsUnpaid() {
        startBilling();
        features.showFeatureDialog(activity, Feature.TUTORIALS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The buy button in the dialog starts the store's purchase screen for a result.
        dialog.findViewById(R.id.AdvancedFeatures_buy).performClick();

        Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The product id sent for TUTORIALS is "tutorials".
        assertEquals("tutorials", store.getStringExtra("ITEM_ID"));
        // Whatever the store's screen returns, the flow ends unpaid.
        assertTrue(features.onActivityResult(10001, Activity.RESULT_OK, new Intent()));
        assertFalse(features.isPurchased(Feature.TUTORIALS));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // No alert is raised, and the feature dialog is still showing.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void subscriptionFeatureBuysASubscription() {
        startBilling();
        features.purchase(activity, Feature.DROPBOX);
        // DROPBOX is bought with item type "subs".
        assertEquals("subs", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("ITEM_TYPE"));
    }

    @Test
    public void withoutBillingTheDialogIsNotOpenedAndBuyingFailsVisibly() {
        // Without init, showFeatureDialog returns false and shows a toast instead of a dialog.
        assertFalse(features.showFeatureDialog(activity, Feature.PREMIUM));
        assertEquals(activity.getString(R.string.failedtoGetFeatureDetails), ShadowToast.getTextOfLatestToast());
        features.purchase(activity, Feature.PREMIUM);
        assertEquals(activity.getString(R.string.failedToPurchase), ShadowToast.getTextOfLatestToast());
        // The failed purchase only shows a toast and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refreshFindsAPurchaseMadeSinceTheLastQuery() {
        startBilling();
        assertFalse(features.isPurchased(Feature.REMOVE_BANNER));
        TestPurchases.buy(Feature.REMOVE_BANNER.getProductId());
        // A purchase made after billing started stays invisible until refresh queries again.
        assertFalse(features.isPurchased(Feature.REMOVE_BANNER));
        features.refresh();
        assertTrue(features.isPurchased(Feature.REMOVE_BANNER));
        // The refresh picks up only the feature that was bought.
        assertFalse(features.isPurchased(Feature.TUTORIALS));
    }

    @Test
    public void premiumUnlocksEveryFeature() {
        // PREMIUM is bought before init, and a different feature, STATIC_ANALYSIS, is then
        // reported as purchased.
        TestPurchases.buy(Feature.PREMIUM.getProductId());
        startBilling();
        assertTrue(features.isPurchased(Feature.STATIC_ANALYSIS));
    }

    @Test
    public void websiteButtonOpensTheFeaturesPage() {
        startBilling();
        features.showFeatureDialog(activity, Feature.STATIC_ANALYSIS);
        ShadowDialog.getLatestDialog().findViewById(R.id.AdvancedFeatures_site).performClick();
        // The VIEW intent is read from the application's started activities and must carry the
        // feature's website as its data.
        Intent page = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Feature.STATIC_ANALYSIS.getWebsite(), page.getDataString());
    }
}

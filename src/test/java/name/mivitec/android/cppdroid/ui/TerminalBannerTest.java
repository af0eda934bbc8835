/*
 * Checks the terminal's ad banner against the remove-banner purchase, using the billing test
 * doubles. startTerminal initialises billing on a plain activity and stores 5 under the
 * free-launch preference key, so the banner is due. It then builds TerminalActivity from the
 * Intent that start fired. tearDown ends the activity's lifecycle and clears TestPurchases, so a
 * purchase never carries over into the next test.
 */
package name.mivitec.android.cppdroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.vending.billing.util.TestPurchases;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.feature.Feature;

@RunWith(RobolectricTestRunner.class)
public class TerminalBannerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<TerminalActivity> terminal;

    @After
    public void tearDown() {
        // terminal is set only by startTerminal, which both tests call, so it is never null here.
        terminal.pause().stop().destroy();
        TestPurchases.clear();
    }

    /** Starts billing as the main screen does, then the terminal once the free launches are over. */
    private TerminalActivity startTerminal() throws Exception {
        Activity main = Robolectric.setupActivity(Activity.class);
        App.getInstance().getPremiumFeature().getBilling().init(main);
        SettingsActivity.getAppPreferences(main).edit().putInt("EVALUATION_NO_BANNER_LAUNCHES", 5).commit();
        TerminalActivity.start(main, folder.newFolder("build"), folder.newFolder("tmp"), "prog", null);
        terminal = Robolectric.buildActivity(TerminalActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        return terminal.get();
    }

    @Test
    public void bannerShowsWhileRemoveBannerIsUnboughtAndItsPurchaseEndsUnpaid() throws Exception {
        TerminalActivity activity = startTerminal();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_container).getVisibility());

        // The remove-ads button starts the store for a result; its ITEM_ID extra names the product
        // being bought.
        activity.findViewById(R.id.ad_remove_ads).performClick();
        Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Feature.REMOVE_BANNER.getProductId(), store.getStringExtra("ITEM_ID"));
        // RESULT_OK with an empty Intent carries no purchase data, so the feature must stay
        // unbought.
        shadowOf(activity).receiveResult(store, Activity.RESULT_OK, new Intent());
        assertFalse(App.getInstance().getPremiumFeature().isPurchased(Feature.REMOVE_BANNER));
    }

    @Test
    public void paidRemoveBannerHidesTheBanner() throws Exception {
        // The purchase is made before startTerminal, so billing already sees it when the terminal
        // sets up its banner.
        TestPurchases.buy(Feature.REMOVE_BANNER.getProductId());
        assertEquals(View.GONE, startTerminal().findViewById(R.id.ad_container).getVisibility());
    }
}

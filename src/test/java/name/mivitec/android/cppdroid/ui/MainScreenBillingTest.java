/*
 * Checks the main screen's purchase entry points. Every item in the Purchase menu opens the
 * feature dialog for its product. The tiny keyboard counts free uses in the app preferences and
 * offers the purchase once they run out. The help items start view and mail intents. The dialog
 * asserts expect the product id as the title and "In-app item " plus the id as the description.
 */
package name.mivitec.android.cppdroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.feature.Feature;

@RunWith(RobolectricTestRunner.class)
public class MainScreenBillingTest extends MainScreen {
    private String textOf(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void eachPurchaseItemOpensItsFeatureDialogWithTheProductsTitleAndDescription() {
        Menu purchase = subMenu(R.string.Menu_purchase);
        // titles and features are parallel arrays: index i pairs a menu title with its feature.
        int[] titles = {R.string.Menu_remove_ads, R.string.Menu_purchase_themes, R.string.Menu_purchase_dropbox,
                R.string.Menu_purchase_google_drive, R.string.Menu_purchase_tutorials,
                R.string.Menu_purchase_static_analysis, R.string.Menu_purchase_tiny_keyboard, R.string.Menu_purchase_premium};
        Feature[] features = {Feature.REMOVE_BANNER, Feature.COLOR_THEMES, Feature.DROPBOX, Feature.GOOGLE_DRIVE,
                Feature.TUTORIALS, Feature.STATIC_ANALYSIS, Feature.TINY_KEYBOARD, Feature.PREMIUM};
        for (int i = 0; i < titles.length; i++) {
            click(purchase, titles[i]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            String sku = features[i].getProductId();
            // The product id is the assert message, so a failure names the item.
            assertTrue(sku, dialog.isShowing());
            assertEquals(sku, textOf(dialog, R.id.AdvancedFeatures_title));
            assertEquals("In-app item " + sku, textOf(dialog, R.id.AdvancedFeatures_desc));
            // Closing with No before the next click means getLatestDialog returns the new dialog,
            // not the old one.
            dialog.findViewById(R.id.AdvancedFeatures_no).performClick();
        }
    }

    @Test
    public void tinyKeyboardCountsEachFreeUseAndOffersThePurchaseWhenTheyRunOut() {
        View keyboardButton = activity.findViewById(R.id.Main_keyboardButton);
        // Ten free uses: each loop shows the keyboard and hides it, and only the showing click
        // raises the counter.
        for (int use = 1; use <= 10; use++) {
            keyboardButton.performClick(); // shown
            keyboardButton.performClick(); // hidden again, not counted
            // The counter in the app preferences must equal the loop count after each use.
            assertEquals(use, SettingsActivity.getAppPreferences(activity).getInt("EVALUATION_TINY_KEYBOARD_LAUNCHES", 0));
        }
        String usedUp = activity.getString(R.string.purchase_tiny_keyboard);
        assertFalse(ShadowToast.showedToast(usedUp));

        // The eleventh show finds no free uses left, so it toasts and opens the keyboard's
        // purchase dialog.
        keyboardButton.performClick();
        assertTrue(ShadowToast.showedToast(usedUp));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Feature.TINY_KEYBOARD.getProductId(), textOf(dialog, R.id.AdvancedFeatures_title));
    }

    @Test
    public void helpLinksOpenTheBlogAndPrivacyPagesAndAFeedbackMail() {
        Menu help = subMenu(R.string.Menu_help);
        // click returns the next started activity's intent, which holds the action and the URI to
        // check.
        Intent blog = click(help, R.string.Menu_app_blog);
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals("https://www.ide-blog.example", blog.getDataString());
        assertEquals("https://www.ide-blog.example/p/privacy-policy.html", click(help, R.string.Menu_privacy_policy).getDataString());
        // Feedback uses ACTION_SENDTO with a mailto URI and takes the subject from resources.
        Intent mail = click(help, R.string.Menu_feedback);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        assertEquals(activity.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}

/*
 * Connects the premium features to a PurchaseManager: it shows a feature's purchase dialog, starts
 * purchases, answers whether a feature is owned, and forwards activity results and refresh calls.
 * The listener registered with the billing object thanks the user after a new purchase and closes
 * any open feature dialog. One FeatureDialog is reused while it is referenced, and its dismiss
 * listener or clearDialog drops the reference so the next call builds a new one.
 */
package name.mivitec.android.cppdroid.feature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import name.mivitec.android.billing.Product;
import name.mivitec.android.billing.PurchaseManager;
import name.mivitec.android.cppdroid.R;

public class FeatureManager {
    private PurchaseManager billing;

    private Feature feature;

    private FeatureDialog dialog;

    /**
     * onReady and onFailed do nothing, and a purchase that is not new is ignored.
     */
    private PurchaseManager.Listener listener = new PurchaseManager.Listener() {
        @Override
        public void onReady() {

        }

        @Override
        public void onFailed() {

        }

        @Override
        public void onPurchased(Context context, String productId, boolean isNew) {
            if (isNew) {
                // The thank-you dialog is built on the context supplied by the billing object.
                new AlertDialog.Builder(context, R.style.AppThemeDialog)
                        .setTitle(R.string.thank_you)
                        .setMessage(R.string.purchased)
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show();
                if (dialog != null)
                    dialog.dismiss();
            }
        }
    };

    public FeatureManager(PurchaseManager billing, Feature feature) {
        setBilling(billing);
        setFeature(feature);

        billing.addListener(listener);
    }

    public PurchaseManager getBilling() {
        return billing;
    }

    public void setBilling(PurchaseManager billing) {
        this.billing = billing;
        this.billing.addListener(listener);
    }

    /**
     * Returns whatever the billing object's handling of the result returns.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return billing.onActivityResult(requestCode, resultCode, data);
    }

    public void disconnect() {
        billing.dispose();
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }

    public void clearDialog() {
        dialog = null;
    }

    /**
     * Returns true only when the dialog was shown; a finishing activity, a product missing from
     * the store, or any exception gives false, and an exception is also logged and reported with a
     * notice. A reused dialog keeps the activity it was built with as its window owner and only
     * swaps the activity used for purchases and the feature.
     */
    public boolean showFeatureDialog(final Activity activity, Feature feature) {
        boolean opened = false;
        try {
            if (!activity.isFinishing()) {
                if (dialog == null) {
                    dialog = new FeatureDialog(activity);
                }
                dialog.setActivity(activity);
                dialog.setFeature(feature);

                // Checked before populate, which needs the product info.
                if (!billing.getStore().contains(feature.getProductId())) {
                    Toast.makeText(activity, activity.getString(R.string.noProductsInfo), Toast.LENGTH_LONG).show();
                    return false;
                }

                Product productInfo = billing.getStore().get(feature.getProductId());
                dialog.setProductInfo(productInfo);
                dialog.populate();

                // Clearing the reference on dismiss makes the next call build a fresh dialog.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        dialog = null;
                    }
                });
                dialog.show();
                opened = true;
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Toast.makeText(activity, R.string.failedtoGetFeatureDetails, Toast.LENGTH_LONG).show();
        }

        return opened;
    }

    public void purchase(Activity activity, Feature feature) {
        try {
            // Subscription features are requested as subscriptions, and errors are logged and
            // shown as a notice instead of being thrown.
            billing.purchase(activity, feature.getProductId(), feature.getType() == FeatureType.SUBSCIPTION);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Toast.makeText(activity, R.string.failedToPurchase, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isPurchased(Feature feature) {
        // Counts as purchased when either the manager's own feature or the feature passed in is
        // owned.
        return billing.getPurchases().isPurchased(this.feature.getProductId()) || (billing.getPurchases().isPurchased(feature.getProductId()));
    }

    /**
     * Queries the purchases again, as screens do when they resume.
     */
    public void refresh() {
        billing.refresh();
    }

    /**
     * FeatureDialog checks this when it is first shown to decide whether buying is possible.
     */
    public boolean isBillingReady() {
        return billing.isInitialized();
    }
}

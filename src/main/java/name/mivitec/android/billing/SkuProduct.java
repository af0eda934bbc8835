package name.mivitec.android.billing;

import com.android.vending.billing.util.SkuDetails;

/**
 * Product backed by the details that billing returned for one SKU.
 */
public class SkuProduct implements Product {

    private SkuDetails details;

    public SkuProduct(SkuDetails details) {
        this.details = details;
    }

    @Override
    public String getId() {
        return details.getSku();
    }

    @Override
    public String getTitle() {
        return details.getTitle();
    }

    @Override
    public String getDescription() {
        return details.getDescription();
    }
}

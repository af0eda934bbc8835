/*
 * Declares a billing host that starts a purchase flow for a SKU from an activity and exposes a
 * validator and a plugin registry.
 */
package name.mivitec.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface PluginHost {

    /**
     * Callback set through setListener; onRequest carries the same SKU and subscription flag that
     * launch takes.
     */
    public static interface Listener {
        void onRequest(Context context, String sku, boolean subscription);
        void onShown();
        void onHidden();
    }

    void init(Context context);

    void setListener(Listener listener);

    Validator getValidator();

    Registry getRegistry();

    void launch(Activity activity, String sku, boolean subscription);
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
    boolean isReady();
    boolean isEnabled();
    void release();
}

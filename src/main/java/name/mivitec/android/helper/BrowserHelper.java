package name.mivitec.android.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens web pages in the user's browser.
 */
public class BrowserHelper {

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}

package name.mivitec.android.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts a mail to an address in the user's mail app.
 */
public class MailHelper {

    public static void sendMail(Context context, String address, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(intent);
    }
}

package name.mivitec.android.cppdroid;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import name.mivitec.android.cppdroid.init.ActivityInstallListener;
import name.mivitec.android.cppdroid.init.InstallService;
import name.mivitec.android.cppdroid.init.InstallServiceConnection;
import name.mivitec.android.cppdroid.module.IModuleJob;
import name.mivitec.android.cppdroid.module.ModuleCatalog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: the app's first-run install of the bundled toolchain, from the module server of a
 * ModuleServer rule, as the main screen starts it.
 */
public class FirstInstall {
    public static void run() throws Exception {
        install(Robolectric.setupActivity(Activity.class), ModuleCatalog.createInstallJob());
        assertTrue(ShadowToast.getTextOfLatestToast(), InstallService.isAllInstalled());
    }

    /**
     * The main screen's part: listener and connection subscribed, service created, job posted;
     * returns when the job has ended with a toast or an error dialog.
     */
    public static void install(Activity activity, IModuleJob job) throws Exception {
        InstallServiceConnection connection = new InstallServiceConnection(
                new ActivityInstallListener(activity, false, R.string.Init_error_no_internet));
        ServiceController<InstallService> service = Robolectric.buildService(InstallService.class).create();
        connection.subscribe();
        try {
            connection.install(job);
            ModuleServer.await(() -> ShadowToast.getTextOfLatestToast() != null
                    || ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        } finally {
            connection.unsubscribe();
            service.destroy();
        }
    }
}

package name.mivitec.android.cppdroid;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import name.mivitec.android.cppdroid.init.ActivityInstallListener;
import name.mivitec.android.cppdroid.init.InstallService;
import name.mivitec.android.cppdroid.init.InstallServiceConnection;
import name.mivitec.android.cppdroid.module.ModuleCatalog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Test helper: the app's first-run install of the bundled toolchain, from the module server of a
 * ModuleServer rule, as the main screen starts it.
 */
public class FirstInstall {
    public static void run() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        InstallServiceConnection connection = new InstallServiceConnection(
                new ActivityInstallListener(activity, false, R.string.Init_error_no_internet));
        ServiceController<InstallService> service = Robolectric.buildService(InstallService.class).create();
        connection.subscribe();
        try {
            connection.install(ModuleCatalog.createInstallJob());
            ModuleServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            connection.unsubscribe();
            service.destroy();
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), InstallService.isAllInstalled());
    }
}

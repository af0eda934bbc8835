package name.mivitec.android.cppdroid;


import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import name.mivitec.android.cppdroid.init.InstallService;
import name.mivitec.android.cppdroid.ui.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: App and MainActivity under Robolectric, with the host's part done here. The module
 * server stand-in serves the downloads, the services the screen starts are created, the first-run
 * install runs to its end, and the screen is saved to target/main-screen.png.
 * Run it with: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Rule
    public ModuleServer server = new ModuleServer();

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ModuleServer.await(() -> {
            server.startServices();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The first run ends with a new project open: its name is the screen's title.
            return InstallService.isAllInstalled() && activity.getSupportActionBar().getTitle() != null
                    && (dialog == null || !dialog.isShowing());
        });
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

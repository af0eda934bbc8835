/*
 * Runs the first-install flow against a local ModuleServer. Each test creates a plain Activity,
 * calls FirstInstall.install with a job, and then inspects the toast or alert shown, the unpacked
 * SDK tree, the examples and tutorials folders, and the saved repository file. The failure cases
 * stop the server, or replace the second row of mirror URLs with an unreachable address and ask
 * for a module the server lacks.
 */
package name.mivitec.android.cppdroid.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.FirstInstall;
import name.mivitec.android.cppdroid.ModuleServer;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.SdkDownloadUrls;
import name.mivitec.android.cppdroid.module.Demo;
import name.mivitec.android.cppdroid.module.Library;
import name.mivitec.android.cppdroid.module.Module;
import name.mivitec.android.cppdroid.module.ModuleAction;
import name.mivitec.android.cppdroid.module.ModuleId;
import name.mivitec.android.cppdroid.module.ModuleJob;
import name.mivitec.android.cppdroid.module.ModuleTask;
import name.mivitec.android.cppdroid.module.ModuleCatalog;
import name.mivitec.android.cppdroid.module.Repository;
import name.mivitec.android.cppdroid.module.RepositoryStore;
import name.mivitec.android.cppdroid.module.Tutorial;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallServiceTest {

    /**
     * JUnit applies the rule around each test, so every test has its own module server.
     */
    @Rule
    public ModuleServer server = new ModuleServer();

    @Test
    public void firstRunUnpacksToolchainAndDownloadsExamplesAndTutorials() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertFalse(InstallService.isAllInstalled());

        // The assertions that follow run straight after this call, so the test relies on the
        // install having finished by the time it returns.
        FirstInstall.install(activity, ModuleCatalog.createInstallJob());

        assertEquals(activity.getString(R.string.Init_finished), ShadowToast.getTextOfLatestToast());
        // The first dialog shown is the progress dialog, which must be dismissed once the install
        // ends.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertFalse(progress.isShowing());
        assertTrue(InstallService.isAllInstalled());
        File sdk = App.getInstance().getSdkTempDir();
        Path gpp = new File(sdk, "gcc#4.8#2/bin/g++-4.8").toPath();
        // The compiler entry must be a symbolic link that is also executable.
        assertTrue(Files.isSymbolicLink(gpp));
        assertTrue(Files.isExecutable(gpp));
        assertTrue(Files.isSymbolicLink(new File(sdk, "binutils-compact#2.23#1/bin/ld").toPath()));
        assertTrue(Files.isSymbolicLink(new File(sdk, "cppcheck#1.64#1/bin/cppcheck").toPath()));
        // The marker file beside g++-4.8 must be gone once its link exists.
        assertFalse(new File(sdk, "gcc#4.8#2/bin/g++-4.8.create_symlink").exists());
        assertTrue(new File(App.getInstance().getExamplesDir(), "hello-world#1#1/hello-world#1#1.cpp").isFile());
        assertTrue(new File(App.getInstance().getTutorialsDir(), "cpp-basics#1#1/02-hello/hello.cpp").isFile());
        // The tutorial module folder must hold a .nomedia file.
        assertTrue(new File(App.getInstance().getTutorialsDir(), "cpp-basics#1#1/.nomedia").exists());

        Repository saved = new RepositoryStore().loadRepository(App.getInstance().getRepositoryFile());
        // The saved repository has version 2 and lists the one downloaded demo and the one
        // tutorial.
        assertEquals(2, saved.getVersion().intValue());
        assertEquals(1, saved.findModules(Demo.class).size());
        assertEquals(1, saved.findModules(Tutorial.class).size());
    }

    @Test
    public void serverDownReportsTheFailureAndInstallsNothing() throws Exception {
        // The server is stopped before install, so every download is refused.
        server.stop();
        Activity activity = Robolectric.setupActivity(Activity.class);

        FirstInstall.install(activity, ModuleCatalog.createInstallJob());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.Init_error), shadowOf(dialog).getTitle().toString());
        // The error text must mention the refused connection.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("refused"));
        assertFalse(InstallService.isAllInstalled());
        // A failed first install leaves no repository file behind.
        assertFalse(App.getInstance().getRepositoryFile().exists());
    }

    @Test
    public void moduleMissingOnTheReachableMirrorReportsDownloadFailed() throws Exception {
        String[] down = {"http://127.0.0.1:1/", "http://127.0.0.1:1/"};
        // Keeps the first mirror row and replaces the second with an address on port 1 of the
        // local host.
        SdkDownloadUrls.downloadUrls = new String[][]{SdkDownloadUrls.downloadUrls[0], down};
        Library ghost = new Library();
        ghost.setId(new ModuleId("ghost", "1", 1));
        Repository repository = new Repository();
        repository.setModules(new ArrayList<Module>(Arrays.asList(ghost)));
        repository.setVersion(1);
        ModuleJob job = new ModuleJob();
        job.setRepository(repository);
        // The job asks to install a single library that the server does not have.
        job.setTasks(Arrays.asList(new ModuleTask(ghost.getId(), ModuleAction.INSTALL)));
        Activity activity = Robolectric.setupActivity(Activity.class);

        FirstInstall.install(activity, job);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.download_failed), shadowOf(dialog).getMessage().toString());
        // The failed download must not leave an install folder for the module.
        assertFalse(ghost.getInstallPath().exists());
    }
}

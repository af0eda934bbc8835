/*
 * Drives the main screen through save-as, close, reopen and sign-out against cloud file systems: a
 * local Dropbox server rooted in a temporary folder, and a Google Drive file system built by its
 * factory. Both tests go through saveAsCloseAndReopen. It types a declaration, saves the project
 * into the cloud root, closes it and reopens the saved .cpp from the project folder. A per-test
 * function turns a folder name, or null for the root, into a path id. Each test resets the shared
 * client holder in its finally block, so the next test starts without a client.
 */
package name.mivitec.android.cppdroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dropboxapi.LocalDropboxServer;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.helper.DropboxTokenStore;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.DropboxClientHolder;
import name.mivitec.fs.FileEntry;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.GoogleApiClientHolder;
import name.mivitec.fs.GoogleDriveFileSystemFactory;
import name.mivitec.fs.IPathId;

/** Save as, open and sign out of Dropbox and Google Drive through their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenCloudTest extends MainScreen {
    /**
     * Gives the Dropbox server its own root directory, which is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String text() {
        return editor().getText().toString();
    }

    /** Clicks the item and returns the file dialog it starts, after a sign-in where one is due. */
    private Intent fileDialog(Menu menu, int title) throws Exception {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        Intent started = click(menu, title);
        // A null result means no activity was started at once, as when a sign-in runs first; the
        // dialog then starts later and is waited for.
        if (started == null) {
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    /** Saves the open project as name into the cloud, closes it and opens it again from there. */
    private void saveAsCloseAndReopen(int saveAs, int open, String name, java.util.function.Function<String, IPathId> folderOf) throws Exception {
        type("int " + name + ";");
        // folderOf(null) is the cloud root, where save-as creates the project folder; for Dropbox
        // and the name "box" the project lands in /box/box.cpp.
        choose(fileDialog(subMenu(R.string.Menu_project, R.string.Menu_save_as), saveAs), folderOf.apply(null), name);
        // Cloud titles carry a path, so only the ending "/box.cpp" is matched, and busy() must be
        // false so the save has finished before closing.
        await(() -> title() != null && title().endsWith("/" + name + ".cpp") && !busy());

        click(subMenu(R.string.Menu_project), R.string.Menu_close);
        // Reopening needs the project folder itself, hence folderOf(name), and the .cpp file
        // inside it.
        choose(fileDialog(subMenu(R.string.Menu_project, R.string.Menu_open), open), folderOf.apply(name), name + ".cpp");
        await(() -> title() != null && title().endsWith("/" + name + ".cpp") && !busy());
        assertEquals("int " + name + ";", text());
    }

    @Test
    public void dropboxSavesAsOpensAndSignsOut() throws Exception {
        LocalDropboxServer server = LocalDropboxServer.start(folder.getRoot());
        try {
            // Storing a token before recreating the activity lets it start signed in to Dropbox,
            // so the save-as click opens the dialog without a sign-in.
            DropboxTokenStore tokens = new DropboxTokenStore(activity.getSharedPreferences("ACCESS_TOKEN", Context.MODE_PRIVATE));
            tokens.saveToken("stored-token");
            controller.recreate();
            activity = controller.get();
            await(() -> title() != null && !busy());

            saveAsCloseAndReopen(R.string.Menu_save_as_dropbox, R.string.Menu_open_dropbox, "box",
                    name -> new AbsolutePathId(name == null ? "/" : "/" + name));
            // The server keeps its files under the temporary folder, so the saved project is
            // visible on disk.
            assertTrue(new File(folder.getRoot(), "box/box.cpp").isFile());

            // With a project still open, sign-out is expected to show only the warning toast;
            // after closing, the second sign-out clears the stored token.
            click(subMenu(R.string.Menu_misc), R.string.Menu_sign_out_dropbox);
            assertTrue(ShadowToast.showedToast(activity.getString(R.string.Dropbox_signout_warning)));
            click(subMenu(R.string.Menu_project), R.string.Menu_close);
            click(subMenu(R.string.Menu_misc), R.string.Menu_sign_out_dropbox);
            await(() -> tokens.loadToken() == null && !busy());
        } finally {
            server.stop();
            // Clears the address property and the shared Dropbox client so other tests in the same
            // run do not pick them up.
            System.clearProperty(LocalDropboxServer.ADDRESS_PROPERTY);
            DropboxClientHolder.getInstance().setClient(null);
        }
    }

    @Test
    public void googleDriveSignsInOnFirstUseSavesAsOpensAndSignsOut() throws Exception {
        GoogleDriveFileSystemFactory drive = new GoogleDriveFileSystemFactory();
        try {
            // No token is stored here, so the first save-as goes through a sign-in, which
            // fileDialog waits out.
            saveAsCloseAndReopen(R.string.Menu_save_as_googleDrive, R.string.Menu_open_googleDrive, "drv", name -> {
                try {
                    FileSystem fileSystem = drive.build();
                    // The root path is returned for null; otherwise the root's children are
                    // searched by name, and a missing folder fails the test.
                    if (name == null) return fileSystem.getRootPath();
                    for (FileEntry entry : fileSystem.listChildren(fileSystem.getRootPath())) {
                        if (entry.getName().equals(name)) return entry.getPath();
                    }
                    throw new AssertionError(name);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            click(subMenu(R.string.Menu_project), R.string.Menu_close);
            click(subMenu(R.string.Menu_misc), R.string.Menu_sign_out_googleDrive);
            await(() -> !busy());
            // After sign-out the factory is expected to be uninitialised again.
            assertTrue(!drive.isInit());
        } finally {
            GoogleApiClientHolder.getInstance().setClient(null);
        }
    }
}

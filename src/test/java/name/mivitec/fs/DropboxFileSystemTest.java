/*
 * Runs the Dropbox file system against a LocalDropboxServer started on a temporary folder for each
 * test. The factory is built after a stored token is registered with init. After each test the
 * server stops, its address property is cleared and the shared client holder is emptied, so tests
 * do not leak into each other. The tests cover the app-key check, creating and rereading a
 * project, deleting twice, and how a missing path and a revoked token are reported.
 */
package name.mivitec.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.files.GetMetadataErrorException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import dropboxapi.LocalDropboxServer;
import name.mivitec.android.cppdroid.R;

/** The Dropbox file system through the served SDK against the local stand-in of Dropbox's server. */
@RunWith(RobolectricTestRunner.class)
public class DropboxFileSystemTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalDropboxServer server;
    /**
     * The name given here is what the root folder reports as its name.
     */
    private final DropboxFileSystemFactory factory = new DropboxFileSystemFactory("My Dropbox");
    private FileSystem fileSystem;

    @Before
    public void signIn() throws Exception {
        server = LocalDropboxServer.start(folder.getRoot());
        // A stored token stands for a finished sign-in, as when the main screen loads it.
        DropboxFileSystemFactory.init("stored-token");
        fileSystem = factory.build();
    }

    @After
    public void stop() {
        server.stop();
        // Clears the address the server published, so the next test's server is used and no stale
        // address remains.
        System.clearProperty(LocalDropboxServer.ADDRESS_PROPERTY);
        // The holder is process-wide; emptying it stops a client from one test reaching the next.
        DropboxClientHolder.getInstance().setClient(null);
    }

    @Test
    public void signInFindsTheAuthorizationScreen() {
        // As the main screen checks before it starts Dropbox's sign-in.
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AuthActivity.checkAppBeforeAuth(context, context.getString(R.string.DROPBOX_APP_KEY), true));
    }

    @Test
    public void savedProjectOpensWithItsSource() throws Exception {
        fileSystem.createFolder(fileSystem.getRootPath(), "hello");
        AbsolutePathId project = new AbsolutePathId("/hello");
        ChildPathId main = new ChildPathId(project, "main.cpp");
        assertFalse(fileSystem.exists(main));
        fileSystem.createFile(project, "main.cpp").write("int main() {}\n");
        // Overwrites the file just created; reading from a newly built file system below must give
        // this second text.
        fileSystem.getFile(main).write("int main() { return 0; }\n");

        FileSystem reopened = factory.build();
        List<FileEntry> entries = reopened.listChildren(project);
        assertEquals(1, entries.size());
        assertEquals("main.cpp", entries.get(0).getName());
        assertFalse(entries.get(0).isFolder());
        assertEquals("int main() { return 0; }\n", reopened.getFile(main).read());
        // The parent of /hello is the root, whose name is the one passed to the factory.
        assertEquals("My Dropbox", reopened.getName(reopened.getParentPath(project)));
    }

    @Test
    public void deletedProjectIsGoneAndDeletingAgainIsNoError() throws Exception {
        fileSystem.createFolder(fileSystem.getRootPath(), "old");
        AbsolutePathId project = new AbsolutePathId("/old");
        fileSystem.createFile(project, "a.c");
        fileSystem.delete(project);
        assertFalse(fileSystem.exists(project));
        assertTrue(fileSystem.listChildren(fileSystem.getRootPath()).isEmpty());
        // A second delete of the same, now missing, folder must not throw.
        fileSystem.delete(project);
    }

    @Test
    public void missingFileAndRevokedTokenAreReported() throws Exception {
        try {
            fileSystem.getFile(new AbsolutePathId("/none.cpp"));
            fail();
        } catch (FileSystemException e) {
            // A missing path surfaces as a FileSystemException whose cause is the SDK's metadata
            // error.
            assertTrue(e.getCause() instanceof GetMetadataErrorException);
        }

        // After deinit, the file system built earlier fails with the SDK's invalid-token exception
        // as its cause.
        factory.deinit();
        assertFalse(factory.isInit());
        try {
            fileSystem.listChildren(fileSystem.getRootPath());
            fail();
        } catch (FileSystemException e) {
            assertTrue(e.getCause() instanceof InvalidAccessTokenException);
        }
    }
}

/*
 * Runs the Google Drive file system over a GoogleApiClient built as the main screen builds it,
 * with the Drive API and the file scope. The client is shared through GoogleApiClientHolder, and
 * the factory reports isInit once it is set and connected. Paths of created items come from the
 * entries that creation returns rather than from names, while ChildPathId names a file by its
 * parent and title. Tests cover persistence, deletion with children, error messages, equality
 * between path id kinds, and a write whose content cannot be stored.
 */
package name.mivitec.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** The Google Drive file system over the Play services stand-in that keeps Drive in a folder. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveFileSystemTest {
    private final GoogleDriveFileSystemFactory factory = new GoogleDriveFileSystemFactory();
    private FileSystem fileSystem;

    @Before
    public void signIn() throws Exception {
        // As the main screen signs in to Google Drive.
        GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .build();
        // The client is placed in the holder before connecting, so the factory finds it when
        // isInit is checked.
        GoogleApiClientHolder.getInstance().setClient(client);
        client.connect();
        assertTrue(factory.isInit());
        fileSystem = factory.build();
    }

    @After
    public void signOut() {
        // Emptying the shared holder keeps one test's client from reaching the next.
        GoogleApiClientHolder.getInstance().setClient(null);
    }

    @Test
    public void savedProjectOpensWithItsSource() throws Exception {
        AbsolutePathId project = fileSystem.createFolder(fileSystem.getRootPath(), "hello").getEntry().getPath();
        ChildPathId main = new ChildPathId(project, "main.cpp");
        assertFalse(fileSystem.exists(main));
        fileSystem.createFile(project, "main.cpp").write("int main() {}\n");
        // The file created through createFile must be found again through the parent-and-title id.
        assertTrue(fileSystem.exists(main));
        fileSystem.getFile(main).write("int main() { return 0; }\n");

        FileSystem reopened = factory.build();
        List<FileEntry> entries = reopened.listChildren(project);
        assertEquals(1, entries.size());
        assertEquals("main.cpp", entries.get(0).getName());
        // 25 is the length of the second text, "int main() { return 0; }\n", not of the first
        // write, which shows the overwrite was kept.
        assertEquals(25, entries.get(0).getSize());
        assertEquals("int main() { return 0; }\n", reopened.getFile(main).read());
        // getParentPath returns an absolute path string, compared here with the root's.
        assertEquals(reopened.getRootPath().getAbsolutePath(), reopened.getParentPath(project));
        // The title is looked up through the file system passed in, here the new one.
        assertEquals("hello", project.getTitle(reopened));
    }

    @Test
    public void deletedProjectIsGoneWithItsFiles() throws Exception {
        AbsolutePathId project = fileSystem.createFolder(fileSystem.getRootPath(), "old").getEntry().getPath();
        AbsolutePathId file = fileSystem.createFile(project, "a.c").getEntry().getPath();
        fileSystem.delete(project);
        assertFalse(fileSystem.exists(project));
        // Deleting the folder must also remove the file created inside it.
        assertFalse(fileSystem.exists(file));
        assertTrue(fileSystem.listChildren(fileSystem.getRootPath()).isEmpty());
    }

    @Test
    public void missingFileAndSignedOutClientAreReported() throws Exception {
        AbsolutePathId project = fileSystem.createFolder(fileSystem.getRootPath(), "p").getEntry().getPath();
        try {
            fileSystem.getFile(new ChildPathId(project, "none.cpp"));
            fail();
        } catch (FileSystemException e) {
            // A child id with no match reports this message rather than a wrapped cause.
            assertEquals("No child found", e.getMessage());
        }

        factory.deinit();
        assertFalse(factory.isInit());
        try {
            fileSystem.listChildren(project);
            fail();
        } catch (FileSystemException e) {
            // After deinit, the file system built earlier fails with the client's not-connected
            // message.
            assertEquals("GoogleApiClient is not connected yet.", e.getMessage());
        }
    }

    /** One file named by id kinds that differ: none equals another kind, and none throws. */
    @Test
    public void pathIdsOfDifferentKindsAreNotEqual() throws Exception {
        AbsolutePathId project = fileSystem.createFolder(fileSystem.getRootPath(), "k").getEntry().getPath();
        AbsolutePathId file = fileSystem.createFile(project, "a.c").getEntry().getPath();
        ChildPathId child = new ChildPathId(project, "a.c");
        // Equality is per id kind: an absolute id and a child id for the same file are not equal
        // either way.
        assertFalse(file.equals(child));
        assertFalse(child.equals(file));
        // A parent id of the file is not equal to the absolute id of that same folder.
        assertFalse(new ParentPathId(file).equals(project));
    }

    @Test
    public void writeThatDriveDoesNotStoreIsReported() throws Exception {
        FileContent file = fileSystem.createFile(fileSystem.getRootPath(), "a.c");
        String id = file.getEntry().getPath().getAbsolutePath();
        // The content's location comes from the part of the id after its last ':', under drive/ in
        // the app's files folder.
        File content = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive/" + id.substring(id.lastIndexOf(':') + 1) + "/content");
        // the stored content can no longer be replaced
        assertTrue(content.delete() && content.mkdir());
        try {
            // The write must fail with a FileSystemException rather than pass silently.
            file.write("int x;");
            fail();
        } catch (FileSystemException expected) {
        }
    }
}

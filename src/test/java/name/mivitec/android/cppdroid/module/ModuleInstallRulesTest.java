/*
 * Checks four module-install rules separately: the order in which the dependency resolver collects
 * modules, zip extraction with symlink marker entries and entries that climb out of the target,
 * free-space checks against a shadowed filesystem, and the round trip of a ModuleId through its
 * path string. Repositories are built as JSON text, written to temporary files and loaded through
 * RepositoryStore. Zip archives are written into the same temporary folder. Robolectric runs the
 * class so that ShadowStatFs can supply disk figures.
 */
package name.mivitec.android.cppdroid.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import name.mivitec.android.cppdroid.init.FileDownloader;
import name.mivitec.android.cppdroid.init.SpaceException;
import name.mivitec.android.helper.ZipHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ModuleInstallRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Builds one repository entry as JSON: CLASSNAME names Library, and INSTANCE holds an id with
     * the fixed version string "1", the given intVersion and one {"name":...} object per
     * requirement. For example, library("gui", 1, "core") gives requirements [{"name":"core"}],
     * and with no requirements the array is empty.
     */
    private static String library(String name, int intVersion, String... requirements) {
        StringBuilder required = new StringBuilder();
        for (String requirement : requirements) {
            // A comma is added only once the builder already holds an entry, so the first
            // requirement gets none.
            required.append(required.length() > 0 ? "," : "").append("{\"name\":\"").append(requirement).append("\"}");
        }
        return "{\"CLASSNAME\":\"" + Library.class.getName() + "\",\"INSTANCE\":{\"id\":{\"name\":\"" + name
                + "\",\"version\":\"1\",\"intVersion\":" + intVersion + "},\"requirements\":[" + required + "]}}";
    }

    /**
     * Wraps the entries in a version-1 repository document, writes it to a fresh temporary file
     * and loads it back through the store.
     */
    private Repository repository(String... modules) throws IOException {
        File file = temp.newFile();
        Files.write(file.toPath(), ("{\"version\":1,\"modules\":[" + String.join(",", modules) + "]}").getBytes(StandardCharsets.UTF_8));
        return new RepositoryStore().loadRepository(file);
    }

    @Test
    public void dependenciesComeFirstOnceAndSkipInstalledModules() throws Exception {
        // The server offers core at two intVersions, 1 and 3, and also offers log, which nothing
        // requires.
        Repository server = repository(library("app", 1, "gui", "net"), library("gui", 1, "core"),
                library("net", 1, "core"), library("core", 1), library("core", 3), library("log", 1));
        // net counts as already installed, so the resolver should not collect it again.
        Repository installed = repository(library("net", 1, "core"));

        List<ModuleId> result = new ArrayList<>();
        // The request gives app by name only, with null version and intVersion.
        new ModuleDependencyResolver().collectRequiredModules(Arrays.asList(new ModuleId("app", null, null)), installed, server, result);

        // core comes first, at intVersion 3 rather than 1, and only once although gui and net both
        // need it. gui comes before app. net is skipped because it is installed, and log never
        // appears. Paths read name#version#intVersion.
        assertEquals(Arrays.asList("core#1#3", "gui#1#1", "app#1#1"), paths(result));

        try {
            // With no installed repository and a name the server lacks, the resolver must throw a
            // RuntimeException whose message names the module.
            new ModuleDependencyResolver().collectRequiredModules(Arrays.asList(new ModuleId("missing", null, null)), null, server, result);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("missing"));
        }
    }

    private static List<String> paths(List<ModuleId> ids) {
        List<String> paths = new ArrayList<>();
        for (ModuleId id : ids) paths.add(id.getPath());
        return paths;
    }

    /**
     * The arguments alternate between entry name and entry content, so an odd count runs past the
     * end of the array. The archive is always written as module.zip in the temporary folder.
     */
    private File zip(String... namesAndContents) throws IOException {
        File file = temp.newFile("module.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void createSymlinkEntriesBecomeLinksAndOtherFilesExecutable() throws Exception {
        // stale.txt exists in the destination before extraction, so the assertions can show it was
        // cleared.
        File dest = temp.newFolder("sdk");
        File stale = new File(dest, "stale.txt");
        stale.createNewFile();

        // A .create_symlink entry holds the link target on its first line and the link name on its
        // second. With both flags true, the assertions below expect the old file gone, links in
        // the marker's folder, the links executable and the markers not written out.
        new ZipHelper().extract(zip("bin/real-tool", "#!/bin/sh\n", "bin/tool.create_symlink", "real-tool\ntool\n",
                "lib/libx.so.create_symlink", "/usr/lib/libx.so.1\nlibx.so\n"), dest, true, true, null, null);

        assertFalse(stale.exists());
        assertEquals("real-tool", Files.readSymbolicLink(new File(dest, "bin/tool").toPath()).toString());
        assertTrue(Files.isExecutable(new File(dest, "bin/tool").toPath()));
        // An absolute target is kept as written, even though nothing exists at that path.
        assertEquals("/usr/lib/libx.so.1", Files.readSymbolicLink(new File(dest, "lib/libx.so").toPath()).toString());
        assertFalse(new File(dest, "bin/tool.create_symlink").exists());

        try {
            // The entry "../outside" would land in the temporary root. The IOException must come
            // before anything is written there.
            new ZipHelper().extract(zip("../outside", "x"), temp.newFolder("other"), false, false, null, null);
            fail();
        } catch (IOException e) {
            assertFalse(new File(temp.getRoot(), "outside").exists());
        }
    }

    @Test
    public void checkSpaceRejectsWhatDoesNotFit() {
        File dir = temp.getRoot();
        // The arguments are 100 total, 10 free and 10 available blocks, so available bytes are 10
        // times the shadow's block size.
        ShadowStatFs.registerStats(dir, 100, 10, 10);
        long available = 10L * ShadowStatFs.BLOCK_SIZE;

        // A request of exactly the available bytes passes, and one byte more must throw.
        new FileDownloader().checkSpace(dir, available);
        try {
            new FileDownloader().checkSpace(dir, available + 1);
            fail();
        } catch (SpaceException e) {
            // The exception carries the requested bytes, the available bytes and the directory
            // checked.
            assertEquals(available + 1, e.getRequiredBytes());
            assertEquals(available, e.getAvailableBytes());
            assertEquals(dir, e.getPath());
        }
    }

    @Test
    public void idWithAFourDigitIntVersionIsReadBackFromItsPath() {
        // The path of this id is gcc#4.8#1000, and parsing it must give back an equal id with the
        // four-digit intVersion intact.
        ModuleId id = new ModuleId("gcc", "4.8", 1000);
        assertEquals(id, ModuleId.fromString(id.getPath()));
    }

    @Test
    public void streamExtractWithoutATotalMeasuresAndExtracts() throws Exception {
        File dest = temp.newFolder("stream");
        // The stream overload starts with no total size, yet it must still write a.txt with its
        // content.
        new ZipHelper().extract(new java.io.FileInputStream(zip("a.txt", "hello")), dest, false, false, null, null);
        assertEquals("hello", new String(Files.readAllBytes(new File(dest, "a.txt").toPath()), StandardCharsets.UTF_8));
    }
}

/*
 * Checks that BuildOptionsBuilder takes its compiler, PATH, include, link and library paths from
 * the catalog modules, placed under the app's SDK folder.
 */
package name.mivitec.android.cppdroid.compile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.core.build.BuildOptions;

@RunWith(RobolectricTestRunner.class)
public class BuildOptionsBuilderTest {

    @Test
    public void optionsComeFromTheCatalogModulesUnderTheSdkFolder() throws Exception {
        String sdk = App.getInstance().getSdkTempDir().getAbsolutePath() + "/";
        // A null argument still gives complete options.
        BuildOptions options = new BuildOptionsBuilder().createBuildOptions(null);

        assertEquals("g++-4.8", options.getToolchain().getCppCompiler());
        // PATH lists each module's bin folder, joined with ':' and in this order.
        assertEquals(sdk + "binutils-compact#2.23#1/bin:" + sdk + "gcc#4.8#2/bin:" + sdk + "cppcheck#1.64#1/bin",
                options.getPath());
        List<String> includes = options.getCompileOptions().getIncludePaths();
        assertEquals(4, includes.size());
        assertTrue(includes.get(0), includes.get(0).startsWith(sdk + "libstdc++-compact-dev#4.8#1/"));
        assertEquals(4, options.getLinkOptions().getLinkPaths().size());
        assertTrue(options.getLinkOptions().getLinkLibraries().isEmpty());

        // every toolchain library folder goes to -B, but since Android 6 the sysroot's is cut
        // out of LD_LIBRARY_PATH
        List<String> toolchainPaths = options.getLinkOptions().getToolchainLinkPaths();
        assertEquals(7, toolchainPaths.size());
        assertTrue(toolchainPaths.get(6), toolchainPaths.get(6).startsWith(sdk + "ndk-sysroot-16#r9c#1/"));
        // Worked example: with paths p0 to p6, the value is "p0:...:p5:", ending in a colon and
        // leaving out p6, the sysroot folder.
        assertEquals(String.join(":", toolchainPaths.subList(0, 6)) + ":", options.getLd_library_path());
    }
}

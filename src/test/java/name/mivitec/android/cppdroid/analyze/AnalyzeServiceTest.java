/*
 * Runs cppcheck through AnalyzeService on a one-file project in a temporary folder. Before each
 * test, the first-run install is done against the ModuleServer rule and the service is created
 * directly. The connection is then given the service's binder and registered; after each test it
 * is unregistered before the service is destroyed. analyze writes main.cpp, opens the project and
 * sends the request, then runs the main looper until a callback sets diagnostics or error.
 */
package name.mivitec.android.cppdroid.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.FirstInstall;
import name.mivitec.android.cppdroid.ModuleServer;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.ProjectOpener;
import name.mivitec.android.cppdroid.core.RunnerException;
import name.mivitec.android.cppdroid.module.ModuleCatalog;
import name.mivitec.clang.dto.diag.Diagnostic;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.JavaFileSystemFactory;

@RunWith(RobolectricTestRunner.class)
public class AnalyzeServiceTest {

    /**
     * Gives each test a fresh folder, so analyze can create "project" only once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Serves the module downloads the install needs, and empties the app's data folder around each
     * test.
     */
    @Rule
    public ModuleServer server = new ModuleServer();

    private ServiceController<AnalyzeService> service;
    private AnalyzeServiceConnection connection;
    /**
     * Set by onFinished and left null until then; together with error it ends the wait in analyze.
     */
    private List<Diagnostic> diagnostics;
    private Throwable error;

    @Before
    public void bind() throws Exception {
        // Analysis runs installed tools, so every test starts by installing the modules.
        FirstInstall.run();
        service = Robolectric.buildService(AnalyzeService.class).create();
        connection = new AnalyzeServiceConnection(new AnalyzeService.AnalyzeCallbacks() {
            public void onBusy() { }
            public void onStarted() { }
            public void onError(Throwable throwable) { error = throwable; }
            public void onFinished(DiagnosticSource analysis, IProject project) { diagnostics = analysis.getDiagnostics(); }
        });
        // The service's own onBind result is handed to the connection, just as a real bind would
        // deliver it.
        connection.onServiceConnected(new ComponentName(App.getInstance(), AnalyzeService.class),
                service.get().onBind(new Intent()));
        connection.register();
    }

    @After
    public void unbind() {
        connection.unregister();
        service.destroy();
    }

    private File analyze(String source, AnalyzeOptions options) throws Exception {
        File dir = folder.newFolder("project");
        File file = new File(dir, "main.cpp");
        Files.write(file.toPath(), source.getBytes());
        IProject project = ProjectOpener.getInstance().openProject(new JavaFileSystemFactory(),
                new AbsolutePathId(dir.getAbsolutePath()), "main.cpp");
        connection.analyze(project, ModuleCatalog.createCppcheckTool(), options);
        // Runs the main looper, so the service's callbacks get delivered, for at most 60 seconds.
        ModuleServer.await(() -> diagnostics != null || error != null);
        return file;
    }

    private static AnalyzeOptions options() {
        AnalyzeOptions options = new AnalyzeOptions();
        // Turns on the extra checks and two parallel jobs. This matches the clean file in
        // cleanFileGivesEmptyResult, which still gives no findings.
        options.unusedFunctions = true;
        options.missingIncludes = true;
        options.style = true;
        options.jobs = 2;
        return options;
    }

    @Test
    public void outOfBoundsWriteIsFoundWithFileLineAndSeverity() throws Exception {
        File file = analyze("int main() {\n  int a[10];\n  a[10] = 1;\n  return a[0];\n}\n", options());

        assertNull(String.valueOf(error), error);
        assertEquals(1, diagnostics.size());
        Diagnostic finding = diagnostics.get(0);
        assertEquals(file.getAbsolutePath(), finding.getLocation().getFile());
        assertEquals(3, finding.getLocation().getLine());
        assertEquals(3, finding.getSeverity());
        assertEquals("arrayIndexOutOfBounds", finding.getCategoryText());
    }

    @Test
    public void cleanFileGivesEmptyResult() throws Exception {
        analyze("int main() {\n  return 0;\n}\n", options());

        assertNull(String.valueOf(error), error);
        assertTrue(diagnostics.isEmpty());
    }

    @Test
    public void unusedVariableIsFoundWithOnlyThatCheckOn() throws Exception {
        AnalyzeOptions options = new AnalyzeOptions();
        // Only the unused variable check is set; every other option keeps its default.
        options.unusedVars = true;
        analyze("int main() {\n  int x;\n  return 0;\n}\n", options);

        assertNull(String.valueOf(error), error);
        assertEquals("unusedVariable", diagnostics.get(0).getCategoryText());
    }

    @Test
    public void failingRunGivesErrorResult() throws Exception {
        AnalyzeOptions options = new AnalyzeOptions();
        // A zero configuration limit makes the run fail. The failure arrives through onError as a
        // RunnerException whose message names the flag.
        options.maxConfigs = 0;
        analyze("int main() {\n  return 0;\n}\n", options);

        assertNotNull(error);
        assertTrue(error instanceof RunnerException);
        assertTrue(error.getMessage(), error.getMessage().contains("--max-configs"));
    }
}

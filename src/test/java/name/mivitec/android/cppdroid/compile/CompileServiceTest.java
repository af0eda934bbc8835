/*
 * Compiles small projects through CompileService, set up and torn down the way AnalyzeServiceTest
 * does. A Recorder keeps every callback the service sends. The tests cover a two-file project with
 * a settings file, which is built and then run on the host, a source error reported line by line,
 * and a second request arriving while a build is running.
 */
package name.mivitec.android.cppdroid.compile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
import name.mivitec.android.cppdroid.core.RunnerException;

@RunWith(RobolectricTestRunner.class)
public class CompileServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public ModuleServer server = new ModuleServer();

    private final Recorder recorder = new Recorder();
    private ServiceController<CompileService> service;
    private CompileServiceConnection connection;

    /**
     * Filled in on the main looper. finished or error ends awaitEnd; output and errors gather
     * every line in arrival order.
     */
    static class Recorder implements CompileListener {
        boolean started;
        boolean busy;
        int progress;
        String finished;
        CompileException error;
        final List<String> output = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        public void onCompileStarted() { started = true; }
        public void onCompileError(CompileException ex) { error = ex; }
        public void onCompileFinished(String message) { finished = message; }
        public void onCompileBusy() { busy = true; }
        public void onProgress(int percent) { progress = percent; }
        public void onOutput(String line) { output.add(line); }
        public void onError(String line) { errors.add(line); }
    }

    @Before
    public void bind() throws Exception {
        FirstInstall.run();
        service = Robolectric.buildService(CompileService.class).create();
        connection = new CompileServiceConnection(recorder);
        connection.onServiceConnected(new ComponentName(App.getInstance(), CompileService.class),
                service.get().onBind(new Intent()));
        connection.register();
    }

    @After
    public void unbind() {
        connection.unregister();
        service.destroy();
    }

    /**
     * Takes the arguments as name, text pairs. One pair, such as ("main.cpp", "..."), gives a
     * single-file project; an odd count runs past the end of the array.
     */
    private File project(String... namesAndTexts) throws Exception {
        File dir = folder.newFolder("project");
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            Files.write(new File(dir, namesAndTexts[i]).toPath(), namesAndTexts[i + 1].getBytes());
        }
        return dir;
    }

    private void compile(File dir) throws Exception {
        // Output goes to the app's build folder and intermediate files to its temp folder.
        connection.startCompile(new File(dir, "main.cpp"), App.getInstance().getBuildDir().getAbsolutePath(),
                App.getInstance().getTempDir().getAbsolutePath());
    }

    private void awaitEnd() throws Exception {
        ModuleServer.await(() -> recorder.finished != null || recorder.error != null);
    }

    @Test
    public void twoFileProjectWithSettingsBuildsToRunnableElf() throws Exception {
        File dir = project(
                "main.cpp", "#include <iostream>\n#include \"greet.h\"\nint main() { std::cout << greet() << ANSWER << std::endl; return 0; }\n",
                "greet.h", "const char *greet();\n",
                "greet.cpp", "#include \"greet.h\"\nconst char *greet() { return \"hello \"; }\n",
                "main.cdp", "{\"compileCppOptions\":[\"-DANSWER=42\"],\"linkOptions\":[\"-lm\"]}");
        compile(dir);
        awaitEnd();

        assertNull(String.valueOf(recorder.error), recorder.error);
        assertTrue(recorder.started);
        // A successful build ends at 100 percent and reports the source file's name.
        assertEquals(100, recorder.progress);
        assertEquals("main.cpp", recorder.finished);
        String commands = String.join("", recorder.output);
        assertTrue(commands, commands.contains("-DANSWER=42 ") && commands.contains("-lm "));
        // The program is named after the source with ".elf" added. It runs on the host and prints
        // "hello " from greet, then 42 from ANSWER, then a newline.
        File elf = new File(App.getInstance().getBuildDir(), "main.cpp.elf");
        Process program = new ProcessBuilder(elf.getPath()).start();
        assertEquals("hello 42\n", new String(program.getInputStream().readAllBytes()));
        assertEquals(0, program.waitFor());
    }

    @Test
    public void errorInSourceGivesErrorLinesAndFailure() throws Exception {
        compile(project("main.cpp", "int main() {\n  return undefined_name;\n}\n"));
        awaitEnd();

        assertNotNull(recorder.error);
        // The failure arrives as a CompileException that wraps a RunnerException. The compiler's
        // messages, such as main.cpp:2 naming undefined_name, come through onError.
        assertTrue(recorder.error.getCause() instanceof RunnerException);
        assertNull(recorder.finished);
        String errors = String.join("", recorder.errors);
        assertTrue(errors, errors.contains("main.cpp:2") && errors.contains("undefined_name"));
    }

    @Test
    public void secondRequestDuringBuildIsAnsweredBusy() throws Exception {
        File dir = project("main.cpp", "int main() { return 0; }\n");
        // Both requests are sent before the looper runs. The second is answered busy, and the
        // first still finishes normally.
        compile(dir);
        compile(dir);
        awaitEnd();

        assertTrue(recorder.busy);
        assertEquals("main.cpp", recorder.finished);
    }
}

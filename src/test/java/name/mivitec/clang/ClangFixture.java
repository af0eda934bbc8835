package name.mivitec.clang;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.core.SourceFile;
import name.mivitec.android.cppdroid_raw.R;
import name.mivitec.android.cppdroid.engine.StubHeaderEngine;
import name.mivitec.android.helper.ZipHelper;
import name.mivitec.android.ui.editor.HighlightToken;
import name.mivitec.clang.dto.diag.Diagnostic;
import name.mivitec.clang.dto.index.Entity;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.JavaFileSystemFactory;

/**
 * Sets up the engine as the main screen does, over the installed libclang module.
 */
class ClangFixture {

    /** The installed libclang module; unpacked from its raw resource as the install service does when missing. */
    static File moduleFolder() throws Exception {
        File folder = App.getInstance().getSdkDir();
        if (!new File(folder, "libclang_wrapper.so").exists()) {
            new ZipHelper().extract(App.getInstance().getResources().openRawResource(R.raw.libclang_3_4_3), folder, true, false, null, 0);
        }
        return folder;
    }

    static StubHeaderEngine engine() throws Exception {
        StubHeaderEngine engine = new StubHeaderEngine();
        engine.getState().setClang_path(moduleFolder());
        engine.getState().setCmdLineArguments(Arrays.asList("-c", "-x", "c++", "-g0", "-O0", "-Weverything", "-Wall", "-Wextra",
                "-Wno-missing-prototypes", "-Wno-missing-declarations", "-DIDE=CppDroid"));
        engine.getState().setInclusionMode(SmartEngine.InclusionMode.PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED);
        return engine;
    }

    /**
     * libclang's crash recovery takes the signals that the JVM uses itself (Android chains them),
     * so on this host it is switched off after each start or relink of the engine.
     */
    static void hostCrashRecovery() {
        clang_wrapper.toggleCrashRecovery(false);
    }

    /** Keeps what the engine's listeners last received; done counts outlines (the last step of a parse). */
    static class Recorder implements HighlightListener, DiagnosticListener, EntityListener, BlockListener {
        List<HighlightToken> highlights;
        Diagnostic[] diagnostics;
        List<? extends Entity> entities;
        List<OpenCloseMap.IOpenClosable> blocks = new ArrayList<OpenCloseMap.IOpenClosable>();
        Semaphore done = new Semaphore(0);
        StubHeaderEngine engine;
        SourceFile doc;

        Recorder(SmartEngine engine) {
            engine.setHighlightListener(this);
            engine.setDiagnosticsListener(this);
            engine.setEntityListener(this);
            engine.setBlockListener(this);
        }

        void await() throws InterruptedException {
            if (!done.tryAcquire(60, TimeUnit.SECONDS)) {
                throw new AssertionError("no parse result");
            }
        }

        @Override
        public void onHighlight(Document source, List<HighlightToken> tokens) {
            highlights = tokens;
        }

        @Override
        public void onDiagnostics(Document source, Diagnostic[] diagnostics) {
            this.diagnostics = diagnostics;
        }

        @Override
        public void onEntities(Document source, List<? extends Entity> entities) {
            this.entities = entities;
            done.release();
        }

        @Override
        public void showBlock(Document source, OpenCloseMap.IOpenClosable openClosable) {
            blocks.add(openClosable);
        }

        @Override
        public void reset() {
            blocks.clear();
        }
    }

    /** Types the program into a new file of an engine set up as the main screen does; waits for its results. */
    static Recorder parse(String program) throws Exception {
        StubHeaderEngine engine = engine();
        Recorder recorder = new Recorder(engine);
        recorder.engine = engine;
        recorder.doc = open(engine, "main.cpp", program);
        recorder.await();
        return recorder;
    }

    /**
     * Opens a new source file of a project folder in the engine and types the program into it.
     */
    static SourceFile open(SmartEngine engine, String title, String program) throws Exception {
        File folder = Files.createTempDirectory("project").toFile();
        SourceFile doc = SourceFile.newInstance(new AbsolutePathId(folder.getPath()), title, "cpp", new JavaFileSystemFactory(), true);
        if (!engine.init()) {
            throw new IllegalStateException("engine did not start");
        }
        hostCrashRecovery();
        engine.setCurrentFile(doc);
        doc.setChangeListener(engine);
        doc.setProgram(program, 0);
        return doc;
    }
}

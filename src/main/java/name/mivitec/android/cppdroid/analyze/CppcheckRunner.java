/*
 * Runs the cppcheck executable on the folder of a project's primary file and feeds its output to
 * an AnalyzeEngine. analyze builds the argument list from the project's build options and
 * AnalyzeOptions. It sets PATH, PWD and LD_LIBRARY_PATH to the tool's binary folder and launches
 * the process there. Two LineReaders collect stdout and stderr, and stderr lines also go to the
 * engine as they arrive, with engine.start and engine.finish around the run. A non-zero exit
 * raises a RunnerException. setListener must come before analyze and getDiagnostics.
 */
package name.mivitec.android.cppdroid.analyze;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.compile.BuildOptionsBuilder;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.RunnerException;
import name.mivitec.android.cppdroid.core.build.BuildOptions;
import name.mivitec.android.cppdroid.module.Tool;
import name.mivitec.android.helper.process.LineListener;
import name.mivitec.android.helper.process.LineReader;
import name.mivitec.clang.dto.diag.Diagnostic;
import name.mivitec.fs.FileSystemException;

public class CppcheckRunner implements DiagnosticSource {

    private BuildOptionsBuilder optionsBuilder = new BuildOptionsBuilder();
    /**
     * Set only through setListener; analyze and getDiagnostics both use it.
     */
    private AnalyzeEngine engine;

    private LineListener stdoutListener = new LineListener() {
        @Override
        public void onLine(String line) {
            // Stdout is only buffered, for the error message.
            stdoutBuffer.append(line);
        }
    };

    private LineListener stderrListener = new LineListener() {
        @Override
        public void onLine(String line) {
            stderrBuffer.append(line);
            // Stderr lines are buffered and also streamed to the engine one by one.
            engine.onOutput(line);
        }
    };

    /**
     * Replaced at the start of each analyze call, so an error message holds only that run's
     * output.
     */
    private StringBuilder stdoutBuffer;
    private StringBuilder stderrBuffer;

    public void setListener(AnalyzeEngine listener) {
        this.engine = listener;
    }

    public void analyze(IProject project, Tool tool, AnalyzeOptions options) throws RunnerException {
        BuildOptions buildOptions;
        try {
            // Any failure building options, checked or unchecked, becomes a RunnerException.
            buildOptions = optionsBuilder.createBuildOptions(project);
        } catch (Exception e) {
            throw new RunnerException(e);
        }

        stdoutBuffer = new StringBuilder();
        stderrBuffer = new StringBuilder();

        List<String> cargs = new ArrayList<String>();
        cargs.add("./cppcheck");
        // The engine's getOutput value goes in as the second argument, before every option.
        cargs.add(engine.getOutput());

        // Example: unusedFunctions and style set gives "--enable=information,style". With no flags
        // set no --enable argument is passed, and only the default checks run.
        StringBuilder enabledBuilder = new StringBuilder();
        appendFlag(enabledBuilder, options.unusedFunctions, "information");
        appendFlag(enabledBuilder, options.missingIncludes, "warning");
        appendFlag(enabledBuilder, options.unusedVars, "style");
        appendFlag(enabledBuilder, options.portability, "portability");
        appendFlag(enabledBuilder, options.style, "style");
        if (enabledBuilder.length() > 0) {
            cargs.add("--enable=" + enabledBuilder.toString());
        }

        if (options.jobs != null) {
            cargs.add("-j " + options.jobs);
        }

        if (options.includePaths) {
            for (String includePath : buildOptions.getCompileOptions().getIncludePaths()) {
                // strip the trailing slash
                if (includePath.endsWith("/")) {
                    // Example: "/sdk/include/" becomes the argument "-I/sdk/include".
                    includePath = includePath.substring(0, includePath.length() - 1);
                }
                cargs.add("-I" + includePath);
            }
        }

        if (options.force) {
            cargs.add("--force");
        }

        if (options.maxConfigs != null) {
            cargs.add("--max-configs=" + options.maxConfigs);
        }

        File projectFile;
        try {
            projectFile = new File(project.getPrimaryFilePath().getAbsolutePath(project.getFileSystem()));
        } catch (FileSystemException e) {
            throw new RunnerException(e);
        }

        // The folder holding the primary file is passed, not the file itself.
        cargs.add(projectFile.getParent());

        String toolInstallPath;
        // Use the first bin path of the tool if it has one
        if (tool.getBinPaths() != null && tool.getBinPaths().size() > 0) {
            // Only the first bin path counts. Example: install path /t with bin paths ["bin",
            // "lib"] gives /t/bin.
            toolInstallPath = new File(tool.getInstallPath(), tool.getBinPaths().get(0)).getAbsolutePath();
        } else {
            toolInstallPath = tool.getInstallPath().getAbsolutePath();
        }
        File toolWorkDir = new File(toolInstallPath);
        // Passing an environment array gives the child only these four variables, not the app's
        // environment.
        String[] cenv = new String[]{
                "PATH=" + toolInstallPath,
                "PWD=" + toolInstallPath,
                "TMP=" + App.getInstance().getTempDir(),
                "LD_LIBRARY_PATH=" + toolInstallPath
        };

        boolean retry = true;
        int returnCode = -1;

        try {
            Process process;
            // If exec then fails, the IOException becomes a RunnerException and finish is not
            // called.
            engine.start();
            process = Runtime.getRuntime().exec(cargs.toArray(new String[cargs.size()]), cenv, toolWorkDir);
            LineReader stdoutReader = new LineReader(process.getInputStream(), stdoutListener);
            LineReader stderrReader = new LineReader(process.getErrorStream(), stderrListener);

            while (retry) {
                try {
                    retry = false;
                    // Both streams are read to the end before waitFor, so the buffers are complete
                    // when the error message is built.
                    stdoutReader.awaitTermination();
                    stderrReader.awaitTermination();
                    returnCode = process.waitFor();
                } catch (InterruptedException e) {
                    // waits again until the process and its readers are done
                    retry = true;
                }
            }
            engine.finish();

        } catch (IOException ex) {
            throw new RunnerException(ex);
        }

        // Codes above 1 are also printed. Example: exit code 1 only throws, exit code 2 prints and
        // throws.
        if (returnCode > 1) {
            System.err.println(MessageFormat.format("{0} returned {1}", cargs.get(0), returnCode));
        }
        if (returnCode != 0) {
            RunnerException exception = new RunnerException("Return code is not 0.\n" +
                    (stderrBuffer.length() > 0 ? stderrBuffer.toString() : stdoutBuffer.toString()));
            exception.hideStackTrace();
            throw exception;
        }
    }

    /**
     * Adds a comma before every flag except the first; a false value adds nothing.
     */
    private void appendFlag(StringBuilder sb, boolean value, String flag) {
        if (value) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(flag);
        }
    }

    @Override
    public List<Diagnostic> getDiagnostics() {
        // Reads from the engine, so it reflects the most recent run.
        return engine.getDiagnostics();
    }
}

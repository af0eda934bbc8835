/*
 * Compiles every .S, .c and .cpp file found in a source directory with an external toolchain, then
 * links the objects into one .elf executable in the output directory. build stores its parameters
 * in fields, compiles through compileAll and links through buildLinkCommand and runProcess,
 * reporting progress to the caller's callbacks. Each tool run echoes its command line, streams
 * stdout and stderr lines to the callbacks and to the console, and throws RunnerException when the
 * launch fails or the exit code is nonzero. C and C++ sources are skipped when isUpToDate finds
 * that their object is newer than every input listed in its dependency file.
 */
package name.mivitec.android.cppdroid.core.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import name.mivitec.android.cppdroid.core.RunnerException;
import name.mivitec.android.cppdroid.core.SourceProject;
import name.mivitec.android.helper.FileHelper;
import name.mivitec.android.helper.process.CompositeLineListener;
import name.mivitec.android.helper.process.LineListener;
import name.mivitec.android.helper.process.LineReader;

/**
 * Implements LineListener so that runProcess can attach this object beside the caller's listeners,
 * which echoes every line of tool output to standard error.
 */
public class ProjectBuilder implements LineListener {

    /**
     * Receives progress in percent plus tool output: onOutput gets stdout lines and the echoed
     * command fragments, onError gets stderr lines.
     */
    public interface BuildCallbacks {
        void onProgress(int percent);
        void onOutput(String line);
        void onError(String line);
    }

    /**
     * Per-build state is overwritten at the start of each build call and read back by the helpers,
     * so one instance runs one build at a time.
     */
    private SourceProject project;
    private String sourceDir;
    private String outputDir;
    private String outputName;
    private boolean forceRebuild;
    private boolean compiled;

    /**
     * Returns true or throws. The first failing compile or link throws RunnerException, and later
     * files are not compiled. Sources are looked up in sourceDir. The progress percentages are
     * fixed milestones, not measured progress.
     */
    public boolean build(SourceProject project, String[] env, BuildOptions buildOptions, String sdkPath, String sourceDir, String outputDir, String outputName, boolean forceRebuild, final BuildCallbacks callbacks) throws RunnerException {
        this.project = project;
        this.sourceDir = sourceDir;
        this.outputDir = outputDir;
        this.outputName = outputName;
        this.forceRebuild = forceRebuild;

        // compiled turns true only after compileAll returns, because any failing compile throws
        // out of build first.
        this.compiled = false;

        // These adapters route process output to the callbacks, and runProcess pairs each one with
        // this object so the lines are also echoed.
        LineListener stdoutListener = new LineListener() {
            @Override
            public void onLine(String s) {
                callbacks.onOutput(s);
            }
        };

        LineListener stderrListener = new LineListener() {
            @Override
            public void onLine(String s) {
                callbacks.onError(s);
            }
        };

        callbacks.onProgress(20);

        List<File> objectFiles = new ArrayList<File>();

        callbacks.onProgress(30);

        File sourceDirectory = new File(sourceDir);

        // Assembler files come first, then C, then C++, and the object list keeps that order,
        // which is also the order of the objects on the link command.
        objectFiles.addAll(compileAll(sdkPath, env, buildOptions, outputDir, FileHelper.findFilesWithExtension(sourceDirectory, "S", false), FileHelper.findFilesWithExtension(sourceDirectory, "c", false), FileHelper.findFilesWithExtension(sourceDirectory, "cpp", false), stdoutListener, stderrListener));

        compiled = true;

        callbacks.onProgress(50);

        callbacks.onProgress(60);

        // The linker is searched for under the same install path and bin paths as the compilers.
        List<String> linkCommand = buildLinkCommand(buildOptions.getToolchain().getInstallPath(), buildOptions.getToolchain().getBinPaths(), buildOptions.getToolchain().getLinker(), buildOptions.getLinkOptions(), objectFiles);
        runProcess(linkCommand, env, outputDir, stdoutListener, stderrListener);

        callbacks.onProgress(70);

        callbacks.onProgress(80);

        callbacks.onProgress(100);

        return true;
    }

    /**
     * Builds the arguments as the linker, -DIDE=CppDroid, -fPIE, -pie, then -L link paths, -B
     * toolchain paths, extra options, libraries, -o with the output, and the objects; for example,
     * outputDir /out and outputName app give /out/app.elf.
     */
    private List<String> buildLinkCommand(File ndkPlatformDir, List<String> ndkToolchainBinPaths, String linker, LinkOptions linkOptions, List<File> objectFiles) {
        // create link command
        File ndkLinkerFile = null;
        // Takes the linker from the first bin path where it exists; if none has it, the candidate
        // under the last bin path is used anyway, and the launch then fails in runProcess.
        for (String ndkToolchainBinPath : ndkToolchainBinPaths) {
            ndkLinkerFile = new File(new File(ndkPlatformDir, ndkToolchainBinPath), linker);
            if (ndkLinkerFile.exists()) {
                break;
            }
        }
        String gxx = ndkLinkerFile.getAbsolutePath();
        List<String> linkCommand = new ArrayList<String>(Arrays.asList(new String[] { gxx, "-DIDE=CppDroid", "-fPIE", "-pie" }));

        addLinkPaths(linkOptions, linkCommand);

        // The same -B toolchain paths also go into every compile command, so compiler and linker
        // search the same toolchain directories.
        if (linkOptions.getToolchainLinkPaths() != null)
            prefixAll("-B", linkOptions.getToolchainLinkPaths(), linkCommand);
        // additional options
        if (linkOptions.getOptions() != null && linkOptions.getOptions().size() > 0)
            linkCommand.addAll(linkOptions.getOptions());
        if (linkOptions != null && linkOptions.getLinkLibraries() != null)
            linkCommand.addAll(linkOptions.getLinkLibraries());

        // Here -o and the path are two separate arguments, while the compile command joins them
        // into one as -o<path>.
        linkCommand.add("-o");
        linkCommand.add(outputDir + File.separator + outputName + ".elf");

        // object files
        for (File objectFile : objectFiles) {
            linkCommand.add(objectFile.getAbsolutePath());
        }

        return linkCommand;
    }

    /**
     * Adds one -L<path> per link path; null options or a null list add nothing.
     */
    private void addLinkPaths(LinkOptions linkOptions, List<String> command) {
        if (linkOptions != null && linkOptions.getLinkPaths() != null)
            prefixAll("-L", linkOptions.getLinkPaths(), command);
    }

    /**
     * Returns one object per source in input order, including objects that were not rebuilt, so
     * the link always sees every object. Objects take the source's file name plus .o, e.g.
     * main.cpp gives main.cpp.o, which keeps a.c and a.cpp apart.
     */
    private List<File> compileAll(String ndkPlatformPath, String[] env, BuildOptions buildOptions, String outputDir, List<File> sFiles, List<File> cFiles, List<File> cppFiles, LineListener stdoutListener, LineListener stderrListener) throws RunnerException {
        // compile all, add object files to list
        List<File> objectFiles = new ArrayList<File>();

        // Assembler sources get no up-to-date check and are recompiled on every build.
        for (File sFile : sFiles) {
            String objectPath = outputDir + File.separator + sFile.getName() + ".o";
            objectFiles.add(new File(objectPath));    // add to list of object files

            List<String> compileCommand = getAssemblerCommand(buildOptions, buildOptions.getCompileOptions(), sFile.getAbsolutePath(), objectPath);
            runProcess(compileCommand, env, outputDir, stdoutListener, stderrListener);
        }

        for (File cFile : cFiles) {
            String objectPath = outputDir + File.separator + cFile.getName() + ".o";
            // The dependency file sits beside the object with the source name plus .d, e.g.
            // main.c.d, and isUpToDate reads it to decide whether compiling can be skipped.
            String depPath = outputDir + File.separator + cFile.getName() + ".d";
            File objectFile = new File(objectPath);
            File depFile = new File(depPath);
            objectFiles.add(objectFile);    // add to list of object files

            if (!isUpToDate(cFile, objectFile, depFile)) {
                List<String> compileCommand = getCCommand(buildOptions, buildOptions.getCompileOptions(), cFile.getAbsolutePath(), objectPath);
                runProcess(compileCommand, env, outputDir, stdoutListener, stderrListener);
            }
        }


        for (File cppFile : cppFiles) {
            String objectPath = outputDir + File.separator + cppFile.getName() + ".o";
            String depPath = outputDir + File.separator + cppFile.getName() + ".d";
            File objectFile = new File(objectPath);
            File depFile = new File(depPath);
            objectFiles.add(objectFile);    // add to list of object files

            if (!isUpToDate(cppFile, objectFile, depFile)) {
                List<String> compileCommand = getCppCommand(buildOptions, buildOptions.getCompileOptions(), cppFile.getAbsolutePath(), objectPath);
                runProcess(compileCommand, env, outputDir, stdoutListener, stderrListener);
            }
        }

        return objectFiles;
    }

    /**
     * Returns true only when the object and dependency file exist, the source is strictly older
     * than both, the dependency file names this object as its target, and every listed input
     * exists and is strictly older than the object. Any exception falls through to the final
     * false, which forces a rebuild.
     */
    private boolean isUpToDate(File src, File obj, File dep) {
        try {
            if (obj.exists() && dep.exists()) {
                long srcModified = src.lastModified();
                long objModified = obj.lastModified();
                if (srcModified < objModified) {
                    if (srcModified < dep.lastModified()) {
                        boolean needTarget = true;
                        boolean upToDate = true;
                        // Expects the first non-blank line to be the target followed by a colon
                        // and each later line to hold one input path; a trailing backslash is
                        // removed before trimming.
                        BufferedReader r = new BufferedReader(new FileReader(dep.getPath()));
                        String line;
                        while ((line = r.readLine()) != null) {
                            if (line.endsWith("\\"))
                                line = line.substring(0, line.length() - 1);
                            line = line.trim();
                            if (line.length() == 0)
                                continue;
                            // For object /out/a.c.o the first line must read /out/a.c.o: and the
                            // paths are compared in canonical form; a first line such as
                            // /out/a.c.o: a.c does not end in a colon and fails the check.
                            if (needTarget) {
                                if (line.endsWith(":")) {
                                    line = line.substring(0, line.length() - 1);
                                    if (obj.getCanonicalPath().compareTo(new File(line).getCanonicalPath()) != 0) {
                                        upToDate = false;
                                        break;
                                    }
                                    needTarget = false;
                                } else {
                                    upToDate = false;
                                    break;
                                }
                            } else {
                                File anchor = new File(line);
                                if (!anchor.exists()) {
                                    upToDate = false;
                                    break;
                                }
                                // Equal timestamps count as stale, so an input saved in the same
                                // clock tick as the object triggers a rebuild.
                                if (anchor.lastModified() >= objModified) {
                                    upToDate = false;
                                    break; // must rebuild
                                }
                            }
                        }
                        // Reached after a normal end or a break, so the reader is closed on both
                        // of those paths.
                        r.close();
                        return upToDate;
                    }
                }
            }
        } catch (Exception e) {
            // ignore exception
        }
        return false;
    }

    /**
     * Runs one tool with outputDir as its working directory and env as its environment, where null
     * inherits this process's environment, and returns only after the tool exits with code 0.
     */
    private void runProcess(List command, String[] env, String outputDir, LineListener stdoutListener, LineListener stderrListener) throws RunnerException {
        String[] commandArray = new String[command.size()];
        command.toArray(commandArray); // convert to array

        int returnCode = 0;

        // print command to stdout
        for (int i = 0; i < commandArray.length; i++) {
            // Each argument reaches the stdout listener as a separate call with a trailing space,
            // and a blank-line marker follows the last one.
            String s = commandArray[i] + " ";
            stdoutListener.onLine(s);
            System.out.print(s);
        }
        stdoutListener.onLine("\n\n");
        System.out.println();

        stdoutDone = false;
        stderrDone = false;

        try {
            Process p = Runtime.getRuntime().exec(commandArray, env, new File(outputDir));

            // Both streams are drained at the same time by their own LineReader, each line going
            // to the caller's listener and to this object's onLine.
            LineReader stdoutReader = new LineReader(p.getInputStream(), new CompositeLineListener(stdoutListener, this));
            LineReader stderrReader = new LineReader(p.getErrorStream(), new CompositeLineListener(stderrListener, this));
            // An interrupt does not end the wait: the loop waits again until the process is done.
            boolean waiting = true;
            while (waiting) {
                waiting = false;
                try {
                    // Both readers are awaited before waitFor, so every output line is delivered
                    // before the exit code is judged.
                    stdoutReader.awaitTermination();
                    stderrReader.awaitTermination();
                    returnCode = p.waitFor();
                } catch (InterruptedException e) {
                    waiting = true;
                }
            }
        } catch (IOException e) {
            // The message is the cause's message on its own line, when there is a cause, followed
            // by the exception's message, and the stack trace is hidden.
            String errorText = (e.getCause() != null ? "\nCause: " + e.getCause().getMessage() + "\n" : "") + e.getMessage();
            RunnerException ex = new RunnerException(errorText);
            ex.hideStackTrace();
            throw ex;
        }

        // A stored buildError takes precedence over the exit code.
        if (buildError != null) {
            throw buildError;
        }

        // Codes above 1 are also logged as the full tool path followed by returned and the code;
        // code 1 still throws, just without that log line.
        if (returnCode > 1) {
            System.err.println(MessageFormat.format("{0} returned {1}", commandArray[0], returnCode));
        }
        if (returnCode != 0) {
            RunnerException ex = new RunnerException("Return code is not 0");
            ex.hideStackTrace();
            throw ex;
        }
    }

    @Override
    public void onLine(String s) {
        System.err.print(s);
    }

    boolean stdoutDone;
    boolean stderrDone;
    private RunnerException buildError;

    /**
     * Produces the compiler, -c, -g, -DIDE=CppDroid, -fPIE, the -B toolchain paths, the -I include
     * paths, the source, the language options, and -o joined to the object path. The compiler is
     * found by the same first-existing-bin-path rule as the linker, and the language options are
     * skipped when compileOptions is null.
     */
    private static List buildCompileCommand(File ndkPlatformDir, List<String> ndkToolchainBinPaths, String compilerFileName, LinkOptions linkOptions, CompileOptions compileOptions, String sourcePath, List<String> commandSpecific, String objectPath) {
        // create compile command
        File compilerFile = null;
        for (String ndkToolchainBinPath : ndkToolchainBinPaths) {
            compilerFile = new File(new File(ndkPlatformDir, ndkToolchainBinPath), compilerFileName);
            if (compilerFile.exists()) {
                break;
            }
        }
        String gxx = compilerFile.getAbsolutePath();
        List<String> buildCommand = new ArrayList<String>(Arrays.asList(new String[] { gxx, "-c", "-g", "-DIDE=CppDroid", "-fPIE" }));

        if (linkOptions.getToolchainLinkPaths() != null)
            prefixAll("-B", linkOptions.getToolchainLinkPaths(), buildCommand);
        addIncludeFlags(compileOptions, buildCommand);

        buildCommand.add(sourcePath);

        if (compileOptions != null && commandSpecific != null)
            buildCommand.addAll(commandSpecific);

        buildCommand.add("-o" + objectPath);

        return buildCommand;
    }

    /**
     * Appends prefix and entry with no space between them, e.g. -I and inc give -Iinc; the list
     * must be non-null, which every caller checks.
     */
    private static void prefixAll(String prefix, List<String> incl, List<String> command) {
        // add each entry with the prefix
        for (String include : incl) {
            command.add(prefix + include);
        }
    }

    private static void addIncludeFlags(CompileOptions compileOptions, List<String> command) {
        if (compileOptions != null && compileOptions.getIncludePaths() != null) {
            prefixAll("-I", compileOptions.getIncludePaths(), command);
        }
    }

    /**
     * The three command getters differ only in the compiler name taken from the toolchain and the
     * option list read from compileOptions; include paths come from the options held in
     * buildOptions, which compileAll also passes as compileOptions.
     */
    private static List getAssemblerCommand(BuildOptions buildOptions, CompileOptions compileOptions, String sourcePath, String objectPath) {
        return buildCompileCommand(buildOptions.getToolchain().getInstallPath(), buildOptions.getToolchain().getBinPaths(), buildOptions.getToolchain().getsCompiler(), buildOptions.getLinkOptions(), buildOptions.getCompileOptions(), sourcePath, compileOptions.getsOptions(), objectPath);
    }

    private static List getCCommand(BuildOptions buildOptions, CompileOptions compileOptions, String sourcePath, String objectPath) {
        return buildCompileCommand(buildOptions.getToolchain().getInstallPath(), buildOptions.getToolchain().getBinPaths(), buildOptions.getToolchain().getcCompiler(), buildOptions.getLinkOptions(), buildOptions.getCompileOptions(), sourcePath, compileOptions.getcOptions(), objectPath);
    }

    private static List getCppCommand(BuildOptions buildOptions, CompileOptions compileOptions, String sourcePath, String objectPath) {
        return buildCompileCommand(buildOptions.getToolchain().getInstallPath(), buildOptions.getToolchain().getBinPaths(), buildOptions.getToolchain().getCppCompiler(), buildOptions.getLinkOptions(), buildOptions.getCompileOptions(), sourcePath, compileOptions.getCppOptions(), objectPath);
    }
}

/*
 * JNI binding to the native clang wrapper library. It implements Diagnosticable, Indexable and
 * Tokenizer itself, so it can sit at the inner end of the wrapper chains. loadLibraries must have
 * run before any native method is called. Static natives work on Index and TranslationUnit
 * objects, while instance natives cover tokenizing, completion, diagnostics, indexing and
 * includes.
 */
package name.mivitec.clang;

import java.io.File;
import java.util.List;

import name.mivitec.clang.dto.Index;
import name.mivitec.clang.dto.Token;
import name.mivitec.clang.dto.TranslationUnit;
import name.mivitec.clang.dto.UnsavedFile;
import name.mivitec.clang.dto.complete.CompletionResult;
import name.mivitec.clang.dto.diag.Diagnostic;
import name.mivitec.clang.dto.index.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class clang_wrapper implements Diagnosticable, Indexable, Tokenizer {

    private static Logger logger = LoggerFactory.getLogger("SmartEngine");

    /**
     * Set only after every library has loaded, so a failed load leaves it false and a later call
     * starts over from the first library.
     */
    private static boolean loaded = false;
    /**
     * Builds libsFolder/lib<name>.so and loads it by absolute path after logging whether the file
     * exists; System.load throws UnsatisfiedLinkError if the file is missing or cannot be linked.
     */
    private static void loadLibrary(File libsFolder, String libName) {
        File library = new File(libsFolder, "lib" + libName + ".so");
        String fullPath = library.getAbsolutePath();
        logger.debug("loading {}, file exists={}", fullPath, library.exists());
        System.load(fullPath);
    }

    /**
     * Synchronized and guarded by the static flag, so a successful set of loads happens once per
     * class. With withVmRpcBinding set, c, dl, m and stdc++ come first and z comes before clang.
     * gnustl_shared, clang and clang_wrapper load in either case, with clang_wrapper last.
     */
    public static synchronized void loadLibraries(File libsFolder, boolean withVmRpcBinding) {
        if (!loaded) {
            if (withVmRpcBinding) {
                loadLibrary(libsFolder, "c");
                loadLibrary(libsFolder, "dl");
                loadLibrary(libsFolder, "m");
                loadLibrary(libsFolder, "stdc++");
            }
            loadLibrary(libsFolder, "gnustl_shared");
            if (withVmRpcBinding) {
                loadLibrary(libsFolder, "z");
            }
            loadLibrary(libsFolder, "clang");
            loadLibrary(libsFolder, "clang_wrapper");
            loaded = true;
        }
    }


    public static native Index createIndex(boolean excludeDeclarations);

    public static native void dispose(Index idx);

    public static native void dispose(TranslationUnit unit);

    public static native void reparseTranslationUnit(TranslationUnit unit, UnsavedFile[] files);

    public static native TranslationUnit parseTranslationUnit(Index cxIdx, String sourceFile, String[] argv, UnsavedFile[] files, int options);

    @Override
    public native Token[] tokenize(TranslationUnit tu, String fileName);

    public static native void toggleCrashRecovery(boolean isEnabled);

    public native List<CompletionResult> complete(final TranslationUnit tu, final String sourceFile, final int line, final int column,
                                                  final UnsavedFile[] files, final int options, boolean includeMacros);

    @Override
    public native Diagnostic[] getDiagnostics(TranslationUnit tu);

    @Override
    public native List<? extends Entity> indexTranslationUnit(Index index, TranslationUnit tu, int loadOptions, String preambleTempFilename);

    public native List<String> getIncludes(TranslationUnit tu, String fileName);
}

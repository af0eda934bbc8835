/*
 * Supplies the diagnostics of a parsed translation unit; the wrapper classes chain through it.
 */
package name.mivitec.clang;

import name.mivitec.clang.dto.TranslationUnit;
import name.mivitec.clang.dto.diag.Diagnostic;

public interface Diagnosticable {
    Diagnostic[] getDiagnostics(TranslationUnit tu);
}

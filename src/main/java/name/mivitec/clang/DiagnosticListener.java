/*
 * Callback that receives a document and the diagnostics reported for it.
 */
package name.mivitec.clang;

import name.mivitec.clang.dto.diag.Diagnostic;

public interface DiagnosticListener {
    void onDiagnostics(Document source, Diagnostic [] diagnostics);
}

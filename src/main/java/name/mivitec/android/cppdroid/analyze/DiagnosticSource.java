/*
 * Anything that can supply a list of diagnostics, such as a runner or a filter.
 */
package name.mivitec.android.cppdroid.analyze;

import java.util.List;

import name.mivitec.clang.dto.diag.Diagnostic;

public interface DiagnosticSource {

    List<Diagnostic> getDiagnostics();
}

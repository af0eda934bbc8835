/*
 * Wraps another DiagnosticSource and filters its list anew on each call, so the result tracks the
 * delegate's current diagnostics.
 */
package name.mivitec.android.cppdroid.analyze;

import java.util.ArrayList;
import java.util.List;

import name.mivitec.clang.dto.diag.Diagnostic;

/**
 * Keeps only the diagnostics whose file path starts with the given prefix.
 */
public class DiagnosticsFilter implements DiagnosticSource {

    private DiagnosticSource delegate;
    private String filePrefix;

    public DiagnosticsFilter(DiagnosticSource delegate, String filePrefix) {
        this.delegate = delegate;
        this.filePrefix = filePrefix;
    }

    @Override
    public List<Diagnostic> getDiagnostics() {
        // Builds a new list in the delegate's order and leaves the delegate's list untouched. The
        // test is a plain string prefix, so "/p/src" keeps both "/p/src/a.cpp" and
        // "/p/src2/b.cpp".
        List<Diagnostic> allDiagnostics = delegate.getDiagnostics();
        List<Diagnostic> filteredDiagnostics = new ArrayList<Diagnostic>();
        for (Diagnostic diagnostic : allDiagnostics) {
            if (diagnostic.getLocation().getFile().startsWith(filePrefix)) {
                filteredDiagnostics.add(diagnostic);
            }
        }

        return filteredDiagnostics;
    }
}

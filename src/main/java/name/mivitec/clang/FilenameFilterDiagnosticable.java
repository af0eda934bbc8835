/*
 * Wraps a Diagnosticable and keeps only the diagnostics located in one file. The location's file
 * name is compared with the configured filename by equals. A null filename passes the delegate's
 * array through unchanged. The delegate is transient and must be set before use.
 */
package name.mivitec.clang;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import name.mivitec.clang.dto.TranslationUnit;
import name.mivitec.clang.dto.diag.Diagnostic;

public class FilenameFilterDiagnosticable implements Serializable, Diagnosticable {
    private transient Diagnosticable diagnosticable;
    private String filename;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Diagnosticable getDiagnosticable() {
        return diagnosticable;
    }

    public void setDiagnosticable(Diagnosticable diagnosticable) {
        this.diagnosticable = diagnosticable;
    }


    public FilenameFilterDiagnosticable() {
    }

    public FilenameFilterDiagnosticable(Diagnosticable diagnosticable) {
        this();
        setDiagnosticable(diagnosticable);
    }

    @Override
    public Diagnostic[] getDiagnostics(TranslationUnit tu) {
        Diagnostic[] diagnostics = diagnosticable.getDiagnostics(tu);

        if (filename != null) {
            List<Diagnostic> filtered = new ArrayList<Diagnostic>();
            for (Diagnostic diag : diagnostics) {
                // Diagnostics with no file are dropped, and the ones kept stay in their original
                // order in a new array.
                if (diag.getLocation().getFile() != null && diag.getLocation().getFile().equals(filename)) {
                    filtered.add(diag);
                }
            }

            diagnostics = filtered.toArray(new Diagnostic[filtered.size()]);
        }

        return diagnostics;
    }
}

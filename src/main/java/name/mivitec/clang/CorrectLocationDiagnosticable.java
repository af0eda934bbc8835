/*
 * Shifts the source locations in diagnostics from a wrapped Diagnosticable by fixed line and
 * offset deltas, changing the returned objects in place. getDiagnostics asks the delegate first,
 * then moves each diagnostic's own location and both ends of each of its fixes. The delegate is
 * transient, so only the deltas are serialized, and setDiagnosticable must be called before use
 * and again after deserialization.
 */
package name.mivitec.clang;

import java.io.Serializable;

import name.mivitec.clang.dto.SourceLocation;
import name.mivitec.clang.dto.TranslationUnit;
import name.mivitec.clang.dto.diag.Diagnostic;

public class CorrectLocationDiagnosticable implements Serializable, Diagnosticable {
    private transient Diagnosticable diagnosticable;

    public Diagnosticable getDiagnosticable() {
        return diagnosticable;
    }

    public void setDiagnosticable(Diagnosticable diagnosticable) {
        this.diagnosticable = diagnosticable;
    }

    private int lineDelta;
    private int offsetDelta;


    public CorrectLocationDiagnosticable() {
    }

    public CorrectLocationDiagnosticable(int lineDelta, int offsetDelta) {
        this();
        setLineDelta(lineDelta);
        setOffsetDelta(offsetDelta);
    }

    public int getLineDelta() {
        return lineDelta;
    }

    public void setLineDelta(int lineDelta) {
        this.lineDelta = lineDelta;
    }

    public int getOffsetDelta() {
        return offsetDelta;
    }

    public void setOffsetDelta(int offsetDelta) {
        this.offsetDelta = offsetDelta;
    }

    private void correctLocation(SourceLocation location) {
        location.setLine(location.getLine() + lineDelta);
        location.setOffset(location.getOffset() + offsetDelta);
        location.setEnd(location.getEnd() + offsetDelta);
    }

    @Override
    public Diagnostic[] getDiagnostics(TranslationUnit tu) {
        Diagnostic[] diagnostics = diagnosticable.getDiagnostics(tu);
        // A null result, or two zero deltas, returns the delegate's array untouched.
        if (diagnostics != null && (lineDelta != 0 || offsetDelta != 0)) {
            for (Diagnostic diagnostic : diagnostics) {
                correctLocation(diagnostic.getLocation());
                if (diagnostic.getFixes() != null) {
                    for (int i = 0; i < diagnostic.getFixes().length; i++) {
                        correctLocation(diagnostic.getFixes()[i].getStartLocation());
                        correctLocation(diagnostic.getFixes()[i].getEndLocation());
                    }
                }
            }
        }
        return diagnostics;
    }

}

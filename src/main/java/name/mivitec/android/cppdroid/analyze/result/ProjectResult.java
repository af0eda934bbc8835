/*
 * Result subtype that pairs a DiagnosticSource with an IProject. Both come from the constructor
 * and are only read back, since the class has no setters.
 */
package name.mivitec.android.cppdroid.analyze.result;

import name.mivitec.android.cppdroid.analyze.DiagnosticSource;
import name.mivitec.android.cppdroid.core.IProject;

public class ProjectResult extends AnalysisResult {
    private DiagnosticSource analysis;
    private IProject project;

    public DiagnosticSource getAnalysis() {
        return analysis;
    }

    public ProjectResult(DiagnosticSource analysis, IProject project) {
        this.analysis = analysis;
        this.project = project;
    }

    public IProject getProject() {
        return project;
    }
}

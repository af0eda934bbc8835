/*
 * Bundles the project, tool and options for one analysis run, all set by the constructor and only
 * read back. Because it extends AnalysisResult, code typed against that base can pass requests
 * along with results.
 */
package name.mivitec.android.cppdroid.analyze.result;

import name.mivitec.android.cppdroid.analyze.AnalyzeOptions;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.module.Tool;

public class AnalysisRequest extends AnalysisResult {

    private IProject project;
    private Tool tool;
    private AnalyzeOptions options;

    public IProject getProject() {
        return project;
    }

    public Tool getTool() {
        return tool;
    }

    public AnalyzeOptions getOptions() {
        return options;
    }

    public AnalysisRequest(IProject project, Tool tool, AnalyzeOptions options) {
        this.project = project;
        this.tool = tool;
        this.options = options;
    }
}

/*
 * Carries four values for one compile: they are set once in the constructor and afterwards only
 * read through the getters, since the class offers no setters.
 */
package name.mivitec.android.cppdroid.compile.event;

import name.mivitec.fs.AbsolutePathId;

/**
 * Asks the compile service to build the project in projectPath whose primary file is fileName.
 */
public class CompileRequest {
    private AbsolutePathId projectPath;
    private String fileName;
    private String buildDir;
    private String tmpDir;

    /**
     * Each argument is stored exactly as passed, with no null or format checks, so any validation
     * falls to whoever builds or reads the request.
     */
    public CompileRequest(AbsolutePathId projectPath, String fileName, String buildDir, String tmpDir) {
        this.projectPath = projectPath;
        this.fileName = fileName;
        this.buildDir = buildDir;
        this.tmpDir = tmpDir;
    }

    public AbsolutePathId getProjectPath() {
        return projectPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getBuildDir() {
        return buildDir;
    }

    public String getTmpDir() {
        return tmpDir;
    }
}

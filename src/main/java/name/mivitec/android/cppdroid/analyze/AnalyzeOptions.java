/*
 * Switches for one cppcheck run: CppcheckRunner turns each set flag or non-null number into an
 * argument.
 */
package name.mivitec.android.cppdroid.analyze;

public class AnalyzeOptions {

    public boolean unusedVars;

    public boolean unusedFunctions;

    public boolean portability;

    public boolean style;

    public boolean missingIncludes;

    public boolean includePaths;

    public Integer jobs;

    public boolean force;

    public Integer maxConfigs;
}

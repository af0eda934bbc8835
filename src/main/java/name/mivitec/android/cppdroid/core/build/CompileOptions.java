/*
 * Holds the per-language compiler flags and the include directories for a build, and every list
 * starts as null.
 */
package name.mivitec.android.cppdroid.core.build;

import java.io.Serializable;
import java.util.List;

public class CompileOptions implements Serializable {
    /**
     * sOptions apply to .S, cOptions to .c and cppOptions to .cpp sources; ProjectBuilder appends
     * the matching list after the source path and treats null as no extra flags.
     */
    private List<String> sOptions;
    private List<String> cOptions;
    private List<String> cppOptions;
    /**
     * Each entry becomes one -I argument on every compile command, e.g. inc gives -Iinc.
     */
    private List<String> includePaths;

    public List<String> getcOptions() {
        return cOptions;
    }

    public void setcOptions(List<String> cOptions) {
        this.cOptions = cOptions;
    }

    public List<String> getCppOptions() {
        return cppOptions;
    }

    public void setCppOptions(List<String> cppOptions) {
        this.cppOptions = cppOptions;
    }

    public List<String> getsOptions() {
        return sOptions;
    }

    public void setsOptions(List<String> sOptions) {
        this.sOptions = sOptions;
    }

    public List<String> getIncludePaths() {
        return includePaths;
    }

    public void setIncludePaths(List<String> includePaths) {
        this.includePaths = includePaths;
    }
}

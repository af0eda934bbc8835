/*
 * Bundles what a build needs: the toolchain that supplies compiler and linker names and locations,
 * two path strings, and the compile and link options that ProjectBuilder turns into command
 * arguments. Serializing an instance requires the class of every non-null field, Toolchain
 * included, to be serializable too.
 */
package name.mivitec.android.cppdroid.core.build;

import java.io.Serializable;

import name.mivitec.android.cppdroid.module.Toolchain;

public class BuildOptions implements Serializable {
    private Toolchain toolchain;
    private String path;
    private String ld_library_path;
    /**
     * Compile and link options start as empty instances, so their getters return non-null values
     * until a setter passes null.
     */
    private CompileOptions compileOptions = new CompileOptions();
    private LinkOptions linkOptions = new LinkOptions();

    public Toolchain getToolchain() {
        return toolchain;
    }

    public void setToolchain(Toolchain toolchain) {
        this.toolchain = toolchain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLd_library_path() {
        return ld_library_path;
    }

    public void setLd_library_path(String ld_library_path) {
        this.ld_library_path = ld_library_path;
    }

    public CompileOptions getCompileOptions() {
        return compileOptions;
    }

    public void setCompileOptions(CompileOptions compileOptions) {
        this.compileOptions = compileOptions;
    }

    public LinkOptions getLinkOptions() {
        return linkOptions;
    }

    public void setLinkOptions(LinkOptions linkOptions) {
        this.linkOptions = linkOptions;
    }
}

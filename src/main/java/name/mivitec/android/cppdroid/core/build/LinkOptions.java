package name.mivitec.android.cppdroid.core.build;

import java.io.Serializable;
import java.util.List;

/**
 * Link paths (-L), toolchain library paths (-B), extra linker options and libraries. Any list may
 * be null, and the builder then adds nothing for it.
 */
public class LinkOptions implements Serializable {
    private List<String> linkPaths;
    private List<String> toolchainLinkPaths;
    private List<String> linkLibraries;
    private List<String> options;

    public List<String> getLinkPaths() {
        return linkPaths;
    }

    public void setLinkPaths(List<String> linkPaths) {
        this.linkPaths = linkPaths;
    }

    public List<String> getToolchainLinkPaths() {
        return toolchainLinkPaths;
    }

    public void setToolchainLinkPaths(List<String> toolchainLinkPaths) {
        this.toolchainLinkPaths = toolchainLinkPaths;
    }

    public List<String> getLinkLibraries() {
        return linkLibraries;
    }

    public void setLinkLibraries(List<String> linkLibraries) {
        this.linkLibraries = linkLibraries;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }
}

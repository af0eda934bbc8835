/*
 * Abstract data holder for one module: the getters return each field as stored, with no copying,
 * defaulting or checks, so a list that was never set comes back null. Subclasses must supply
 * getInstallPath. Only the id and the four path lists have setters here; link libraries,
 * requirements, sizes, description and url are read-only in this class. Since the class is
 * Serializable, every field value must also be serializable for a module to be saved.
 */
package name.mivitec.android.cppdroid.module;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * A module of the repository: its id, where it installs, the paths it adds to a build, the
 * modules it requires and what the add-ons screen shows of it. Read from the repository JSON.
 */
public abstract class Module implements Serializable {
    private ModuleId id;
    private List<String> includePaths;
    private List<String> linkPaths;
    private List<String> binPaths;
    private List<String> toolchainLibraryPaths;
    private List<String> linkLibraries;
    private List<ModuleId> requirements;
    private long packedSize;
    private long unpackedSize;
    private String description;
    private String url;

    /**
     * Each subclass decides where it installs; this class gives no default location.
     */
    public abstract File getInstallPath();

    public ModuleId getId() {
        return id;
    }

    public void setId(ModuleId id) {
        this.id = id;
    }

    public List<String> getIncludePaths() {
        return includePaths;
    }

    public void setIncludePaths(List<String> includePaths) {
        this.includePaths = includePaths;
    }

    public List<String> getLinkPaths() {
        return linkPaths;
    }

    public void setLinkPaths(List<String> linkPaths) {
        this.linkPaths = linkPaths;
    }

    public List<String> getBinPaths() {
        return binPaths;
    }

    public void setBinPaths(List<String> binPaths) {
        this.binPaths = binPaths;
    }

    public List<String> getToolchainLibraryPaths() {
        return toolchainLibraryPaths;
    }

    public void setToolchainLibraryPaths(List<String> toolchainLibraryPaths) {
        this.toolchainLibraryPaths = toolchainLibraryPaths;
    }

    public List<String> getLinkLibraries() {
        return linkLibraries;
    }

    public List<ModuleId> getRequirements() {
        return requirements;
    }

    public long getPackedSize() {
        return packedSize;
    }

    public long getUnpackedSize() {
        return unpackedSize;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Requires id to be set; with a null id this throws NullPointerException.
     */
    @Override
    public String toString() {
        return id.toString();
    }
}

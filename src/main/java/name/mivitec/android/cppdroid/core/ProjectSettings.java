/*
 * Serializable set of per-project build settings: a toolchain id and other module ids, plus option
 * lists for the C++ compiler, the C compiler and the linker. Every field starts as null and
 * changes only through its setter. SourceProject.build appends each non-null option list to the
 * matching build options and skips null ones.
 */
package name.mivitec.android.cppdroid.core;

import java.io.Serializable;
import java.util.List;

import name.mivitec.android.cppdroid.module.ModuleId;

public class ProjectSettings implements Serializable {

    /**
     * Toolchain which should be used to build the project
     */
    private ModuleId toolchainId;

    private ModuleId learnModuleId;
    /**
     * List of module requirements
     */
    private List<ModuleId> requirements;

    /**
     * Compile options for C++ compiler
     */
    private List<String> compileCppOptions;
    /**
     * Compile options for C compiler
     */
    private List<String> compileCOptions;
    /**
     * Link options
     */
    private List<String> linkOptions;

    public ModuleId getToolchainId() {
        return toolchainId;
    }

    public void setToolchainId(ModuleId toolchainId) {
        this.toolchainId = toolchainId;
    }

    public ModuleId getLearnModuleId() {
        return learnModuleId;
    }

    public void setLearnModuleId(ModuleId learnModuleId) {
        this.learnModuleId = learnModuleId;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter these settings.
     */
    public List<ModuleId> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<ModuleId> requirements) {
        this.requirements = requirements;
    }

    public List<String> getCompileCppOptions() {
        return compileCppOptions;
    }

    /**
     * The list is kept by reference, so later changes to it by the caller show up here too.
     */
    public void setCompileCppOptions(List<String> compileCppOptions) {
        this.compileCppOptions = compileCppOptions;
    }

    public List<String> getCompileCOptions() {
        return compileCOptions;
    }

    public void setCompileCOptions(List<String> compileCOptions) {
        this.compileCOptions = compileCOptions;
    }

    public List<String> getLinkOptions() {
        return linkOptions;
    }

    public void setLinkOptions(List<String> linkOptions) {
        this.linkOptions = linkOptions;
    }
}

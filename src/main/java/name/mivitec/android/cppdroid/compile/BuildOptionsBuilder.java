/*
 * createBuildOptions gathers one module list: the catalog's modules, followed by the installed
 * module picked for each required id when the project has settings. Every helper walks that list
 * in order and skips modules whose list is null. Path entries are resolved against each module's
 * install path, while link libraries are copied as written. LD_LIBRARY_PATH is then built from the
 * toolchain link paths already stored on the link options, and on Android 6.0 or later the
 * sysroot's library paths are cut out of it.
 */
package name.mivitec.android.cppdroid.compile;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.build.BuildOptions;
import name.mivitec.android.cppdroid.core.build.CompileOptions;
import name.mivitec.android.cppdroid.module.Module;
import name.mivitec.android.cppdroid.module.ModuleCatalog;
import name.mivitec.android.cppdroid.module.ModuleDependencyResolver;
import name.mivitec.android.cppdroid.module.ModuleId;
import name.mivitec.android.cppdroid.module.Repository;

/**
 * Builds toolchain, PATH, include, link and LD_LIBRARY_PATH settings from every module in the
 * catalog and the installed libraries the project requires, with those they require in turn.
 */
public class BuildOptionsBuilder {

    /**
     * Names are copied as given, not resolved to paths, and a name listed by two modules appears
     * twice.
     */
    private List<String> collectLinkLibraries(List<Module> modules) {
        List<String> result = new ArrayList<>();
        for(Module m: modules) {
            if (m.getLinkLibraries() != null) {
                result.addAll(m.getLinkLibraries());
            }
        }
        return result;
    }

    /**
     * Module-relative paths are resolved to absolute paths under each module's install path;
     * modules with a null list are skipped.
     */
    private List<String> collectIncludePaths(List<Module> modules) {
        List<String> result = new ArrayList<>();
        for(Module m: modules) {
            if (m.getIncludePaths() != null) {
                for (String path: m.getIncludePaths()) {
                    result.add(new File(m.getInstallPath(), path).getAbsolutePath());
                }
            }
        }
        return result;
    }

    private List<String> collectLinkPaths(List<Module> modules) {
        List<String> result = new ArrayList<>();
        for(Module m: modules) {
            if (m.getLinkPaths() != null) {
                for (String linkPath: m.getLinkPaths()) {
                    result.add(new File(m.getInstallPath(), linkPath).getAbsolutePath());
                }
            }
        }
        result.addAll(emptyLibPaths);
        return result;
    }

    /**
     * Joins with colons in list order, e.g. ["/a/lib", "/b/lib"] gives "/a/lib:/b/lib"; an empty
     * list gives "".
     */
    private String joinLdLibraryPath(List<String> paths)
    {
        StringBuilder builder = new StringBuilder();
        for(int i=0; i<paths.size(); i++) {
            if (i > 0) builder.append(":");
            builder.append(paths.get(i));
        }
        return builder.toString();
    }

    /**
     * Example: a module installed at /m listing "lib" contributes "/m/lib". These become the
     * toolchain link paths, which are the only source of LD_LIBRARY_PATH.
     */
    private List<String> collectToolchainLibraryPaths(List<Module> modules)
    {
        List<String> result = new ArrayList<>();
        for(Module m: modules) {
            if (m.getToolchainLibraryPaths() != null)
            {
                for (String libraryPath: m.getToolchainLibraryPaths()) {
                    result.add(new File(m.getInstallPath(), libraryPath).getAbsolutePath());
                }
            }
        }
        result.addAll(emptyLibPaths);
        return result;
    }

    /**
     * Builds the PATH value in module order, so earlier modules' bin directories are searched
     * first.
     */
    private String joinBinPaths(List<Module> modules)
    {
        StringBuilder builder = new StringBuilder();
        List<String> result = new ArrayList<>();
        for(Module m: modules) {
            if (m.getBinPaths() != null)
            {
                for (String binPath: m.getBinPaths()) {
                    result.add(new File(m.getInstallPath(), binPath).getAbsolutePath());
                }
            }
        }
        result.addAll(emptyBinPaths);

        // The same colon joining as joinLdLibraryPath, so modules with no bin paths give an empty
        // PATH value.
        for(int i=0; i<result.size(); i++) {
            if (i > 0) builder.append(":");
            builder.append(result.get(i));
        }
        return builder.toString();
    }

    private static final List<String> emptyLibPaths = Collections.emptyList();
    private static final List<String> emptyBinPaths = Collections.emptyList();

    private ModuleDependencyResolver dependencyResolver = new ModuleDependencyResolver();

    public BuildOptions createBuildOptions(IProject project) throws Exception
    {
        BuildOptions result = new BuildOptions();

        result.setToolchain(ModuleCatalog.createToolchain());

        // The catalog list must accept additions, since installed modules are appended to it
        // below.
        List<Module> all = ModuleCatalog.createModuleList();
        // Without a project or its settings, only catalog modules take part.
        if (project != null && project.getSettings() != null) {
            Repository installed = App.getInstance().getRepository();
            List<ModuleId> required = new ArrayList<>();
            // The resolver fills the empty required list with the ids the requirements need,
            // including those they need in turn.
            dependencyResolver.collectRequiredModules(project.getSettings().getRequirements(), null, installed, required);
            for (ModuleId id : required) {
                // Installed modules follow the catalog modules, so catalog bin directories are
                // searched first in PATH.
                all.add(installed.<Module>getBestAccording(id));
            }
        }
        result.setPath(joinBinPaths(all));

        CompileOptions compileOptions = new CompileOptions();
        result.setCompileOptions(compileOptions);
        compileOptions.setIncludePaths(collectIncludePaths(all));

        // Link paths and toolchain link paths are kept apart. Only the toolchain ones feed
        // LD_LIBRARY_PATH.
        result.getLinkOptions().setLinkPaths(collectLinkPaths(all));
        result.getLinkOptions().setToolchainLinkPaths(collectToolchainLibraryPaths(all));

        // Derived from the toolchain link paths, so it must be computed after
        // setToolchainLinkPaths.
        String ld_library_path = joinLdLibraryPath(result.getLinkOptions().getToolchainLinkPaths());
        // from Android 6.0 the sysroot library paths are removed from LD_LIBRARY_PATH
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Each sysroot path is resolved against the sysroot's install path, just as
            // collectToolchainLibraryPaths resolves paths, so the strings match the ones joined
            // above and can be removed.
            Module sysroot = ModuleCatalog.createSysrootLibrary();
            for (String libPath : sysroot.getToolchainLibraryPaths()) {
                // Plain substring replacement leaves empty segments, e.g. "/x:/sys/lib:/y" becomes
                // "/x::/y".
                ld_library_path = ld_library_path.replace(new File(sysroot.getInstallPath(), libPath).getAbsolutePath(), "");
            }
        }
        result.setLd_library_path(ld_library_path);

        // Library names are gathered from the same module list, so they come in
        // catalog-then-installed order.
        result.getLinkOptions().setLinkLibraries(collectLinkLibraries(all));

        return result;
    }
}

/*
 * Versioned list of modules with queries over it: selection by class, lookup by id with optional
 * version parts, best match by integer version, and absolute include directories under an SDK
 * root. modules must be set before any query except containsModule, the only one that treats a
 * null list as empty.
 */
package name.mivitec.android.cppdroid.module;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Repository implements Serializable {
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public List<Module> getModules() {
        return modules;
    }

    public void setModules(List<Module> modules) {
        this.modules = modules;
    }

    private Integer version;
    private List<Module> modules;

    public boolean isAnyToolchainInstalled(){
        List<Toolchain> toolchains = findModules(Toolchain.class);
        return toolchains.size() > 0;
    }

    public boolean isSmartEngineInstalled(){
        List<SmartEngine> engines = findModules(SmartEngine.class);
        return engines.size() > 0;
    }

    /**
     * Select all modules of specified class
     */
    public <T extends Module> List<T> findModules(Class<T> moduleClass) {
        final List<T> list = new ArrayList<>();
        // isInstance matches subclasses and rejects null entries, so each element cast to T has
        // passed that check.
        for (Module module : modules) {
            if (moduleClass.isInstance(module)) {
                list.add((T)module);
            }
        }
        return list;
    }

    public List<String> getToolchainDisplayNames() {
        List<String> displayNames = new ArrayList<>();
        List<Toolchain> toolchains = findModules(Toolchain.class);
        if (toolchains != null) {
            for (Module toolchain : toolchains)
                displayNames.add(toolchain.toString());
        }
        return displayNames;
    }

    /**
     * Get number of modules according to id (name, plus version and intVersion if set)
     */
    public int getAccordingCount(ModuleId id) {
        return getAccording(id).size();
    }

    private List<Module> getAccording(ModuleId id) {
        List<Module> accordingModules = new ArrayList<>();
        for (Module module : modules) {
            if (isAccording(id, module))
                accordingModules.add(module);
        }
        return accordingModules;
    }

    private boolean isAccording(ModuleId conditionId, Module module) {
        // The condition must have a name, which must match exactly; version and intVersion filter
        // only when set. E.g. (gcc, null, null) matches every gcc module, while (gcc, 9, null)
        // matches only those whose version is 9.
        return (conditionId.getName().equals(module.getId().getName()))
                && (conditionId.getVersion() == null || module.getId().getVersion().equals(conditionId.getVersion()))
                && (conditionId.getIntVersion() == null || module.getId().getIntVersion().equals(conditionId.getIntVersion()));
    }

    /**
     * T is unchecked, so a caller's wrong T surfaces as a ClassCastException where the result is
     * assigned.
     */
    public <T extends Module> T getBestAccording(ModuleId id) {
        // With several matches, the highest intVersion wins; on ties the first listed wins,
        // because the comparison is strict. A missing intVersion counts lowest.
        int maxVersionFound = Integer.MIN_VALUE;
        Module bestModuleFound = null;
        // This local list shadows the field and holds only the matches.
        List<Module> modules = getAccording(id);
        if (modules.size() == 0)
            return null;

        // A single match is returned directly, whatever its intVersion.
        if (modules.size() == 1)
            return (T) modules.get(0);

        for (Module module : modules) {
            // E.g. matches with intVersion 3, null and 7 give values 3, MIN_VALUE and 7, so the
            // one with 7 is returned.
            int intVersion = module.getId().getIntVersion() != null ? module.getId().getIntVersion() : Integer.MIN_VALUE;
            if (bestModuleFound == null || intVersion > maxVersionFound) {
                maxVersionFound = intVersion;
                bestModuleFound = module;
            }
        }

        return (T) bestModuleFound;
    }

    /**
     * Just gets the set of all inclusions
     */
    public List<String> getInclusions(File dirSdk) {
        // A set drops duplicate absolute paths; the result follows HashSet iteration order, not
        // module order.
        Set<String> inclusions = new HashSet<>();
        for (Module module : modules) {
            if (module.getIncludePaths() != null) {
                for (String path : module.getIncludePaths()) {
                    // E.g. dirSdk /sdk, id path gcc#9#3 and include path include resolve to
                    // /sdk/gcc#9#3/include.
                    final String fullPath = new File(new File(dirSdk, module.getId().getPath()), path).getAbsolutePath();
                    inclusions.add(fullPath);
                }
            }
        }
        return new ArrayList<>(inclusions);
    }

    /**
     * Get first engine as convenience method
     */
    public SmartEngine getSmartEngine() {
        final List<SmartEngine> engines = findModules(SmartEngine.class);
        // First in list order; null when there is none.
        return engines.size() > 0 ? engines.get(0) : null;
    }

    public boolean containsModule(ModuleId moduleId) {
        if (modules != null) {
            for (Module module : modules) {
                // ModuleId.equals needs all three parts to match, unlike the partial matching of
                // getAccording.
                if (module.getId().equals(moduleId))
                    return true;
            }
        }
        return false;
    }
}

package name.mivitec.android.cppdroid.module;

import java.util.List;

public class ModuleDependencyResolver {
    /**
     * @param moduleIds - modules ID list which have to be installed
     * @param installedRepository - installed modules, may be null
     * @param repository - repository contains all modules available for installation
     * @param moduleAccordingIds - receives the ready to install module ID list (includes dependencies)
     */
    public void collectRequiredModules(List<ModuleId> moduleIds, Repository installedRepository, Repository repository, List<ModuleId> moduleAccordingIds)
    {
        // A null requirement list ends the recursion; repository and moduleAccordingIds must be
        // non-null.
        if (moduleIds==null)
        {
            return;
        }
        for (ModuleId moduleId : moduleIds)
        {
            // module should exist in repository
            Module module = repository.getBestAccording(moduleId);
            if (module!=null)
            {
                // to collect all the dependencies
                collectRequiredModules(module.getRequirements(), installedRepository, repository, moduleAccordingIds);

                // don't install module if same module already installed
                if (installedRepository!=null &&
                    installedRepository.getAccordingCount(moduleId) != 0)
                {
                    continue;
                }

                // not to duplicate
                if (moduleAccordingIds.indexOf(module.getId()) < 0)
                {
                    moduleAccordingIds.add(module.getId());
                }
            }
            else
            {
                // A requirement absent from the repository aborts the whole collection; IDs added
                // so far stay in the list.
                throw new RuntimeException("No required module found: " + moduleId.getDisplayString());
            }
        }
    }
}

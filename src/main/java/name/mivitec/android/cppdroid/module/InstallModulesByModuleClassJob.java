/*
 * Job that installs every repository module of one class. setRepository must run before getTasks,
 * since tasks stays null until then; each call rebuilds the list.
 */
package name.mivitec.android.cppdroid.module;

import java.util.ArrayList;
import java.util.List;

public class InstallModulesByModuleClassJob implements IModuleJob {
    private Class<?extends Module> moduleClass;
    private Repository repository;
    private List<ModuleTask> tasks;

    public InstallModulesByModuleClassJob(Class<? extends Module> moduleClass) {
        this.moduleClass = moduleClass;
    }

    @Override
    public void setRepository(Repository repository) {
        this.repository = repository;
        createTasks();
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    @Override
    public List<ModuleTask> getTasks() {
        return tasks;
    }

    private void createTasks() {
        // findModules uses isInstance, so subclasses of moduleClass match too; e.g. Module.class
        // yields one INSTALL task per module, in repository order.
        final List<? extends Module> modules = repository.findModules(moduleClass);
        tasks = new ArrayList<>();
        for (Module module : modules) {
            tasks.add(new ModuleTask(module.getId(), ModuleAction.INSTALL));
        }
    }

    @Override
    public String toString() {
        return "Install " + moduleClass.getSimpleName();
    }
}

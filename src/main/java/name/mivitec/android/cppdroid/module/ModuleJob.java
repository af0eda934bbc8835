/*
 * Holds a repository and task list set from outside and hands both back unchanged; getTasks
 * returns null until setTasks is called.
 */
package name.mivitec.android.cppdroid.module;

import java.util.List;

/**
 * A job with a fixed list of tasks.
 */
public class ModuleJob implements IModuleJob {
    private Repository repository;
    private List<ModuleTask> tasks;

    public void setTasks(List<ModuleTask> tasks) {
        this.tasks = tasks;
    }

    @Override
    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    @Override
    public List<ModuleTask> getTasks() {
        return tasks;
    }
}

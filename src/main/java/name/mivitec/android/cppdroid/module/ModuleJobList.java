/*
 * Composite job that passes its repository to every child job and concatenates their task lists in
 * array order, building a new list on each getTasks call.
 */
package name.mivitec.android.cppdroid.module;

import java.util.ArrayList;
import java.util.List;

public class ModuleJobList implements IModuleJob {
    private IModuleJob[] jobs;
    private Repository repository;

    public ModuleJobList(IModuleJob[] jobs) {
        this.jobs = jobs;
    }

    @Override
    public void setRepository(Repository repository) {
        this.repository = repository;
        // Children build their tasks from the repository, so setRepository must precede getTasks.
        for (IModuleJob job : jobs) {
            job.setRepository(repository);
        }
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    @Override
    public List<ModuleTask> getTasks() {
        final List<ModuleTask> tasks = new ArrayList<>();
        for (IModuleJob job : jobs) {
            tasks.addAll(job.getTasks());
        }
        return tasks;
    }
}

/*
 * Install event that keeps a ModuleTask fixed at construction and exposes it through getTask; its
 * toString nests the task's own action-and-id text.
 */
package name.mivitec.android.cppdroid.init.event;

import name.mivitec.android.cppdroid.module.ModuleTask;

public class InstallStartedModuleTaskEvent extends InstallEvent {
    public ModuleTask getTask() {
        return task;
    }

    private ModuleTask task;

    public InstallStartedModuleTaskEvent(ModuleTask task) {
        this.task = task;
    }

    @Override
    public String toString() {
        return "InstallStartedModuleTaskEvent{" +
                "task=" + task +
                '}';
    }
}

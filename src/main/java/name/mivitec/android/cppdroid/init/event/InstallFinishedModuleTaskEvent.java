/*
 * Install event holding one ModuleTask, set once in the constructor; toString embeds the task's
 * own text, its action followed by the module id.
 */
package name.mivitec.android.cppdroid.init.event;

import name.mivitec.android.cppdroid.module.ModuleTask;

public class InstallFinishedModuleTaskEvent extends InstallEvent {
    public ModuleTask getTask() {
        return task;
    }

    private ModuleTask task;

    public InstallFinishedModuleTaskEvent(ModuleTask task) {
        this.task = task;
    }

    @Override
    public String toString() {
        return "InstallFinishedModuleTaskEvent{" +
                "task=" + task +
                '}';
    }
}

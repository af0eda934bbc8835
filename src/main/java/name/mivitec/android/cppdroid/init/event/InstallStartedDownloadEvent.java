/*
 * Install event holding one ModuleTask, given to the constructor and never replaced; toString
 * shows that task as its action followed by its module id.
 */
package name.mivitec.android.cppdroid.init.event;

import name.mivitec.android.cppdroid.module.ModuleTask;

public class InstallStartedDownloadEvent extends InstallEvent {
    public ModuleTask getTask() {
        return task;
    }

    private ModuleTask task;

    public InstallStartedDownloadEvent(ModuleTask task) {
        this.task = task;
    }

    @Override
    public String toString() {
        return "InstallStartedDownloadEvent{" +
                "task=" + task +
                '}';
    }
}

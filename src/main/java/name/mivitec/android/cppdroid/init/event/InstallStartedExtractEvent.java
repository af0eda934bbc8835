/*
 * Install event wrapping a single ModuleTask, stored once by the constructor; toString prints the
 * wrapped task as action then module id, e.g. INSTALL a 1.0 (5).
 */
package name.mivitec.android.cppdroid.init.event;

import name.mivitec.android.cppdroid.module.ModuleTask;

public class InstallStartedExtractEvent extends InstallEvent {
    public ModuleTask getTask() {
        return task;
    }

    private ModuleTask task;
    public InstallStartedExtractEvent(ModuleTask task) {
        this.task = task;
    }

    @Override
    public String toString() {
        return "InstallStartedExtractEvent{" +
                "task=" + task +
                '}';
    }
}

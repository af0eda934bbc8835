/*
 * Install event carrying an IModuleJob; it is the only concrete event here that keeps Object's
 * default toString.
 */
package name.mivitec.android.cppdroid.init.event;

import name.mivitec.android.cppdroid.module.IModuleJob;

public class InstallJobEvent extends InstallEvent {
    public IModuleJob getJob() {
        return job;
    }

    private IModuleJob job;

    public InstallJobEvent(IModuleJob job){
        this.job = job;
    }

}

/*
 * Install event carrying an int repository version, fixed at construction; toString prints it, so
 * subscribers or logs can tell which version the install reported.
 */
package name.mivitec.android.cppdroid.init.event;

public class InstallFinishedEvent extends InstallEvent {
    public int getRepositoryVersion() {
        return repositoryVersion;
    }

    private int repositoryVersion;
    public InstallFinishedEvent(int repositoryVersion) {
        this.repositoryVersion = repositoryVersion;
    }

    @Override
    public String toString() {
        return "InstallFinishedEvent{" +
                "repositoryVersion=" + repositoryVersion +
                '}';
    }
}

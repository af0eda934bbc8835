/*
 * Install event with no payload; instances differ only by the timestamp inherited from
 * InstallEvent.
 */
package name.mivitec.android.cppdroid.init.event;

public class InstallStartedEvent extends InstallEvent {
    @Override
    public String toString() {
        return "InstallStartedEvent{}";
    }
}

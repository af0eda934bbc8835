/*
 * Install event that carries a Throwable, returned unchanged by getError and printed under the key
 * t by toString.
 */
package name.mivitec.android.cppdroid.init.event;

public class InstallErrorEvent extends InstallEvent {
    public Throwable getError(){
        return error;
    }

    private Throwable error;

    public InstallErrorEvent(Throwable error){
        this.error = error;
    }

    @Override
    public String toString() {
        return "InstallErrorEvent{" +
                "t=" + error +
                '}';
    }
}

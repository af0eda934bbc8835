/*
 * Install event carrying a percentage as an int; the constructor stores it as given, so no range
 * such as 0 to 100 is enforced here.
 */
package name.mivitec.android.cppdroid.init.event;

public class InstallProgressEvent extends InstallEvent {
    public int getPercent() {
        return percent;
    }

    private int percent;
    public InstallProgressEvent(int percent) {
        this.percent = percent;
    }

    @Override
    public String toString() {
        return "InstallProgressEvent{" +
                "percent=" + percent +
                '}';
    }
}

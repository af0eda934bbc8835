/*
 * Install event carrying a text message; toString wraps it in single quotes, so a null message
 * prints as 'null'.
 */
package name.mivitec.android.cppdroid.init.event;

public class InstallMessageEvent extends InstallEvent {
    public String getMessage() {
        return message;
    }

    private String message;
    public InstallMessageEvent(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "InstallMessageEvent{" +
                "message='" + message + '\'' +
                '}';
    }
}

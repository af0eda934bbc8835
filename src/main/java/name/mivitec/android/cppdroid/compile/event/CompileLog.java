/*
 * Event carrying one log message from a compile, stored and returned as given.
 */
package name.mivitec.android.cppdroid.compile.event;

public class CompileLog extends CompileResult  {
    private String message;

    public String getMessage() {
        return message;
    }

    public CompileLog(String message) {
        this.message = message;
    }
}

package name.mivitec.android.cppdroid.compile.event;

/**
 * Event for a finished compile, carrying the build's message, stored unchanged.
 */
public class CompileWarning  extends CompileResult {
    private String output;

    public String getOutput() {
        return output;
    }

    public CompileWarning(String output) {
        this.output = output;
    }
}

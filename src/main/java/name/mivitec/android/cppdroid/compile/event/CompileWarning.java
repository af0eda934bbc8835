package name.mivitec.android.cppdroid.compile.event;

/**
 * Event carrying warning output from a compile, stored unchanged.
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

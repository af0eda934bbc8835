package name.mivitec.android.cppdroid.compile.event;

/**
 * Event carrying a compile's progress in percent; the value is kept without interpretation.
 */
public class CompileExitCode extends CompileResult {
    private int code;

    public int getCode() {
        return code;
    }

    public CompileExitCode(int code) {
        this.code = code;
    }
}

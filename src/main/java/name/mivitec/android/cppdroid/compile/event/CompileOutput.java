/*
 * Event carrying text output from a compile, stored and returned as given.
 */
package name.mivitec.android.cppdroid.compile.event;

public class CompileOutput extends CompileResult {
    private String text;

    public String getText() {
        return text;
    }

    public CompileOutput(String text) {
        this.text = text;
    }
}

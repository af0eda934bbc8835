/*
 * Checked exception that wraps another Throwable as its cause; CompileService uses it to report
 * build failures.
 */
package name.mivitec.android.cppdroid.compile;

public class CompileException extends Exception {
    public CompileException(Throwable throwable) {
        super(throwable);
    }
}

/*
 * Event reporting a failed compile; it holds the CompileException that describes the failure and
 * returns it as given.
 */
package name.mivitec.android.cppdroid.compile.event;

import name.mivitec.android.cppdroid.compile.CompileException;

public class CompileFailure extends CompileResult {
    private CompileException exception;

    public CompileException getException() {
        return exception;
    }

    public CompileFailure(CompileException exception) {
        this.exception = exception;
    }
}

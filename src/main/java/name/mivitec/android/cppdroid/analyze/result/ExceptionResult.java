/*
 * Result subtype that carries a Throwable, which getCause returns exactly as it was passed in.
 */
package name.mivitec.android.cppdroid.analyze.result;

public class ExceptionResult extends AnalysisResult {

    private Throwable cause;

    public Throwable getCause() {
        return cause;
    }

    public ExceptionResult(Throwable cause) {
        this.cause = cause;
    }
}

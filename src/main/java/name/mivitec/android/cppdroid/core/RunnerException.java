package name.mivitec.android.cppdroid.core;

/**
 * Runner exception
 */
public class RunnerException extends Exception {
    /**
     * Shadows the superclass message so that setMessage can change what getMessage returns.
     */
    protected String message;
    protected int codeIndex;
    protected int codeLine;
    protected int codeColumn;
    protected boolean showStackTrace;
    
    /**
     * Wraps a cause only. Message stays null and index, line and column stay 0 rather than -1, so
     * hasCodeIndex and hasCodeLine return true.
     */
    public RunnerException(Throwable e) {
        super(e);
    }

    public RunnerException(String msg) {
        this(msg, true);
    }

    public RunnerException(String msg, boolean showStackTrace) {
        // -1 marks index, line and column as unknown.
        this(msg, -1, -1, -1, showStackTrace);
    }

    public RunnerException(String msg, int index, int line) {
        this(msg, index, line, -1, true);
    }

    public RunnerException(String msg, int index, int line, int column) {
        this(msg, index, line, column, true);
    }

    public RunnerException(String msg, int index, int line, int column, boolean showStackTrace) {
        super(msg);
        this.message = msg;
        this.codeIndex = index;
        this.codeLine = line;
        this.codeColumn = column;
        this.showStackTrace = showStackTrace;
    }

    /**
     * Returns the exception message.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns index of the affected code line.
     * Could be -1. In that case it's not possible to know which
     * portion of the code is affected.
     */
    public int getCodeIndex() {
        return codeIndex;
    }

    public void setCodeIndex(int codeIndex) {
        this.codeIndex = codeIndex;
    }

    public boolean hasCodeIndex() {
        return codeIndex != -1;
    }

    /**
     * Returns line number of the affected code line.
     * Can be -1, in which case it's not possible to know
     * which line of code is affected.
     */
    public int getCodeLine() {
        return codeLine;
    }

    public void setCodeLine(int codeLine) {
        this.codeLine = codeLine;
    }

    public boolean hasCodeLine() {
        return codeLine != -1;
    }

    public void setCodeColumn(int codeColumn) {
        this.codeColumn = codeColumn;
    }

    public int getCodeColumn() {
        return codeColumn;
    }

    public void showStackTrace() {
        showStackTrace = true;
    }

    public void hideStackTrace() {
        showStackTrace = false;
    }

    @Override
    public void printStackTrace() {
        // When showStackTrace is false, printing is suppressed entirely.
        if (showStackTrace) {
            super.printStackTrace();
        }
    }
}

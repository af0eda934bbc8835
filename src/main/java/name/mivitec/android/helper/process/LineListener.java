package name.mivitec.android.helper.process;

/**
 * Receives process output one line at a time. LineReader appends a newline to each line.
 */
public interface LineListener  {

    /**
     * Handle line from process
     *
     * @param line Line string
     */
    public void onLine(String line);

}

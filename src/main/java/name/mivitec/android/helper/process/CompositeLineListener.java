/*
 * Fans one line out to several listeners, calling each in constructor order on the same thread.
 */
package name.mivitec.android.helper.process;

public class CompositeLineListener implements LineListener{
    private LineListener[] listeners;

    public CompositeLineListener(LineListener... listeners){
        this.listeners = listeners;
    }

    @Override
    public void onLine(String line) {
        for(LineListener lineListener : listeners){
            lineListener.onLine(line);
        }
    }
}

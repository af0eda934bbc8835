package name.mivitec.android.helper.process;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LineReader implements Runnable {
    LineListener listener;
    Thread thread;
    BufferedReader reader;
    private byte[] buffer = new byte[1024];

    /**
     * Starts a thread that passes each line of the stream to the listener.
     */
    public LineReader(InputStream inputStream, LineListener listener) {
        InputStreamReader in = new InputStreamReader(inputStream);
        reader = new BufferedReader(in);
        this.listener = listener;
        thread = new Thread(this);
        // Reading starts in the constructor, on a thread one step below maximum priority.
        thread.setPriority(Thread.MAX_PRIORITY - 1);
        thread.start();
    }

    public void run()  {
        try {
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    // readLine strips the line terminator, so a newline is added back, even to a
                    // last line that had none.
                    listener.onLine(line + "\n");
                }
            } finally {
                // Clearing thread lets awaitTermination return at once after reading ends.
                thread = null;
            }
        } catch (NullPointerException ex) {
            thread = null; // used to stop thread after closed process stream
        } catch (Exception e){
            // A "Bad file descriptor" error ends the thread without printing a stack trace.
            String error = e.getMessage();
            if (error == null || error.indexOf("Bad file descriptor") == -1)
                e.printStackTrace();
            // do not output error if "Bad file descriptor"
            thread = null;
        }
    }

    /**
     * Returns immediately if the reader has already finished.
     */
    public void awaitTermination() throws InterruptedException{
        Thread thread = this.thread;
        if(thread != null){
            thread.join();
        }
    }
}

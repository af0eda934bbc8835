/*
 * Stand-in for the terminal emulator library's session (not served): reads the process's output
 * from termIn into a plain text screen (carriage return, backspace, tab and new line are obeyed,
 * escape sequences are dropped) and writes typed input to termOut.
 */
package jackpal.androidterm.emulatorview;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TermSession {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StringBuilder> lines = new ArrayList<>();
    private int column;
    private boolean utf8Mode;
    private volatile boolean running;
    private InputStream termIn;
    private OutputStream termOut;
    private UpdateCallback utf8ModeUpdateCallback;
    private UpdateCallback updateCallback;

    public TermSession() {
        lines.add(new StringBuilder());
    }

    public void setDefaultUTF8Mode(boolean utf8ByDefault) {
        utf8Mode = utf8ByDefault;
    }

    public boolean getUTF8Mode() {
        return utf8Mode;
    }

    public void setUTF8ModeUpdateCallback(UpdateCallback callback) {
        utf8ModeUpdateCallback = callback;
    }

    public void setTermIn(InputStream termIn) {
        this.termIn = termIn;
    }

    public void setTermOut(OutputStream termOut) {
        this.termOut = termOut;
    }

    public boolean isRunning() {
        return running;
    }

    /** Starts reading the process's output into the screen. */
    public void initializeEmulator(int columns, int rows) {
        running = true;
        if (termIn == null) return;
        Thread reader = new Thread("TermSession reader") {
            @Override
            public void run() {
                char[] buffer = new char[4096];
                try (InputStreamReader in = new InputStreamReader(termIn,
                        utf8Mode ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        append(buffer, n);
                    }
                } catch (IOException ignored) {
                    // the pty reports an error once the process has gone
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** The text screen wraps nothing, so a new size changes nothing here. */
    public void updateSize(int columns, int rows) {
    }

    /** Sends typed text to the process. */
    public void write(String data) {
        if (termOut == null) return;
        try {
            termOut.write(data.getBytes(utf8Mode ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
            termOut.flush();
        } catch (IOException ignored) {
            // the process has gone
        }
    }

    /** The screen's text, one line per row of output. */
    public synchronized String getTranscriptText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) text.append('\n');
            text.append(lines.get(i));
        }
        return text.toString();
    }

    void setUpdateCallback(UpdateCallback callback) {
        updateCallback = callback;
    }

    public void finish() {
        running = false;
        try {
            if (termOut != null) termOut.close();
            if (termIn != null) termIn.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private synchronized void append(char[] buffer, int count) {
        boolean escape = false;
        for (int i = 0; i < count; i++) {
            char c = buffer[i];
            StringBuilder line = lines.get(lines.size() - 1);
            if (escape) {
                // CSI sequences end with a letter, others after one character
                if (c != '[' && c != '?' && c != ';' && (c < '0' || c > '9')) escape = false;
            } else if (c == 27) {
                escape = true;
            } else if (c == '\n') {
                lines.add(new StringBuilder());
                column = 0;
            } else if (c == '\r') {
                column = 0;
            } else if (c == '\b') {
                if (column > 0) column--;
            } else if (c == '\t') {
                do put(line, ' '); while (column % 8 != 0);
            } else if (c >= ' ') {
                put(line, c);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (updateCallback != null) updateCallback.onUpdate();
            }
        });
    }

    private void put(StringBuilder line, char c) {
        if (column < line.length()) line.setCharAt(column, c); else line.append(c);
        column++;
    }
}

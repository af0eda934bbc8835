/*
 * Wraps a plain Java thread with a cancellation flag that running code can poll; cancel only sets
 * the flag and never interrupts the thread.
 */
package name.mivitec.fs;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public class JavaFileSystemThread implements Serializable, Startable {
    /**
     * Transient, so after deserialization the thread is null while the cancellation flag survives.
     */
    private transient Thread thread;
    private AtomicBoolean isCancelled = new AtomicBoolean(false);

    public JavaFileSystemThread(Runnable runnable) {
        this.thread = new Thread(runnable);
    }

    public String getThreadId() {
        return String.valueOf(thread.getId());
    }

    @Override
    public void start() {
        this.thread.start();
    }

    public boolean isCancelled() {
        return isCancelled.get();
    }

    public void cancel() {
        isCancelled.set(true);
    }
}

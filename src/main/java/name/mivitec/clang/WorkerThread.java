/*
 * Base thread that runs doWork and then reports to a Callback. finish sets a flag that doWork may
 * poll, and run passes the flag's value to onFinished as the cancelled argument. The listener must
 * be set before start.
 */
package name.mivitec.clang;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WorkerThread<T extends WorkerThread> extends Thread{


    public static interface Callback {
        public void onFinished(WorkerThread thread, boolean cancelled);
    }

    private Callback listener;
    public void setListener(Callback listener) {
        this.listener = listener;
    }


    @Override
    public void run() {
        super.run();
        doWork();
        listener.onFinished(this, finished.get());
    }

    protected abstract void doWork();


    protected AtomicBoolean finished = new AtomicBoolean(false);
    public void finish() {
        finished.set(true);
    }
}

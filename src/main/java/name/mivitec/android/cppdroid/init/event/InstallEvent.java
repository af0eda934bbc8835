/*
 * Abstract base for install events, stamping each instance at construction with the monotonic
 * elapsed-realtime clock in nanoseconds.
 */
package name.mivitec.android.cppdroid.init.event;

import android.os.SystemClock;

public abstract class InstallEvent {

    private long timestamp = SystemClock.elapsedRealtimeNanos();

    public long getTimestamp() {
        return timestamp;
    }
}

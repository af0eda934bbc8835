/*
 * Exposes static native calls whose code lives in the library named "ProcessHelper".
 */
package name.mivitec.android.helper.process;

import java.io.FileDescriptor;

public class ProcessHelper {

    public native static FileDescriptor createSubProcess(String cmd, String cwd,
            String[] args, String[] envVars, int[] processId);

    public native static void setPtyWindowSize(FileDescriptor fd,
            int row, int col, int xpixel, int ypixel);

    public native static void setPtyUTF8Mode(FileDescriptor fd,
            boolean utf8Mode);

    public native static int waitFor(int processId);

    public native static void close(FileDescriptor fd);

    public native static void hangupProcessGroup(int processId);

    static {
        // The library loads once, when the class is first initialized. If it cannot be found,
        // initialization fails with UnsatisfiedLinkError and none of these methods can be called.
        System.loadLibrary("ProcessHelper");
    }
}

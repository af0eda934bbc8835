/*
 * Terminal session backed by a child process on a pseudo-terminal, created through ProcessHelper.
 * The constructor starts the process and prepares a watcher thread, but the thread only starts in
 * initializeEmulator. The watcher waits for the process to exit and then posts exitNotifier to the
 * handler's thread. finish hangs up the process group and closes the pty, and size or UTF-8
 * changes are passed on to the pty.
 */
package name.mivitec.android.cppdroid.session;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import jackpal.androidterm.emulatorview.TermSession;
import jackpal.androidterm.emulatorview.UpdateCallback;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import name.mivitec.android.helper.process.ProcessHelper;

public class ShellTermSession extends TermSession {
    private int processId;

    private FileDescriptor ptyFileDescriptor;

    private UpdateCallback utf8Callback = new UpdateCallback() {
        public void onUpdate() {
            ProcessHelper.setPtyUTF8Mode(ptyFileDescriptor, getUTF8Mode());
        }
    };

    /**
     * new Handler() binds to the Looper of the thread that builds the session, so construction
     * needs a Looper thread; exitNotifier runs on it.
     */
    private Handler handler = new Handler();
    private ExitListener exitListener;

    public interface ExitListener {
        void onExit();
    }


    private Thread watcherThread;

    private Runnable exitNotifier = new Runnable() {
        public void run() {
            // Once the session is no longer running, for example after finish, the process exit
            // does not reach the listener.
            if (isRunning()) {
                exitListener.onExit();
            }
        }
    };

    public ShellTermSession(String[] cmdLine, String[] env, String workDir, ExitListener exitListener) {
        super();

        setDefaultUTF8Mode(true);

        this.exitListener = exitListener;

        startProcess(cmdLine, env, workDir);

        watcherThread = new Thread() {
            @Override
            public void run() {
                Log.i("ShellTermSession", "waiting for: " + processId);
                int result = ProcessHelper.waitFor(processId);
                Log.i("ShellTermSession", "Subprocess exited: " + result);
                handler.post(exitNotifier);
            }
        };
        watcherThread.setName("Process watcher");
    }

    @Override
    public void finish() {
        Log.i("ShellTermSession", "finish()");
        ProcessHelper.hangupProcessGroup(processId);
        ProcessHelper.close(ptyFileDescriptor);
        super.finish();
    }

    /**
     * Unlike finish, this signals the process group but leaves the pty and the session open.
     */
    public void hangup() {
        ProcessHelper.hangupProcessGroup(processId);
    }

    /**
     * Only the process id is saved; the pty descriptor is not, so restoreState gives back the id
     * alone.
     */
    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putInt("PROCESS_ID", processId);
        return state;
    }

    public void restoreState(Bundle state) {
        processId = state.getInt("PROCESS_ID");
    }

    private void startProcess(String[] cmdLine, String[] env, String workDir) {
        // One-element array used as an out-parameter that receives the child's process id.
        int[] processId = new int[1];

        String shell = cmdLine[0];
        // a leading dash is stripped from the executable path; argv[0] keeps the dash with the base name only
        if (shell.startsWith("-")) {
            shell = shell.substring(1);
            int lastSlash = shell.lastIndexOf("/");
            // Example: "-/system/bin/sh" runs /system/bin/sh with argv[0] set to "-sh". "-sh" has
            // no slash, so cmdLine[0] stays as it is while the executable becomes "sh".
            if (lastSlash > 0 && lastSlash < shell.length()-1) {
                cmdLine[0] = "-" + shell.substring(lastSlash+1);
            }
        }

        ptyFileDescriptor =
                ProcessHelper.createSubProcess(shell, workDir, cmdLine, env, processId);
        this.processId = processId[0];
        // Input and output streams are attached only when a positive process id came back;
        // otherwise the session has no terminal I/O.
        if (this.processId > 0) {
            setTermIn(new FileInputStream(ptyFileDescriptor));
            setTermOut(new FileOutputStream(ptyFileDescriptor));
        }
    }

    @Override
    public void initializeEmulator(int columns, int rows) {
        super.initializeEmulator(columns, rows);
        ProcessHelper.setPtyUTF8Mode(ptyFileDescriptor, getUTF8Mode());
        setUTF8ModeUpdateCallback(utf8Callback);

        // Starting the watcher here means an exit cannot be reported before the emulator exists.
        // Thread.start throws IllegalThreadStateException if it is called again, so this method
        // must run only once.
        watcherThread.start();
    }

    @Override
    public void updateSize(int columns, int rows) {
        // ProcessHelper takes rows before columns, and both pixel sizes are passed as 0.
        ProcessHelper.setPtyWindowSize(ptyFileDescriptor, rows, columns, 0 , 0);
        super.updateSize(columns, rows);
    }

}

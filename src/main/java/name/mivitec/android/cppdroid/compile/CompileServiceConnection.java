/*
 * Connects a CompileListener to CompileService. startCompile posts a sticky CompileRequest on the
 * main bus, and after register the connection receives sticky worker-bus events on the main
 * thread. Each event type maps to one listener callback. The error and finish handlers clear all
 * sticky worker events, so registering again later does not replay a build that has already ended.
 * The connected flag only follows bind and unbind callbacks.
 */
package name.mivitec.android.cppdroid.compile;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;

import name.mivitec.android.cppdroid.compile.event.CompileCancelled;
import name.mivitec.android.cppdroid.compile.event.CompileExitCode;
import name.mivitec.android.cppdroid.compile.event.CompileFailure;
import name.mivitec.android.cppdroid.compile.event.CompileLog;
import name.mivitec.android.cppdroid.compile.event.CompileOutput;
import name.mivitec.android.cppdroid.compile.event.CompileRequest;
import name.mivitec.android.cppdroid.compile.event.CompileSuccess;
import name.mivitec.android.cppdroid.compile.event.CompileWarning;
import name.mivitec.fs.AbsolutePathId;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class CompileServiceConnection implements ServiceConnection {
    private boolean connected;

    private CompileListener listener;

    public CompileServiceConnection(CompileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        connected = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        connected = false;
    }

    /**
     * Because the subscriptions are sticky, registering mid-build delivers the latest event of
     * each type at once.
     */
    public void register() {
        CompileService.getWorkerBus().register(this);
    }

    public void unregister() {
        CompileService.getWorkerBus().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCompileStarted(CompileCancelled r) {
        listener.onCompileStarted();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCompileBusy(CompileSuccess r) {
        listener.onCompileBusy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCompileError(CompileFailure r) {
        // Clearing before the callback means the failure is reported once and is not replayed to a
        // later registration.
        CompileService.getWorkerBus().removeAllStickyEvents();
        listener.onCompileError(r.getException());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCompileProgress(CompileExitCode r) {
        listener.onProgress(r.getCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCompileOutMessage(CompileLog r) {
        listener.onOutput(r.getMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCompileErrorMessage(CompileOutput r) {
        listener.onError(r.getText());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCompileFinished(CompileWarning r) {
        //компиляция завершена в CompileService
        CompileService.getWorkerBus().removeAllStickyEvents();
        listener.onCompileFinished(r.getOutput());
    }

    /**
     * Example: file /sdcard/p/main.cpp gives a project path of /sdcard/p and the name main.cpp.
     * The request is sticky, so it waits on the bus until the service registers.
     */
    public void startCompile(File file, String buildDir, String tmpDir) {
        CompileRequest request =  new CompileRequest(
                new AbsolutePathId(file.getParent()),
                file.getName(),
                buildDir, tmpDir);

        CompileService.getMainBus().postSticky(request);
    }

}

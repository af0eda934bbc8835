/*
 * Client side of the analysis: it posts requests and turns worker-bus events into AnalyzeCallbacks
 * on the main thread. register and unregister bracket the subscription. Because the start, error
 * and finish subscriptions are sticky, registering after a run still delivers its latest event.
 * The error and finish handlers clear all sticky worker events, so each result reaches callbacks
 * once.
 */
package name.mivitec.android.cppdroid.analyze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import name.mivitec.android.cppdroid.analyze.result.AnalysisRequest;
import name.mivitec.android.cppdroid.analyze.result.CompletedResult;
import name.mivitec.android.cppdroid.analyze.result.EmptyResult;
import name.mivitec.android.cppdroid.analyze.result.ExceptionResult;
import name.mivitec.android.cppdroid.analyze.result.ProjectResult;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.module.Tool;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AnalyzeServiceConnection implements ServiceConnection {

    private AnalyzeService.AnalyzeCallbacks callbacks;
    /**
     * Set only by the connection callbacks.
     */
    private boolean bound;

    public AnalyzeServiceConnection(AnalyzeService.AnalyzeCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void register() {
        AnalyzeService.getWorkerBus().register(this);
    }

    public void unregister() {
        AnalyzeService.getWorkerBus().unregister(this);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        this.bound = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnalyzeBusy(EmptyResult result) {
        // Busy is reported only to connections registered when the request was rejected, since
        // EmptyResult is not sticky.
        callbacks.onBusy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onAnalyzeStarted(CompletedResult result) {
        callbacks.onStarted();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onAnalyzeError(ExceptionResult result) {
        // Cleared before the callback, so registering again does not replay this error.
        AnalyzeService.getWorkerBus().removeAllStickyEvents();
        callbacks.onError(result.getCause());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onAnalyzeFinished(ProjectResult result) {
        // Cleared before the callback, so registering again does not replay this result.
        AnalyzeService.getWorkerBus().removeAllStickyEvents();
        callbacks.onFinished(result.getAnalysis(), result.getProject());
    }

    public void analyze(IProject project, Tool tool, AnalyzeOptions options) {
        AnalysisRequest request = new AnalysisRequest(project, tool, options);
        // Sticky, so the request waits on the bus until the service registers; this method does
        // not start the service.
        AnalyzeService.getAnalyzeBus().postSticky(request);
    }
}

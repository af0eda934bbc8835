/*
 * Background service that runs one cppcheck analysis at a time and reports over two process-wide
 * event buses. Clients post a sticky AnalysisRequest on the analyze bus. The service, registered
 * while it lives, removes the request and starts an AnalyzeThread, or posts EmptyResult on the
 * worker bus if one is already running. The thread clears stale worker events, posts a sticky
 * CompletedResult and runs CppcheckRunner with CppcheckAnalyzer as its engine. It then posts a
 * sticky ExceptionResult or ProjectResult, clears the thread and stops the service. Sticky posts
 * let a client that registers later still see the latest state.
 */
package name.mivitec.android.cppdroid.analyze;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import name.mivitec.android.cppdroid.analyze.result.AnalysisRequest;
import name.mivitec.android.cppdroid.analyze.result.CompletedResult;
import name.mivitec.android.cppdroid.analyze.result.EmptyResult;
import name.mivitec.android.cppdroid.analyze.result.ExceptionResult;
import name.mivitec.android.cppdroid.analyze.result.ProjectResult;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.RunnerException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyzeService extends Service {

    private Logger logger = LoggerFactory.getLogger(AnalyzeService.class.getSimpleName());

    /**
     * Built lazily as private buses separate from the default EventBus, each guarded by its own
     * lock.
     */
    private static EventBus busAnalyze;
    private static EventBus busWorker;
    private static Object busLock = new Object();
    private static Object workerLock = new Object();

    /**
     * Non-null while an analysis runs; set by onStartAnalyzeEvent and cleared by finishAnalyze on
     * the worker thread.
     */
    private AnalyzeThread thread;

    private CppcheckRunner runner;
    private AnalyzeEngine analyzer;

    /**
     * Written by the worker thread and its uncaught-exception handler; null at finish means
     * success.
     */
    private Throwable lastException;

    public AnalyzeService() {
        // One runner and engine per service instance, reused for each request it handles.
        this.runner = new CppcheckRunner();
        this.analyzer = new CppcheckAnalyzer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void logState(String text) {
    }

    public static EventBus getAnalyzeBus() {
        synchronized (busLock) {
            if (busAnalyze == null) {
                busAnalyze = EventBus.builder().build();
            }
            return busAnalyze;
        }
    }

    public static EventBus getWorkerBus() {
        synchronized (workerLock) {
            if (busWorker == null) {
                busWorker = EventBus.builder().build();
            }
            return busWorker;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A request posted sticky before the service existed is delivered when this registration
        // happens.
        getAnalyzeBus().register(this);
        logState("created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logState("started");
        // START_NOT_STICKY stops the system from recreating the service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        getAnalyzeBus().unregister(this);
        super.onDestroy();
        logState("destroyed");
    }

    @Subscribe(sticky = true)
    public void onStartAnalyzeEvent(AnalysisRequest request) {
        // Removed first so the same request is not delivered again to a later service instance.
        getAnalyzeBus().removeStickyEvent(request);
        if (this.thread != null) {
            // Only one analyze at a time
            getWorkerBus().post(new EmptyResult());
            return;
        }
        this.thread = new AnalyzeThread(request);
        this.thread.start();
    }

    private class AnalyzeThread extends Thread {

        private AnalysisRequest request;
        /**
         * Records any throwable that escapes run and reports it through finishAnalyze as an
         * ExceptionResult.
         */
        private Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                lastException = throwable;
                finishAnalyze();
            }
        };

        public AnalyzeThread(AnalysisRequest request) {
            this.request = request;
            setUncaughtExceptionHandler(exceptionHandler);
        }

        @Override
        public void run() {
            logState("Analyze started");
            // Clears results of a previous run, so a connection registering now cannot receive an
            // old error or finish event.
            getWorkerBus().removeAllStickyEvents();
            // Subscribers treat this sticky event as the start signal and call onStarted.
            getWorkerBus().postSticky(new CompletedResult());
            // Reset so an error from a previous run is not reported for this one.
            lastException = null;
            // The runner streams stderr lines to the engine and reads its diagnostics from it.
            runner.setListener(analyzer);
            try {
                runner.analyze(request.getProject(), request.getTool(), request.getOptions());
            } catch (RunnerException | RuntimeException ex) {
                lastException = ex;
                logger.error("analyze error", lastException);
            } finally {
                // The finally block makes sure a result is posted and the service stops, whether
                // analyze succeeded or threw.
                finishAnalyze();
            }
        }

        private void finishAnalyze() {
            logState("finishing");
            if (lastException != null) {
                getWorkerBus().postSticky(new ExceptionResult(lastException));
            } else {
                // The runner itself is the DiagnosticSource handed to onFinished.
                getWorkerBus().postSticky(new ProjectResult(runner, request.getProject()));
            }
            // Clearing the thread lets the next request run; after stopSelf, a new request needs
            // the service started again.
            thread = null;
            logState("finished");
            stopSelf();
        }
    }

    /**
     * Client-side callbacks that AnalyzeServiceConnection calls on the main thread.
     */
    public interface AnalyzeCallbacks {
        void onBusy();

        void onStarted();

        void onError(Throwable throwable);

        void onFinished(DiagnosticSource analysis, IProject project);
    }
}

/*
 * Android service that runs at most one project build at a time on a background thread and
 * exchanges events through two shared EventBus instances. A CompileRequest arrives as a sticky
 * event on the main bus. If a build is already running, CompileSuccess is posted on the worker
 * bus. Otherwise a BuildThread clears the build folder, opens the project, builds it with itself
 * as the callbacks, and posts start, progress, output and final events as sticky events on the
 * worker bus. When the thread ends it clears currentBuild and stops the service.
 */
package name.mivitec.android.cppdroid.compile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.compile.event.CompileCancelled;
import name.mivitec.android.cppdroid.compile.event.CompileExitCode;
import name.mivitec.android.cppdroid.compile.event.CompileFailure;
import name.mivitec.android.cppdroid.compile.event.CompileLog;
import name.mivitec.android.cppdroid.compile.event.CompileOutput;
import name.mivitec.android.cppdroid.compile.event.CompileRequest;
import name.mivitec.android.cppdroid.compile.event.CompileSuccess;
import name.mivitec.android.cppdroid.compile.event.CompileWarning;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.ProjectOpener;
import name.mivitec.android.cppdroid.core.build.BuildOptions;
import name.mivitec.android.cppdroid.core.build.ProjectBuilder;
import name.mivitec.android.helper.FileHelper;
import name.mivitec.fs.JavaFileSystemFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CompileService extends Service {
    // carries compile requests to the service
    private static EventBus mainBus;
    // carries compile events from the service to the connection
    private static EventBus workerBus;

    private static Object mainBusLock = new Object();
    /**
     * Lazy creation under a lock gives the service and the connection the same bus, whichever of
     * them asks first.
     */
    public static EventBus getMainBus() {
        synchronized (mainBusLock) {
            if (mainBus == null) mainBus = EventBus.builder().build();
            return mainBus;
        }
    }

    private static Object workerBusLock = new Object();
    public static EventBus getWorkerBus() {
        synchronized (workerBusLock) {
            if (workerBus == null) workerBus = EventBus.builder().build();
            return workerBus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    /**
     * Being sticky, a request posted before the service exists is delivered when onCreate
     * registers. Being synchronized, it shares the monitor that finishCompile uses, so checking
     * and setting currentBuild cannot interleave with the clear.
     */
    @Subscribe(sticky = true)
    public synchronized void onStartCompileEvent(CompileRequest request) {
        // Removing the sticky request stops it from being delivered again to a later registration,
        // which would start the same build a second time.
        getMainBus().removeStickyEvent(request);
        if (currentBuild != null) {
            getWorkerBus().postSticky(new CompileSuccess());
            //уже выполняется компиляция - ничего нового не запускается
        } else {
            currentBuild = new BuildThread(request);
            currentBuild.start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        getMainBus().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //не перезапускать
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        getMainBus().unregister(this);
        super.onDestroy();
    }

    private BuildThread currentBuild;

    public static final JavaFileSystemFactory fileSystemFactory = new JavaFileSystemFactory();

    private FileHelper fileHelper = new FileHelper();
    private IProject project;

    private BuildOptionsBuilder optionsBuilder = new BuildOptionsBuilder();

    /**
     * Thread that runs one build, receives the builder's callbacks and turns each one into a
     * sticky worker-bus event.
     */
    private class BuildThread extends Thread implements Thread.UncaughtExceptionHandler, ProjectBuilder.BuildCallbacks {
        private CompileRequest request;

        public BuildThread(CompileRequest request) {
            this.request = request;
            setUncaughtExceptionHandler(this);
        }

        private void postError(Throwable ex) {
            getWorkerBus().postSticky(new CompileFailure(new CompileException(ex)));
        }

        /**
         * Also clears currentBuild and stops the service when a Throwable escapes run, so the
         * service is not left marked as busy.
         */
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            //сообщаем об ошибке
            postError(ex);
            finishCompile();
        }

        private void compile() {

            //уведомление, что компиляция началась
            getWorkerBus().removeAllStickyEvents();
            // Sticky events from the previous build were just cleared, so a connection that
            // registers late replays only this build. CompileCancelled is the event the connection
            // turns into onCompileStarted.
            getWorkerBus().postSticky(new CompileCancelled());

            try {
                // Resets the sticky progress value to 0 at the start of each build.
                getWorkerBus().postSticky(new CompileExitCode(0));

                //очищаем папку сборки
                fileHelper.deleteDirectory(new File(request.getBuildDir()), false);

                project = ProjectOpener.getInstance()
                        .openProject(fileSystemFactory, request.getProjectPath(), request.getFileName());

                BuildOptions options = optionsBuilder.createBuildOptions(project);
                // Only these four variables are built here; PWD points to the app's SDK temp dir,
                // not to the build dir.
                String[] env = {
                        "PATH=" + options.getPath(),
                        "PWD=" + App.getInstance().getSdkTempDir(),
                        "TMP=" + request.getTmpDir(),
                        "LD_LIBRARY_PATH=" + options.getLd_library_path()
                };

                // выполняется компиляция
                String compilerMessage = project.build(env, options, true, this);

                // The builder's returned message is sent as CompileWarning, which the connection
                // treats as the end of the build.
                getWorkerBus().postSticky(new CompileWarning(compilerMessage));
            } catch (Throwable ex) {
                //сообщаем об ошибке через workerBus
                postError(ex);
            }
        }

        @Override
        public void run() {
            // compile catches every Throwable, so finishCompile also runs after a failed build.
            compile();

            //закончена компиляция
            finishCompile();
        }

        /**
         * Runs after every build, successful or not, so currentBuild is cleared and the service
         * stops itself each time.
         */
        private void finishCompile() {
            synchronized (CompileService.this) {
                currentBuild = null;
            }
            stopSelf();
        }

        @Override
        public void onProgress(int progress) {
            // EventBus keeps only the newest sticky event of each type, so a subscriber that
            // registers late sees just the latest progress value and the latest line.
            getWorkerBus().postSticky(new CompileExitCode(progress));
        }

        @Override
        public void onOutput(String line) {
            getWorkerBus().postSticky(new CompileLog(line));
        }

        @Override
        public void onError(String line) {
            // Drops lines containing either of these two phrases, so they never reach the listener
            // as error output.
            if (!line.contains("Warning: unable to normalize") && !line.contains("unused DT entry:")) getWorkerBus().postSticky(new CompileOutput(line));
        }
    }
}

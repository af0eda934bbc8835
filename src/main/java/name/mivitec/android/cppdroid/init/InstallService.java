/*
 * Android service that runs module install jobs on one background thread. A job arrives as a
 * sticky InstallJobEvent on a shared EventBus. The service then starts an InstallThread, which
 * gets a repository, builds the task list and runs the tasks one after another. Progress, status,
 * errors and completion go out as sticky events on a second bus, so a screen that subscribes later
 * still sees the latest state. The thread stops the service when it ends, after success, a handled
 * error or an uncaught exception.
 */
package name.mivitec.android.cppdroid.init;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.StatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.SdkDownloadUrls;
import name.mivitec.android.cppdroid.init.event.InstallErrorEvent;
import name.mivitec.android.cppdroid.init.event.InstallFinishedEvent;
import name.mivitec.android.cppdroid.init.event.InstallFinishedModuleTaskEvent;
import name.mivitec.android.cppdroid.init.event.InstallJobEvent;
import name.mivitec.android.cppdroid.init.event.InstallMessageEvent;
import name.mivitec.android.cppdroid.init.event.InstallProgressEvent;
import name.mivitec.android.cppdroid.init.event.InstallStartedDownloadEvent;
import name.mivitec.android.cppdroid.init.event.InstallStartedEvent;
import name.mivitec.android.cppdroid.init.event.InstallStartedExtractEvent;
import name.mivitec.android.cppdroid.init.event.InstallStartedModuleTaskEvent;
import name.mivitec.android.cppdroid.module.InstallFromResourcePayload;
import name.mivitec.android.cppdroid.module.Module;
import name.mivitec.android.cppdroid.module.ModuleAction;
import name.mivitec.android.cppdroid.module.ModuleCatalog;
import name.mivitec.android.cppdroid.module.ModuleDependencyResolver;
import name.mivitec.android.cppdroid.module.ModuleId;
import name.mivitec.android.cppdroid.module.ModuleTask;
import name.mivitec.android.cppdroid.module.Repository;
import name.mivitec.android.cppdroid.module.Tutorial;
import name.mivitec.android.helper.ZipHelper;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.LocalFileSystem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallService extends Service {
    /**
     * Set while a job runs and reset by finishInstall; it keeps a second job from starting in
     * parallel.
     */
    private InstallThread installThread;
    private Logger logger = LoggerFactory.getLogger("InstallService");
    private RepositoryLoader repositoryLoader = new RepositoryLoader();
    private FileDownloader fileDownloader = new FileDownloader();
    private ZipHelper archiveExtractor = new ZipHelper();
    /**
     * Kept for the life of the service instance: once set, later jobs reuse it instead of the
     * repository their job carries.
     */
    private Repository repository;
    private ModuleDependencyResolver dependencyResolver = new ModuleDependencyResolver();

    /**
     * Lazily created and guarded by a lock; the buses are static because clients reach the service
     * through them, not by binding, which onBind declines.
     */
    private static Object eventBusLock = new Object();
    private static EventBus eventBus;

    /**
     * Separate bus for everything the install reports back: status, progress, errors and
     * completion.
     */
    private static Object downloadBusLock = new Object();
    private static EventBus downloadEventBus;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static EventBus getEventBus() {
        synchronized (eventBusLock) {
            if (eventBus == null)
                eventBus = EventBus.builder().build();
            return eventBus;
        }
    }

    public static EventBus getDownloadEventBus() {
        synchronized (downloadBusLock) {
            if (downloadEventBus == null)
                downloadEventBus = EventBus.builder().build();
            return downloadEventBus;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering delivers an InstallJobEvent that was posted sticky before the service was
        // created; onDestroy undoes this registration.
        getEventBus().register(this);
    }

    @Subscribe(sticky = true)
    public void onStartInstallEvent(InstallJobEvent installRequest) {
        // Removing the sticky event stops it from starting a job again on a later registration. A
        // request that arrives while a thread is running is dropped.
        getEventBus().removeStickyEvent(installRequest);

        // start install thread unless one is running
        if (installThread == null) {
            installThread = new InstallThread(installRequest);
            installThread.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The work is driven by the bus event rather than the start intent, so the system is not
        // asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        getEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Returns the first entry that is a prefix of the device ABI, so the order of entries decides
     * ties; -1 means no entry matched.
     */
    private int findCpuArchIndex() {
        for (int i = 0; i < SdkDownloadUrls.abis.length; i++) {
            if (Build.CPU_ABI.startsWith(SdkDownloadUrls.abis[i]))
                return i;
        }
        return -1;
    }

    /**
     * The marker is sdkTempDir/<module path>/init.done and is created only after a resource
     * extraction succeeds.
     */
    private static File getInitDoneFile(ModuleId id) {
        return new File(new File(App.getInstance().getSdkTempDir(), id.getPath()), "init.done");
    }

    /**
     * True only when every catalog install task has its marker; an empty task list also gives
     * true.
     */
    public static boolean isAllInstalled() {
        // some of modules failed?
        List<ModuleTask> tasks = ModuleCatalog.createInstallTasks();
        for (ModuleTask task : tasks) {
            File initDoneFile = getInitDoneFile(task.getId());
            if (!initDoneFile.exists()) return false;
        }
        return true;
    }

    private class InstallThread extends Thread implements Thread.UncaughtExceptionHandler {

        private LocalFileSystem fileSystem = new LocalFileSystem();

        public InstallThread(InstallJobEvent request) {
            // Exceptions that escape run, such as the unsupported-architecture error thrown
            // outside its try block, are reported here before the service stops.
            setUncaughtExceptionHandler(this);
            this.installRequest = request;
        }

        private ZipHelper.ProgressListener unzipProgressListener = new ZipHelper.ProgressListener() {
            private int lastPercent = 0;
            @Override
            public void onProgress(int currentByteIndex, int totalBytes) {
                // Rounds to a whole percent, e.g. 512 of 2048 bytes gives 25, and posts only when
                // the value changes, to limit how many events are sent.
                int percentInt = (int) Math.round(currentByteIndex * 100.0 / totalBytes);

                if (percentInt != lastPercent)
                    postInstallProgress(percentInt);
                lastPercent = percentInt;
            }
        };

        private FileDownloader.ProgressListener downloadProgressListener = new FileDownloader.ProgressListener() {
            private int lastProgress = 0;
            @Override
            public void onProgress(long downloadedBytes, long totalBytes, int percent) {
                if (percent != lastProgress)
                    postInstallProgress(percent);
                lastProgress = percent;
            }
        };

        private InstallJobEvent installRequest;
        /**
         * Mirrors are pinged once, on the first server install, and the list is reused for every
         * later task in this thread.
         */
        private List<String> mirrorUrls;

        private void reportError(Throwable e) {
            postError(e);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            reportError(throwable);
            finishInstall();
        }

        @Override
        public void run() {
            super.run();

            // Clears the previous run's sticky events first, so an old error or finish event is
            // not shown for this run.
            postInitStarted();

            postStatus(getString(R.string.Init_started));

            // find the supported cpu arch
            installArch = findCpuArchIndex();
            if (installArch < 0) {
                throw new RuntimeException(getString(R.string.unsupported_arch) + " " + android.os.Build.CPU_ABI.toUpperCase());
            }
            // Repository order of preference: the one this service already holds, then the one
            // carried by the job, then a fresh download.
            if (repository == null) {
                if (installRequest.getJob().getRepository() != null)
                    repository = installRequest.getJob().getRepository();
                else {
                    boolean success = fetchRepository();
                    if (!success) {
                        finishInstall();
                        return;
                    }
                }
            }

            // Writes the chosen repository back into the job.
            installRequest.getJob().setRepository(repository);

            List<ModuleId> rootModuleIds = new ArrayList<ModuleId>();
            List<ModuleTask> tasksToRun = new ArrayList<ModuleTask>();

            // INSTALL tasks are not run as given: their ids seed dependency resolution, and only
            // the resolved ids are appended later as new INSTALL tasks.
            List<ModuleTask> tasks = installRequest.getJob().getTasks();
            for (ModuleTask task : tasks) {
                if (task.getAction() == ModuleAction.INSTALL_FROM_RESOURCES)
                    tasksToRun.add(task);

                if (task.getAction() == ModuleAction.INSTALL)
                    rootModuleIds.add(task.getId());
            }

            List<ModuleId> depModuleIds = new ArrayList<ModuleId>();
            dependencyResolver.collectRequiredModules(rootModuleIds, App.getInstance().getRepository(), repository, depModuleIds);

            // Iterates backwards so removing by index does not skip the next element. Ids already
            // present in the app's own repository are dropped.
            for (int i = depModuleIds.size() - 1; i >= 0; i--) {
                if (App.getInstance().getRepository() != null && App.getInstance().getRepository().containsModule(depModuleIds.get(i)))
                    depModuleIds.remove(i);
            }

            // removals run first
            for (ModuleTask task : installRequest.getJob().getTasks()) {
                if (task.getAction() == ModuleAction.REMOVE)
                    tasksToRun.add(0, task);
            }

            for (ModuleId depModuleId : depModuleIds) {
                tasksToRun.add(new ModuleTask(depModuleId, ModuleAction.INSTALL));
            }

            // The first failing task stops the rest, and the finished event is posted only when
            // every task succeeds.
            try {
                for (ModuleTask task : tasksToRun) {
                    installTask(task);
                }

                postInstallFinished(repository.getVersion());

            } catch (SpaceException ex) {
                reportError(ex);
            } catch (RuntimeException e) {
                reportError(e);
            } catch (Throwable e) {
                // Checked exceptions are wrapped so the error event always carries a
                // RuntimeException.
                reportError(new RuntimeException(e));
            }


            // Reached after success and after every caught error, so the guard is cleared and the
            // service stops in each of these cases.
            finishInstall();
        }

        /**
         * On failure the error is already posted and false is returned; run then stops the service
         * without running any task.
         */
        private boolean fetchRepository() {
            postInstallProgress(0);
            postStatus(getString(R.string.Init_download_repository_info));

            try {
                repository = repositoryLoader.downloadRepository(downloadProgressListener, unzipProgressListener);
                return true;
            } catch (Throwable e) {
                reportError(e);
                return false;
            }
        }

        private void installTask(ModuleTask task) throws Exception {
            if (task.getAction() == ModuleAction.INSTALL) {
                installFromServer(task);
            } else if (task.getAction() == ModuleAction.INSTALL_FROM_RESOURCES) {
                installFromResource(task);
            } else if (task.getAction() == ModuleAction.REMOVE) {
                removeModule(task);
            }
        }

        private void installFromServer(ModuleTask task) {
            Module module = repository.getBestAccording(task.getId());
            if (module == null) {
                throw new RuntimeException("No suitable module found on the server for: " + task.getId());
            }
            task.setModule(module);

            postTaskInstall(task);

            if (mirrorUrls == null) {
                postStatus(getString(R.string.Init_searching_mirror));
                mirrorUrls = repositoryLoader.pingMirrors();
                if (mirrorUrls.size() == 0) throw new RuntimeException(getString(R.string.download_failed_no_server));
            }

            // Mirrors are tried in order and the first full download and extraction breaks the
            // loop. A failure on any mirror but the last moves quietly on to the next one.
            for (int i = 0; i < mirrorUrls.size(); i++) {
                try {
                    // The module path is URL-encoded, so a path like "a/b" becomes "a%2Fb.zip"
                    // after the mirror prefix, while the local zip keeps the raw path.
                    String downloadUrl = mirrorUrls.get(i) + URLEncoder.encode(module.getId().getPath(), "UTF-8") + ".zip";
                    File zipFile = new File(App.getInstance().getDownloadsDir(), module.getId().getPath() + ".zip");

                    postInstallProgress(0);
                    postTaskDownload(task);
                    logger.debug("downloading {}", downloadUrl);

                    fileDownloader.download(downloadUrl, zipFile, downloadProgressListener);

                    logger.debug("downloaded");

                    postInstallProgress(0);
                    postTaskUnzip(task);
                    logger.debug("unzipping {} to {}", zipFile.getAbsolutePath(), module.getInstallPath());

                    // Tutorial modules get a .nomedia file, which tells Android's media scanner to
                    // skip that folder.
                    boolean createNoMediaFlag = module instanceof Tutorial;
                    installFromArchive(zipFile, module.getInstallPath(), true, true, createNoMediaFlag, unzipProgressListener);

                    logger.debug("unzipped");
                    zipFile.delete();
                    break;
                } catch (Throwable e) {
                    // last server and error?
                    if (i == mirrorUrls.size() - 1) {
                        if (e instanceof ServerFileUnavailableException)
                            throw new RuntimeException(getString(R.string.download_failed));
                        if (e instanceof SpaceException)
                            throw (SpaceException) e;
                        throw new RuntimeException(e);
                    }
                }
            }

            // Reached only after one mirror succeeded, since a failure on the last mirror throws.
            postTaskDone(task);
        }

        private void installFromResource(ModuleTask task) throws Exception {
            File initDoneFile = getInitDoneFile(task.getId());
            // The marker makes this step run once: a finished resource install is skipped, while a
            // failed one leaves no marker and is retried on the next job.
            if (!initDoneFile.exists()) {
                postTaskInstall(task);

                postInstallProgress(0);

                postTaskUnzip(task);

                // The payload of an INSTALL_FROM_RESOURCES task must be an
                // InstallFromResourcePayload.
                InstallFromResourcePayload payload = (InstallFromResourcePayload) task.getPayload();
                File targetDir = new File(App.getInstance().getSdkTempDir(), task.getId().getPath());
                if (!targetDir.exists()) targetDir.mkdir();
                logger.debug("extracting from resource {}", task.getId().getPath());

                installFromRawResource(payload.getResourceId(),
                        targetDir, true, true, unzipProgressListener);

                logger.debug("unzipped");

                initDoneFile.createNewFile();
                postTaskDone(task);
            }
        }

        private void removeModule(ModuleTask task) {
            // A removal task may arrive without its module; it is then looked up in the app's
            // installed repository.
            if (task.getModule() == null) {
                task.setModule(App.getInstance().getRepository().getBestAccording(task.getId()));
                if (task.getModule() == null) {
                    throw new RuntimeException("No suitable module found for: " + task.getId());
                }
            }

            postTaskInstall(task);

            // delete module files
            try {
                // A failed deletion is ignored and the task is still reported as done.
                fileSystem.delete(new AbsolutePathId(task.getModule().getInstallPath().getAbsolutePath()));
            } catch (FileSystemException ex) {
                // deletion failure is ignored
            }

            postTaskDone(task);
        }

        private void finishInstall() {
            // Clearing the guard lets a later InstallJobEvent start a new thread; stopSelf then
            // leads to onDestroy, which unregisters from the bus.
            installThread = null;
            InstallService.this.stopSelf();
        }
    }

    private void installFromArchive(File file, File dest, boolean clear, boolean chmod, boolean noMediaFlag, ZipHelper.ProgressListener progressListener)
            throws Exception {
        // The uncompressed size is measured before extracting so the space check runs first; the
        // destination is created so it can be checked.
        int size = archiveExtractor.getUncompressedSize(file);
        if (!dest.exists()) dest.mkdirs();

        fileDownloader.checkSpace(dest, size);

        archiveExtractor.extract(file, dest, clear, chmod, progressListener, size);

        // create .nomedia file
        if (noMediaFlag) {
            File noMediaFile = new File(dest, ".nomedia");
            noMediaFile.createNewFile();
        }
    }

    /**
     * blockSize is held as a long, so the product is computed in long arithmetic; for example
     * 1,000,000 blocks of 4096 bytes is 4,096,000,000, beyond the int range.
     */
    private long getAvailableSpace(File folder) {
        StatFs statFs = new StatFs(folder.getPath());
        long blockSize = statFs.getBlockSize();
        return statFs.getAvailableBlocks() * blockSize;
    }

    private void checkFreeSpace(File folder, long requiredSpace) {
        long available = getAvailableSpace(folder);
        if (available < requiredSpace) {
            throw new SpaceException(folder, requiredSpace, available);
        }
    }

    private void installFromRawResource(int resourceId, File targetDir,
                                        boolean clear, boolean chmod, ZipHelper.ProgressListener progressListener)
            throws Exception {
        // measure compressed resource size
        InputStream searchIS = getResources().openRawResourceFd(resourceId).createInputStream();
        int size = searchIS.available();

        try {
            searchIS.close();
        } catch (Throwable e) { }

        // Required space is estimated as four times the compressed size, e.g. a 10 MB resource
        // needs 40 MB free.
        long requiredSpace = (long)((float)(size)*4);
        checkFreeSpace(targetDir, requiredSpace);

        InputStream is = getResources().openRawResource(resourceId);
        // The estimate is passed where installFromArchive passes the measured uncompressed size.
        archiveExtractor.extract(is, targetDir, clear, chmod, progressListener, new Integer((int)requiredSpace));

        try {
            is.close();
        } catch (Throwable e) { }
    }

    private static int installArch;

    private void postStatus(String message) {
        // Every event below is posted sticky, so a late subscriber receives the most recent event
        // of each type.
        getDownloadEventBus().postSticky(new InstallMessageEvent(message));
    }

    private void postError(Throwable error) {
        getDownloadEventBus().postSticky(new InstallErrorEvent(error));
    }

    private void postInitStarted() {
        getDownloadEventBus().removeAllStickyEvents();
        getDownloadEventBus().postSticky(new InstallStartedEvent());
    }

    private void postTaskInstall(ModuleTask task) {
        getDownloadEventBus().postSticky(new InstallStartedModuleTaskEvent(task));
    }

    private void postTaskDownload(ModuleTask task) {
        getDownloadEventBus().postSticky(new InstallStartedDownloadEvent(task));
    }

    private void postTaskUnzip(ModuleTask task) {
        getDownloadEventBus().postSticky(new InstallStartedExtractEvent(task));
    }

    private void postInstallFinished(int repositoryVersion) {
        getDownloadEventBus().postSticky(new InstallFinishedEvent(repositoryVersion));
    }

    private void postTaskDone(ModuleTask task) {
        getDownloadEventBus().postSticky(new InstallFinishedModuleTaskEvent(task));
    }

    private void postInstallProgress(int percent) {
        getDownloadEventBus().postSticky(new InstallProgressEvent(percent));
    }
}

/*
 * Callbacks for one install run: its start and finish, each module task with its download and
 * extract steps, percent progress, messages and errors.
 */
package name.mivitec.android.cppdroid.init;

import name.mivitec.android.cppdroid.module.ModuleTask;

/**
 * Install progress listener
 */
public interface InstallListener {

  void onStarted();
  void onFinished(int repositoryVersion);
  void onProgress(int percent);
  void onMessage(String message);
  void onError(Throwable error);
  void onTaskStarted(ModuleTask task);
  // download
  void onTaskDownloading(ModuleTask task);
  // extract
  void onTaskExtracting(ModuleTask task);
  void onTaskFinished(ModuleTask task);

}

package name.mivitec.android.cppdroid.init;

import name.mivitec.android.cppdroid.module.ModuleTask;

/**
 * Install progress listener
 */
public interface InstallListener {

  void onStarted();
  void onFinished(int repositoryVersion);
  void onProgress2(int percent);
  void onMessage2(String message);
  void onError2(Throwable error);
  void onTaskStarted(ModuleTask task);
  // download
  void onTaskDownloading(ModuleTask task);
  // extract
  void onTaskExtracting(ModuleTask task);
  void onTaskFinished(ModuleTask task);

}

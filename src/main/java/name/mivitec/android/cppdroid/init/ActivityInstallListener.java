/*
 * Shows the progress of an install run in a horizontal progress dialog on the given activity, then
 * reports success with a toast or failure with an alert. onStarted sets the running flag and
 * onFinished clears it. While the flag is clear, showMessage and onProgress do nothing; while it
 * is set, they recreate the dialog if it was dismissed. Task callbacks show a bold status line
 * over the module name and version, and onTaskFinished keeps the module list of the application
 * repository in step with installs and removals. Debug mode of the application is switched on at
 * start and off on finish or error.
 */
package name.mivitec.android.cppdroid.init;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.WindowManager;
import android.widget.Toast;

import java.net.UnknownHostException;
import java.text.MessageFormat;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.helper.StringUtils;
import name.mivitec.android.cppdroid.module.ModuleAction;
import name.mivitec.android.cppdroid.module.ModuleId;
import name.mivitec.android.cppdroid.module.ModuleTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Install activity notificator (used to show install progress)
 */
public class ActivityInstallListener implements InstallListener {
  protected Logger logger = LoggerFactory.getLogger("ActivityInstallListener");

  private Activity activity;
  private boolean finishOnClose;
  private int unknownHostMessageId;

  private ProgressDialog progressDialog;

  // flag: set when onStarted occurred, messages and progress are skipped while not set
  private boolean running;

  private StringUtils sizeFormatter = new StringUtils();

  /**
   * finishOnClose decides whether the OK button of the error alert finishes the activity;
   * unknownHostMessageId is the string resource shown when the error is an UnknownHostException.
   */
  public ActivityInstallListener(Activity activity, boolean finishOnClose, int unknownHostMessageId) {
    this.activity = activity;
    this.finishOnClose = finishOnClose;
    this.unknownHostMessageId = unknownHostMessageId;
  }

  public void showProgressDialog() {
    // Only one dialog is held at a time; a call while one exists does nothing.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this.activity, R.style.AppThemeDialog);
      progressDialog.setMax(100);
      progressDialog.setCancelable(false);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setProgress(0);
      progressDialog.setMessage("");

      // show throws BadTokenException when the window token is no longer valid; it is logged
      // rather than rethrown, and the dialog reference is kept.
      try {
        progressDialog.show();
      } catch (WindowManager.BadTokenException e) {
        logger.error("Failed to show dialog", e);
      }
    }
  }

  private String getString(int id) {
    return activity.getString(id);
  }

  /**
   * Hook to translate module names, returns the name unchanged
   */
  protected String localize(String name) {
    return name;
  }

  protected void showTaskMessage(String status, String action, ModuleTask task) {
    // Uses the id of the attached module when the task has one, otherwise the task's own id; the
    // name passes through localize before formatting.
    ModuleId id = task.getModule() != null ? task.getModule().getId() : task.getId();
    showMessage(MessageFormat.format(getString(R.string.Init_action_title), status, action),
        MessageFormat.format(getString(R.string.Init_action_message), localize(id.getName()), id.getVersion()));
  }

  /**
   * Both install actions map to the install label; every other action, including REMOVE, gets the
   * remove label.
   */
  protected String actionLabel(ModuleAction action) {
    if(action == ModuleAction.INSTALL || action == ModuleAction.INSTALL_FROM_RESOURCES) {
      return getString(R.string.Init_action_install);
    } else {
      return getString(R.string.Init_action_remove);
    }
  }

  @Override
  public void onStarted() {
    // Set first so that the dialog and the messages that follow are not skipped by
    // skipIfNotRunning.
    running = true;
    showProgressDialog();
    // The repository may be null on a first install; creating it here gives onTaskFinished a
    // module list to change.
    if(App.getInstance().getRepository() == null) {
      App.getInstance().createRepository();
    }
    App.getInstance().setDebugMode(true);
  }

  @Override
  public void onTaskStarted(ModuleTask task) {
    logger.debug("on started " + task);
    showTaskMessage(getString(R.string.Init_action_started), actionLabel(task.getAction()), task);
  }

  @Override
  public void onTaskDownloading(ModuleTask task) {
    showTaskMessage(getString(R.string.Init_action_download), "", task);
  }

  @Override
  public void onTaskExtracting(ModuleTask task) {
    showTaskMessage(getString(R.string.Init_action_extract), "", task);
  }

  @Override
  public void onTaskFinished(ModuleTask task) {
    showTaskMessage(getString(R.string.Init_action_finished), actionLabel(task.getAction()), task);

    // Ensures a repository exists before its module list is changed below.
    if(App.getInstance().getRepository() == null) {
      App.getInstance().createRepository();
      App.getInstance().setDebugMode(true);
    }
    if(task.getAction() == ModuleAction.INSTALL) {
      // A module is added only when getBestAccording finds nothing for the task id, so installing
      // something already listed leaves the list unchanged; INSTALL_FROM_RESOURCES does not touch
      // the list.
      if(App.getInstance().getRepository().getBestAccording(task.getId()) == null) {
        App.getInstance().getRepository().getModules().add(task.getModule());
      }
    } else if(task.getAction() == ModuleAction.REMOVE) {
      App.getInstance().getRepository().getModules().remove(task.getModule());
    } else if(task.getAction() == ModuleAction.INSTALL_FROM_RESOURCES) {
    }
  }

  public void showMessage(String header, String message) {
    try {
      if(skipIfNotRunning()) return;

      // Example: header "Started install" and message "gcc 4.9" give "<b>Started
      // install</b><br>gcc 4.9", which Html.fromHtml renders with a bold first line; a null or
      // empty header leaves only the message.
      StringBuilder sb = new StringBuilder();
      if(header != null && header.length() > 0) {
        sb.append("<b>");
        sb.append(header);
        sb.append("</b><br>");
      }
      sb.append(message);
      progressDialog.setMessage(Html.fromHtml(sb.toString()));
    } catch(Throwable e) {
      // Errors are logged instead of propagating to the caller that delivered the callback.
      logger.error("onMessage() error", e);
    }
  }

  @Override
  public void onMessage(String message) {
    showMessage("", message);
  }

  /**
   * Returns true, meaning skip, before onStarted or after onFinished; while running it recreates
   * the dialog if dismissDialog cleared it, so callers can use progressDialog afterwards.
   */
  private boolean skipIfNotRunning() {
    if(!running) {
      return true;
    } else {
      if(progressDialog == null) {
        showProgressDialog();
      }
      return false;
    }
  }

  @Override
  public void onProgress(int progress) {
    try {
      if(skipIfNotRunning()) return;

      // Progress is on the 0 to 100 scale set by setMax.
      progressDialog.setProgress(progress);
    } catch(Throwable e) {
      logger.error("onProgress() error", e);
    }
  }

  private void dismissDialog() {
    if(progressDialog != null) {
      try {
        progressDialog.dismiss();
      } catch (WindowManager.BadTokenException e) {
        logger.error("Failed to dismiss dialog", e);
      }
      // Cleared even when dismiss failed, so the next showProgressDialog builds a fresh dialog.
      progressDialog = null;
    }
  }

  @Override
  public void onError(Throwable error) {
    logger.error("install error", error);

    try {
      dismissDialog();
      App.getInstance().setDebugMode(false);

      // The default text is the error's own message; the two cases below replace it with a
      // readable one.
      String errorDesc = error.getMessage();

      if(error instanceof SpaceException) {
        SpaceException e = (SpaceException) error;
        String[] titles = activity.getResources().getStringArray(R.array.filesize_titles);
        String sizeRequired = sizeFormatter.formatSize(e.getRequiredBytes(), titles);
        String sizeAvailable = sizeFormatter.formatSize(e.getAvailableBytes(), titles);
        // Paths under the application data directory are shown as the internal storage label
        // instead of the raw path; sizes use the unit names from filesize_titles.
        boolean internal = e.getPath().getAbsolutePath().startsWith(App.getInstance().getDataDir().getAbsolutePath());
        String humanPath = internal ? getString(R.string.Init_internal_storage) : e.getPath().getAbsolutePath();
        errorDesc = MessageFormat.format(getString(R.string.Init_space), humanPath, sizeRequired, sizeAvailable);
      } else if(error instanceof UnknownHostException) {
        errorDesc = getString(unknownHostMessageId);
      }

    // The alert cannot be cancelled, so only the OK button closes it.
    new AlertDialog.Builder(activity, R.style.AppThemeDialog)
        .setTitle(R.string.Init_error)
        .setMessage(errorDesc)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // close activity if required
            if(finishOnClose) {
              ActivityInstallListener.this.activity.finish();
            }
          }
        })
        .setCancelable(false)
        .create()
        .show();
    } catch(Throwable e) {
      logger.error("onError() error", e);
    }
  }

  @Override
  public void onFinished(int repositoryVersion) {
    // Cleared first so that messages or progress arriving after the finish are dropped.
    running = false;
    // update version
    App.getInstance().getRepository().setVersion(repositoryVersion);
    try {
      // A failed save is only logged; the toast, dismissal and debug reset still happen.
      App.getInstance().saveRepository();
    } catch (Exception e) {
      logger.error("Failed to save the latest repository version", e);
    }
    Toast.makeText(activity, R.string.Init_finished, Toast.LENGTH_LONG).show();
    dismissDialog();
    App.getInstance().setDebugMode(false);
  }

}

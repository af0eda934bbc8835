/*
 * Relays install events from the download event bus of InstallService to an InstallListener on the
 * main thread, and posts install jobs to the other bus of the service. Events are posted sticky,
 * so a listener that subscribes after an install began still gets the latest event of each type,
 * and subscribe replays these in timestamp order. The error and finished handlers clear every
 * sticky event, so a later subscription does not replay a run that is over. The service connection
 * callbacks only track the connected flag.
 */
package name.mivitec.android.cppdroid.init;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import name.mivitec.android.cppdroid.init.event.InstallErrorEvent;
import name.mivitec.android.cppdroid.init.event.InstallEvent;
import name.mivitec.android.cppdroid.init.event.InstallFinishedEvent;
import name.mivitec.android.cppdroid.init.event.InstallFinishedModuleTaskEvent;
import name.mivitec.android.cppdroid.init.event.InstallJobEvent;
import name.mivitec.android.cppdroid.init.event.InstallMessageEvent;
import name.mivitec.android.cppdroid.init.event.InstallProgressEvent;
import name.mivitec.android.cppdroid.init.event.InstallStartedDownloadEvent;
import name.mivitec.android.cppdroid.init.event.InstallStartedEvent;
import name.mivitec.android.cppdroid.init.event.InstallStartedExtractEvent;
import name.mivitec.android.cppdroid.init.event.InstallStartedModuleTaskEvent;
import name.mivitec.android.cppdroid.module.IModuleJob;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service connection that subscribes for install events and passes them to listener.
 */
public class InstallServiceConnection implements ServiceConnection {
  /**
   * Orders events by timestamp, oldest first.
   */
  private static Comparator<InstallEvent> eventComparator = new Comparator<InstallEvent>() {
    @Override
    public int compare(InstallEvent eventLHS, InstallEvent eventRHS) {
      return compareEvents(eventLHS, eventRHS);
    }

    public int compareEvents(InstallEvent eventLHS, InstallEvent eventRHS) {
      // Returns the sign of the difference rather than casting the long difference to int, which
      // could turn a large gap into the wrong sign or zero.
      long diff = eventLHS.getTimestamp() - eventRHS.getTimestamp();
      return diff > 0 ? 1 : diff < 0 ? -1 : 0;
    }
  };

  /**
   * Every event type a listener handles; subscribe looks up the current sticky event of each.
   */
  private static final Class[] stickyEventClasses = new Class[] { InstallStartedModuleTaskEvent.class, InstallStartedEvent.class,
      InstallFinishedEvent.class, InstallProgressEvent.class, InstallFinishedModuleTaskEvent.class, InstallErrorEvent.class,
      InstallStartedExtractEvent.class, InstallMessageEvent.class, InstallStartedDownloadEvent.class };

  private Logger logger = LoggerFactory.getLogger("InstallServiceConnection");

  private boolean connected;
  private InstallListener listener;

  public InstallServiceConnection(InstallListener listener) {
    this.listener = listener;
  }

  private void log(String message) {
  }

  /**
   * EventBus keeps one sticky event per class, so at most nine events are replayed. They are
   * removed before register, because registering sticky subscribers would deliver them at once in
   * an order unrelated to when they occurred; after registering, they are posted again sorted by
   * timestamp.
   */
  public void subscribe() {
    List<InstallEvent> stickyEvents = new LinkedList<InstallEvent>();
    for(Class eventClass : stickyEventClasses) {
      InstallEvent e = (InstallEvent) InstallService.getDownloadEventBus().getStickyEvent(eventClass);
      if (e != null) {
        InstallService.getDownloadEventBus().removeStickyEvent(eventClass);
        stickyEvents.add(e);
      }
    }

    log("subscribing");
    InstallService.getDownloadEventBus().register(this);
    log("subscribed");
    resendStickyEvents(stickyEvents);
  }

  private void resendStickyEvents(List<InstallEvent> stickyEvents) {
    // Sorting puts, for example, a started event ahead of a progress event posted after it, so the
    // listener sets its running flag before progress arrives.
    Collections.sort(stickyEvents, eventComparator);
    for(InstallEvent e : stickyEvents) {
      InstallService.getDownloadEventBus().postSticky(e);
    }

    stickyEvents.clear();

    if(stickyEvents.size() > 0) {
      log("sticky events reSent");
    }
  }

  public void unsubscribe() {
    InstallService.getDownloadEventBus().unregister(this);
    log("unsubscribed");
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
   * ThreadMode.MAIN delivers on the Android main thread, which the listener needs because it
   * updates dialogs.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onInstallStarted(InstallStartedEvent event) {
    listener.onStarted();
    log(event.toString());
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onInstallError(InstallErrorEvent event) {
    // Clearing before the listener runs means a later subscribe finds nothing left from this run.
    InstallService.getDownloadEventBus().removeAllStickyEvents();
    listener.onError(event.getError());
    log(event.toString());
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onInstallProgress(InstallProgressEvent event) {
    listener.onProgress(event.getPercent());
    log(event.toString());
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onStartedModuleTask(InstallStartedModuleTaskEvent event) {
    listener.onTaskStarted(event.getTask());
    log(event.toString());
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onStartedDownloadTask(InstallStartedDownloadEvent event) {
    listener.onTaskDownloading(event.getTask());
    log(event.toString());
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onStartedExtractTask(InstallStartedExtractEvent event) {
    listener.onTaskExtracting(event.getTask());
    log(event.toString());
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onFinishedModuleTask(InstallFinishedModuleTaskEvent event) {
    listener.onTaskFinished(event.getTask());
    log(event.toString());
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onInstallMessage(InstallMessageEvent event) {
    listener.onMessage(event.getMessage());
    log(event.toString());
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onInstallFinished(InstallFinishedEvent event) {
    // The finished event ends a run just as an error does, so the same clearing applies.
    InstallService.getDownloadEventBus().removeAllStickyEvents();
    listener.onFinished(event.getRepositoryVersion());
    log(event.toString());
  }

  /**
   * Posted sticky on the job bus of the service, so a subscriber that registers after this call
   * still receives the job.
   */
  public void install(IModuleJob job) {
    InstallJobEvent event = new InstallJobEvent(job);
    InstallService.getEventBus().postSticky(event);
  }
}

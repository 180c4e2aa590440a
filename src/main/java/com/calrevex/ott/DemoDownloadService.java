/*
 * Runs media downloads as a foreground service backed by the application's download manager, with
 * progress shown in a notification on its own channel.
 */
package com.calrevex.ott;

import android.app.Notification;

import app.media.PlayerApplication;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;

import java.util.List;

/**
 * A service for downloading media.
 */
public class DemoDownloadService extends DownloadService {
  private static final String CHANNEL_ID = "download_channel";
  public static int maxParallelDownloads = 2;
  public DownloadNotificationHelper notificationHelper;

  public DemoDownloadService() {
    // Uses foreground notification id 1, updated at the library's default interval; the final 0
    // gives no channel description resource.
    super(1, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, CHANNEL_ID,
        R.string.exo_download_notification_channel_name, 0);
    maxParallelDownloads = 2;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The helper needs a Context, so it is built in onCreate, and getForegroundNotification
    // depends on that having run.
    notificationHelper = new DownloadNotificationHelper(this, CHANNEL_ID);
  }

  /**
   * The application's download manager, built on first use.
   */
  @Override
  protected DownloadManager getDownloadManager() {
    PlayerApplication application = (PlayerApplication) getApplication();
    // initActionTracking runs before actionManager is read, so the field must be set by then;
    // every call to this method repeats it.
    application.initActionTracking();
    return application.actionManager;
  }

  @Override
  protected Scheduler getScheduler() {
    // Returning null gives the service no Scheduler for restarting itself.
    return null;
  }

  @Override
  protected Notification getForegroundNotification(List<Download> downloads) {
    return notificationHelper.buildProgressNotification(this, R.drawable.ic_download, null, null, downloads);
  }
}

package com.calrevex.ott;

import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;

/**
 * A service for downloading media.
 */
public class DemoDownloadService extends DownloadService {
  private static final String CHANNEL_ID = "download_channel";
  public static int maxParallelDownloads = 2;
  public DownloadNotificationHelper notificationHelper;

  /**
   * Uses foreground notification id 1. The trailing 0 gives the channel no description resource.
   */
  public DemoDownloadService() {
    super(1, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, CHANNEL_ID,
        R.string.exo_download_notification_channel_name, 0);
    maxParallelDownloads = 2;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Uses the same channel id that was passed to the superclass.
    notificationHelper = new DownloadNotificationHelper(this, CHANNEL_ID);
  }
}

/*
 * Checks the download path end to end. A request for a stream on the local server goes through
 * DemoDownloadService, and the looper runs until the download index marks it completed. The bytes
 * read back from the download cache alone must then equal what the server serves. A second test
 * shows that initActionTracking builds the download manager once and shares it with actionSync.
 */
package com.calrevex.ott;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.net.Uri;

import aaa.AaaServer;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DemoDownloadServiceTest {

    @Test
    public void downloadedStreamStandsInTheCache() throws Exception {
        Device.reset();
        // Wi-Fi is made the active network before the download is queued.
        Device.joinWifi("home", 2437);
        OTTApplication application = (OTTApplication) RuntimeEnvironment.getApplication();
        String path = "/AAA/stream/ch101_sd.mp4";
        DownloadRequest request = new DownloadRequest.Builder("ch101", Uri.parse("https://aaa1.vendor.example" + path)).build();
        // sendAddDownload only records a service start under Robolectric. That started intent is
        // taken back and given to a built service, whose create and startCommand run the download.
        DownloadService.sendAddDownload(application, DemoDownloadService.class, request, true);
        ServiceController<DemoDownloadService> service = Robolectric.buildService(DemoDownloadService.class,
                shadowOf(application).getNextStartedService()).create().startCommand(0, 1);
        // A failed index read is rethrown as an AssertionError, so it ends the wait at once
        // instead of being retried.
        Device.until(() -> {
            try {
                Download download = application.actionManager.getDownloadIndex().getDownload("ch101");
                return download != null && download.state == Download.STATE_COMPLETED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The download also leaves a downloads folder under the storage directory.
        assertTrue(new File(application.getStorageDir(), "downloads").isDirectory());

        // Only the cache is set on this factory, so the bytes read here come from the download and
        // not from the server.
        CacheDataSource fromCache = new CacheDataSource.Factory().setCache(application.getDownloadCache()).createDataSource();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataSourceInputStream in = new DataSourceInputStream(fromCache, new DataSpec(request.uri))) {
            byte[] buffer = new byte[8192];
            // Reads in 8 KiB chunks until read returns -1 at the end of the data.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        assertArrayEquals(AaaServer.stream(path), bytes.toByteArray());

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification the service posted uses the download_channel channel.
        assertEquals("download_channel", notification.getChannelId());
    }

    @Test
    public void actionTrackingIsSetUpOnce() {
        OTTApplication application = (OTTApplication) RuntimeEnvironment.getApplication();
        // userAgent is already set at application start with the prefix shown.
        assertTrue(application.userAgent.startsWith("ExoPlayerDemo/1.0 "));
        application.initActionTracking();
        DownloadManager manager = application.actionManager;
        assertSame(manager, application.actionSync.downloadManager);
        // A second call keeps the same manager, and getDownloadCache returns the object held in
        // the downloadCache field.
        application.initActionTracking();
        assertSame(manager, application.actionManager);
        assertSame(application.getDownloadCache(), application.downloadCache);
    }
}

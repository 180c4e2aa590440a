/*
 * Bundles a context, a data source factory and a download manager into one object. The constructor
 * sets its public final fields once, and callers read them directly. There is no accessor and no
 * check, so a null argument is stored as it is.
 */
package app.media.download;

import android.content.Context;

import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Holds what PlayerApplication.initActionTracking hands it: the context, the cached data source
 * factory and the download manager of the tracked actions.
 */
public class ActionSync {
    public final Context context;
    public final DataSource.Factory dataSourceFactory;
    public final DownloadManager downloadManager;

    public ActionSync(Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
        this.context = context;
        this.dataSourceFactory = dataSourceFactory;
        this.downloadManager = downloadManager;
    }
}

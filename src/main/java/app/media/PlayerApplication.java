/*
 * Application base that sets up shared download infrastructure lazily. onCreate builds the user
 * agent. getStorageDir and getDownloadCache create the storage folder and a non-evicting
 * SimpleCache on first use. initActionTracking imports legacy action files, then builds one
 * DownloadManager and an ActionSync that share that cache and database provider. The cache and
 * database provider are built only once, because both getDownloadCache and initActionTracking are
 * synchronized and test for null first.
 */
package app.media;

import android.content.pm.PackageManager;
import android.os.Build;

import app.media.download.ActionSync;

import androidx.multidex.MultiDexApplication;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.io.IOException;

/** Application base that provides a download cache and action tracking. */
public abstract class PlayerApplication extends MultiDexApplication {

  /**
   * Null until onCreate runs, so HTTP factories made earlier get a null user agent.
   */
  public String userAgent;
  public Cache downloadCache;
  public DatabaseProvider databaseProvider;
  public DownloadManager actionManager;
  public ActionSync actionSync;
  public File storageDir;

  /**
   * Returns a new factory on each call, built with the current userAgent.
   */
  public HttpDataSource.Factory createHttpDataSourceFactory() {
    return new DefaultHttpDataSourceFactory(userAgent);
  }

  // Data source factory backed by the download cache, with HTTP as upstream.
  public DataSource.Factory createCacheDataSourceFactory() {
    // DefaultDataSourceFactory handles non-HTTP URIs itself and uses the HTTP factory for network
    // ones.
    DefaultDataSourceFactory http = new DefaultDataSourceFactory(this, createHttpDataSourceFactory());
    // A null write sink makes this cache read-only. Reads go through FileDataSource, and cache
    // read errors fall back to the upstream source.
    return new CacheDataSourceFactory(getDownloadCache(), http, new FileDataSource.Factory(), null, CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null, null);
  }

  /**
   * SimpleCache permits one instance per directory, so the synchronized null check keeps exactly
   * one for the whole process.
   */
  public synchronized Cache getDownloadCache() {
      if (downloadCache == null) {
          File downloadContentDirectory = new File(getStorageDir(), "downloads");
          // NoOpCacheEvictor never removes content, so downloads stay until deleted explicitly.
          NoOpCacheEvictor evictor = new NoOpCacheEvictor();
          if (databaseProvider == null) {
              databaseProvider = new ExoDatabaseProvider(this);
          }
          downloadCache = new SimpleCache(downloadContentDirectory, evictor, databaseProvider);
      }
      return downloadCache;
  }

  public final File getStorageDir() {
    if (storageDir == null) {
      // Prefers app-specific external storage and falls back to internal files when that is
      // unavailable (null).
      storageDir = getExternalFilesDir(null);
      if (storageDir == null) {
        storageDir = getFilesDir();
      }
    }
    return storageDir;
  }

  public final synchronized void initActionTracking() {
    // Runs once; later calls return at once because actionManager is already set.
    if (actionManager == null) {

      if (databaseProvider == null) {
        databaseProvider = new ExoDatabaseProvider(this);
      }
      DefaultDownloadIndex actionStore = new DefaultDownloadIndex(databaseProvider);

      File actionFile;
      actionFile = new File(getStorageDir(), "actions");
      try {
        // Legacy "actions" entries are imported as queued downloads, and the file is deleted even
        // when import fails.
        ActionFileUpgradeUtil.upgradeAndDelete(actionFile, null, actionStore, true, false);
      } catch (IOException e) {
        // Ignore failures to upgrade the action file.
      }

      actionFile = new File(getStorageDir(), "tracked_actions");
      try {
        // Entries in "tracked_actions" are imported as already completed downloads.
        ActionFileUpgradeUtil.upgradeAndDelete(actionFile, null, actionStore, true, true);
      } catch (IOException e) {
        // Ignore failures to upgrade the action file.
      }

      // Downloads write through the shared cache with HTTP upstream, so finished content lands in
      // downloadCache.
      Cache downloadCache = getDownloadCache();
      HttpDataSource.Factory dataSourceFactory = createHttpDataSourceFactory();
      CacheDataSource.Factory actionSource = new CacheDataSource.Factory()
              .setCache(downloadCache)
              .setUpstreamDataSourceFactory(dataSourceFactory);
      DefaultDownloaderFactory actionHandler = new DefaultDownloaderFactory(actionSource);
      actionManager = new DownloadManager(this, actionStore, actionHandler);
      DataSource.Factory dataSource = createCacheDataSourceFactory();
      // ActionSync gets the read-only cache factory together with the manager just built.
      actionSync = new ActionSync(this, dataSource, actionManager);
    }
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // Stays "?" when the package lookup fails.
    String versionName = "?";
    try {
      String packageName = getPackageName();
      versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    // For version 1.2 on Android 10 this gives "ExoPlayerDemo/1.2 (Linux;Android 10)
    // ExoPlayerLib/2.11.5".
    userAgent = "ExoPlayerDemo/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
        + ") ExoPlayerLib/2.11.5";
  }


}

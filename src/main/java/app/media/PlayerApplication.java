package app.media;

import android.content.pm.PackageManager;
import android.os.Build;

import app.media.download.ActionSync;

import c.b.b.a.o1.i0.s;
import c.b.b.a.o1.i0.u;
import c.b.b.a.o1.t;
import c.b.b.a.o1.v;
import c.b.b.a.o1.y;
import c.b.b.a.o1.z;

import java.io.File;
import java.io.IOException;

/** Application base that provides a download cache and action tracking. */
public abstract class PlayerApplication extends b.r.b_2 {

  public String userAgent;
  public c.b.b.a.o1.i0.b_2 downloadCache;
  public c.b.b.a.c1.b_2 databaseProvider;
  public c.b.b.a.i1.o actionManager;
  public ActionSync actionSync;
  public File storageDir;

  /**
   * Uses userAgent, which is set only in onCreate.
   */
  public z.b_2 createHttpDataSourceFactory() {
    return new v(userAgent);
  }

  // Data source factory backed by the download cache, with HTTP as upstream.
  public c.b.b.a.o1.m.a_2 createCacheDataSourceFactory() {
    t http = new t(this, createHttpDataSourceFactory());
    return new c.b.b.a.o1.i0.f(getDownloadCache(), http, new y.a_2(), null, 2, null, null);
  }

  /**
   * Builds the cache only once. Synchronized so concurrent callers share one instance. It creates
   * the database provider itself if initActionTracking has not done so yet.
   */
  public synchronized c.b.b.a.o1.i0.b_2 getDownloadCache() {
      if (downloadCache == null) {
          File downloadContentDirectory = new File(getStorageDir(), "downloads");
          s evictor = new s();
          if (databaseProvider == null) {
              databaseProvider = new c.b.b.a.c1.c_2(this);
          }
          downloadCache = new u(downloadContentDirectory, evictor, databaseProvider);
      }
      return downloadCache;
  }

  /**
   * Prefers app-specific external storage. getExternalFilesDir returns null when that storage is
   * unavailable, so internal files are used instead.
   */
  public final File getStorageDir() {
    if (storageDir == null) {
      storageDir = getExternalFilesDir(null);
      if (storageDir == null) {
        storageDir = getFilesDir();
      }
    }
    return storageDir;
  }

  /**
   * Runs only once. Later calls do nothing while actionManager is set.
   */
  public final synchronized void initActionTracking() {
    if (actionManager == null) {

      if (databaseProvider == null) {
        databaseProvider = new c.b.b.a.c1.c_2(this);
      }
      c.b.b.a.i1.h actionStore = new c.b.b.a.i1.h(databaseProvider);

      File actionFile;
      actionFile = new File(getStorageDir(), "actions");
      try {
        // Both legacy files feed the same action store. Read errors are ignored so setup still
        // completes.
        b.m.a_2.J(actionFile, null, actionStore, true, false);
      } catch (IOException e) {
        // Ignore failures to upgrade the action file.
      }

      actionFile = new File(getStorageDir(), "tracked_actions");
      try {
        b.m.a_2.J(actionFile, null, actionStore, true, true);
      } catch (IOException e) {
        // Ignore failures to upgrade the action file.
      }

      // Reuses the shared cache, so tracked actions and playback read the same stored data.
      c.b.b.a.o1.i0.b_2 downloadCache = getDownloadCache();
      z.b_2 dataSourceFactory = createHttpDataSourceFactory();
      c.b.b.a.i1.u actionSource = new c.b.b.a.i1.u(
              downloadCache,
              dataSourceFactory);
      c.b.b.a.i1.i actionHandler = new c.b.b.a.i1.i(actionSource);
      actionManager = new c.b.b.a.i1.o(this, actionStore, actionHandler);
      c.b.b.a.o1.m.a_2 dataSource = createCacheDataSourceFactory();
      actionSync = new ActionSync(this, dataSource, actionManager);
    }
  }


  @Override
  public void onCreate() {
    super.onCreate();
    // Stays "?" if the package lookup fails.
    String versionName = "?";
    try {
      String packageName = getPackageName();
      versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    userAgent = "ExoPlayerDemo/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
        + ") ExoPlayerLib/2.11.5";
  }


}

/*
 * Loads an image from a URL into a file cache and then shows the cached file in an ImageView. The
 * task runs on AsyncTask's usual order of steps. In onPreExecute, on the UI thread, any file
 * already cached for the URL is shown right away. doInBackground then decides whether the file
 * needs refreshing and re-downloads it when needed. onPostExecute shows the file again and frees
 * the URL's slot in the static tasks map. Two static maps keyed by the URL are shared across
 * tasks: tasks holds the registered task, and lastUpdateTimes records the last time each URL was
 * checked or fetched.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import app.ui.util.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
    /**
     * Holds at most one task per URL. The constructor only fills an empty slot, and the slot is
     * freed by URL in onPostExecute or when a cancelled task starts its background step.
     */
    public static Map<String, ImageLoadTask> tasks = new HashMap<>();
    /**
     * Milliseconds since the epoch of the last check or download for each URL, used to skip any
     * network work for 60 seconds after it.
     */
    public static Map<String, Long> lastUpdateTimes = new HashMap<>();
    public boolean isActive = false;
    public Context context;
    public ImageView imageView;
    public String url;

    @Override
    public Bitmap doInBackground(String... params) {
        // A task cancelled before its background step only frees its URL slot; it does no network
        // work and returns null.
        if (isCancelled()) {
            synchronized (tasks) {
                tasks.remove(this.url);
            }
        } else {
            boolean checkRecentFetch = true;
            synchronized (lastUpdateTimes) {
                Long lastUpdate = lastUpdateTimes.get(this.url);
                // The check counts as recent only when there is a stored time less than 60000 ms
                // old. For example, a time from 30 s ago keeps checkRecentFetch true, while one
                // from 90 s ago or a missing entry sets it false.
                if (lastUpdate == null || System.currentTimeMillis() - lastUpdate.longValue() > 60000) {
                    checkRecentFetch = false;
                }
            }
            // Work is skipped only when the file exists and was checked within the minute. A
            // missing file always triggers a fetch, and a stale check triggers one even if the
            // file exists.
            boolean fetchNeeded = !ViewUtils.fileExists(this.context.getApplicationContext(), Uri.parse(this.url).getPath()) || !checkRecentFetch;
            if (fetchNeeded) {
                fetch:
                {
                    // When a cached copy exists, a HEAD request with If-Modified-Since is tried
                    // first so an unchanged image is not downloaded again.
                    if (ViewUtils.fileExists(this.context.getApplicationContext(), Uri.parse(this.url).getPath())) {
                        boolean match = false;
                        HttpURLConnection connection = null;
                        try {
                            connection = (HttpURLConnection) new URL(this.url).openConnection();
                            // Set on this connection alone, not on every HttpURLConnection in the
                            // process.
                            connection.setInstanceFollowRedirects(false);
                            connection.setRequestMethod("HEAD");
                            // The cache file's own modification time serves as the
                            // If-Modified-Since date, so only a server copy newer than the local
                            // write counts as changed.
                            connection.setIfModifiedSince(new File(ViewUtils.getDirPath(this.context.getApplicationContext(), Uri.parse(this.url).getPath())).lastModified());
                            // Any status other than 304 marks the copy as changed and falls
                            // through to a full download. An exception leaves match false, so the
                            // cached file is kept as on a 304.
                            if (connection.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                                match = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                        // A 304 (not modified) answer keeps the cached file and only refreshes its
                        // timestamp
                        if (!match) {
                            lastUpdateTimes.put(this.url, Long.valueOf(System.currentTimeMillis()));
                            break fetch;
                        }
                    }

                    HttpURLConnection conn = null;
                    Bitmap newImage = null;
                    try {
                        // Full GET. Only a 200 response is decoded, so on any other status
                        // newImage stays null and nothing is written.
                        conn = (HttpURLConnection) new URL(this.url).openConnection();
                        conn.setRequestProperty("Connection", "keep-alive");
                        conn.setUseCaches(true);
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream in = conn.getInputStream();
                            if (in != null) {
                                newImage = BitmapFactory.decodeStream(in);
                            }
                        }
                    } catch (Exception e) {
                        // a failed download leaves newImage null
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    if (newImage != null) {
                        FileOutputStream bos = null;
                        // The cache path is built from the URL's path component, the same key that
                        // fileExists checks, so later runs find this file.
                        String filePath = ViewUtils.getDirPath(this.context.getApplicationContext(), Uri.parse(this.url).getPath());
                        File file = new File(filePath);
                        // The parent folders are created first, because FileOutputStream fails
                        // when the directory does not exist.
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        try {
                            bos = new FileOutputStream(filePath);
                            // The decoded bitmap is re-encoded as PNG rather than copying the raw
                            // bytes, so the cache always holds PNG data whatever format the server
                            // sent.
                            if (!newImage.compress(Bitmap.CompressFormat.PNG, 100, bos)) {
                                throw new IOException("PNG not written: " + filePath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A partial file is not kept, so the next run downloads it again.
                            file.delete();
                        } finally {
                            if (bos != null) {
                                try {
                                    bos.close();
                                } catch (IOException closeError) {
                                    closeError.printStackTrace();
                                }
                            }
                        }
                        // The timestamp is set even when compressing or writing failed; the file is
                        // gone then, so the next run still fetches it.
                        lastUpdateTimes.put(this.url, Long.valueOf(System.currentTimeMillis()));
                        String lastUpdateLog = "lastUpdateTime: " + lastUpdateTimes;
                    }
                }
                ViewUtils.fileExists(this.context.getApplicationContext(), Uri.parse(this.url).getPath());
            }
        }
        // Always returns null. The image reaches the view through the cached file path, not
        // through the Bitmap result.
        return null;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // Runs on the UI thread after the background step, so the view now shows the refreshed
        // file, or the old one if nothing changed.
        updateImageView();
        synchronized (tasks) {
            tasks.remove(this.url);
        }
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Registers this task under its URL only if no other task already holds that URL. A second
     * task for the same URL still runs but is not stored.
     */
    public ImageLoadTask(Context context, ImageView imageView, String theUrl) {
        this.context = context;
        this.imageView = imageView;
        this.isActive = true;
        this.url = theUrl;
        synchronized (tasks) {
            if (!tasks.containsKey(this.url)) {
                tasks.put(this.url, this);
            }
        }
    }

    public final void updateImageView() {
        // Locks on this task while it reads imageView and url and sets up the view.
        synchronized (this) {
            if (!this.isActive) {
                throw new NullPointerException();
            }
            ImageView view = this.imageView;
            if (view != null) {
                // Points the view at the local cache file rather than the remote URL. setImageURI
                // then decodes from disk on the calling thread.
                String path = ViewUtils.getDirPath(this.context.getApplicationContext(), Uri.parse(this.url).getPath());
                if (path != null) {
                    view.setImageURI(Uri.parse(path));
                    view.setVisibility(View.VISIBLE);
                    view.invalidate();
                    view.requestLayout();
                }
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Shows an existing cached copy before the background fetch starts, so the view is not
        // blank while a refresh runs.
        if (ViewUtils.fileExists(this.context.getApplicationContext(), Uri.parse(this.url).getPath())) {
            updateImageView();
        }
    }
}

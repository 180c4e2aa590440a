/*
 * A WebView that shows an ad page and keeps the page's script paused while the view is hidden or
 * its host is paused. buildAdsUrl adds a timestamp to the ad request URL, plus the user's id and
 * token once a user is set. initWebView enables JavaScript, exposes JsBridge as "app" and creates
 * a watcher thread that, once a second, posts a pause or resume to the UI thread based on isShown.
 * The paused flag and the lock are shared between that thread and onPause, onResume and destroy.
 */
package com.calrevex.ott;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.model.Settings2;

public class AdsWebView extends WebView {
	public Settings2 aaaUser;
	public int refreshPeriod = 10;
	public Thread refreshThread;
	public boolean destroyed = false;
	public Object lock = new Object();
	public boolean paused = false;
	public WebView webView = this;
	public boolean jsPaused = false;
	public static final int NONE = 0x00000000;

	public final String buildAdsUrl() {
		StringBuffer params = new StringBuffer();
		params.append("saction=getAds");
		params.append("&time=" + System.currentTimeMillis());

		if (aaaUser != null) {
			params.append("&aaa_user_id=" + aaaUser.userId);
			params.append("&aaa_token=" + aaaUser.aaaToken);
		}

		String url = "https://aaa1.service.example/AAA/vs/mb_ads.php" + " " + params;
		url = "https://aaa1.service.example/AAA/vs/mb_ads.php" + "?" + params.toString();
		return url;
	}

	public AdsWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initWebView() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Page script reaches JsBridge under the name app, and that is the only way jsPaused gets
		// updated.
		webView.addJavascriptInterface(new JsBridge(), "app");
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		webView.setBackgroundColor(Color.TRANSPARENT);

		// Checks every second whether the view is shown and pauses or resumes the ad script accordingly
		refreshThread = new Thread(){
			@Override
			public void run() {
				while (!destroyed) {
					// The watcher blocks here while paused, so a paused view sends no calls;
					// destroy clears paused and notifies so the loop can see destroyed and exit.
					synchronized (lock) {
						while (paused && !destroyed) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
							}
						}
					}

					// WebView methods must run on the UI thread, so the decision is posted rather
					// than applied on this thread.
					if (webView.isShown()) {
						webView.post(new Runnable() {
							@Override
							public void run() {
								applyPauseState(false);
							}
						});
					} else {
						webView.post(new Runnable() {
							@Override
							public void run() {
								applyPauseState(true);
							}
						});
					}

					try {
						Thread.sleep(1 * 1000);
					} catch (Exception e) {
						String errMsg = e.getMessage();
					}
				}
			}
		};
	}

	public final void applyPauseState(boolean pause) {
		// Nothing is sent until a page has loaded, since getUrl is null before that.
		if (webView != null && webView.getUrl() != null) {
			synchronized (webView) {
				if (pause) {
					// jsPaused() is sent to the page every time, but the check below reads the
					// jsPaused field. That field changes only when page script calls receivePause,
					// so the check uses the last value reported, not a reply to this call.
					webView.loadUrl("javascript:jsPaused()");
					if (!jsPaused) {
						webView.loadUrl("javascript:jsPause(1)");
					}
				} else {
					webView.loadUrl("javascript:jsPaused()");
					if (jsPaused) {
						webView.loadUrl("javascript:jsPause(0)");
					}
				}
			}
		}
	}

	@Override
	public void destroy() {
		// The script is paused before super.destroy, because the view cannot run it afterwards.
		applyPauseState(true);
		synchronized (lock) {
			destroyed = true;
			// Clearing paused with destroyed and notifying wakes a watcher blocked in wait so it
			// ends.
			paused = false;
			lock.notifyAll();
		}
		super.destroy();
	}

	public int getRefreshPeriod() {
		return refreshPeriod;
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		applyPauseState(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		synchronized (lock) {
			paused = false;
			lock.notifyAll();
		}
		// paused was just cleared, so this passes false and resumes the script.
		applyPauseState(paused);
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	public void setAaaUser(Settings2 aaaUser) {
		this.aaaUser = aaaUser;
	}

	public void setRefreshPeriod(int refreshPeriod) {
		this.refreshPeriod = refreshPeriod;
	}

	public class JsBridge {
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
		public void receivePause(String val) {
			// Any value other than the string 1, null included, counts as not paused.
			jsPaused = ("1".equals(val));
		}
	}
}

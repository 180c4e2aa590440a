/*
 * Shows one fixed remote page in a WebView with JavaScript enabled, scaled to the screen width,
 * and adds an up button to the action bar. The page loads only if the layout contains the view.
 */
package com.calrevex.ott.activity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import app.ui.OttBaseActivity;

import com.calrevex.ott.R;

public class WebViewActivity extends OttBaseActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    setContentView(R.layout.webview_activity);

    WebView webView = findViewById(R.id.page_view);
    if (webView != null) {
      webView.getSettings().setJavaScriptEnabled(true);
      // Wide viewport and overview mode together zoom the page out so its full width fits on the
      // screen.
      webView.getSettings().setUseWideViewPort(true);
      webView.getSettings().setLoadWithOverviewMode(true);
      webView.loadUrl("https://lss3.ottvendor.example/OTT/tv.php");
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }
  }
}

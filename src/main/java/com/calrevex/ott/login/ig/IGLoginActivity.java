/*
 * Runs an Instagram OAuth implicit-grant login in a WebView and hands the access token back to the
 * calling activity. onCreate loads the authorize URL only when LOGIN_TYPE is 2, which is the
 * default when no extras are passed, and attaches TokenWebViewClient. The activity and client
 * share token and loginState. onPageStarted pulls the token out of a redirect URL's fragment while
 * loginState is 1, and the next onPageFinished returns it with RESULT_FIRST_USER. A main-frame
 * load error instead finishes with RESULT_OK and whatever token is held, which may be null.
 */
package com.calrevex.ott.login.ig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.calrevex.ott.R;

public class IGLoginActivity extends AppCompatActivity {

    public WebView webView = null;
    public Activity activity = null;

    /**
     * Stays null until a loading URL contains #access_token=.
     */
    public String token = null;

    /**
     * Set to 1 in onCreate; the client captures and checks the token only while it is 1.
     */
    public int loginState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ig_login_activity);

        activity = this;

        Bundle extras = getIntent().getExtras();
        // If extras exist but lack LOGIN_TYPE, getInt returns 0 and no page is loaded.
        int loginType = 2;
        if (extras != null) {
            loginType = extras.getInt("LOGIN_TYPE");
        }

        webView = findViewById(R.id.login_web_view);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);

        loginState = 0x01;

        if (loginType == 2) {
            webView.setWebViewClient(new TokenWebViewClient());

            String CLIENT_ID = "YOUR_INSTAGRAM_CLIENT_ID";
            String URL_CLIENT = "https://callback.example/cloud/auth/instagram/callback.php";

            // Access token
            String AUTHURL = "https://api.instagram.com/oauth/authorize/?";
            // response_type=token makes the provider put the token in the redirect URL's fragment
            // rather than a query parameter, which is why onPageStarted scans the URL itself.
            String REQURL = AUTHURL + "client_id=" + CLIENT_ID + "&redirect_uri=" + URL_CLIENT + "&response_type=token";

            webView.loadUrl(REQURL);
        }
    }

    public class TokenWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView follow every redirect itself, including the
            // callback, so onPageStarted still sees that URL.
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (loginState == 0x01) {
                String title = webView.getTitle();

                if (title != null) {
                    int length = title.length();
                }
            }
            // The token may have been captured during this load or an earlier one; the first page
            // to finish after that returns it.
            if (token != null)
            {
                Intent intent = new Intent();
                intent.putExtra("TOKEN", token);
                String tmp = "intent: " + intent;
                // RESULT_FIRST_USER, not RESULT_OK, so callers must check for it.
                setResult(RESULT_FIRST_USER, intent);
                activity.finish();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (loginState == 0x01) {
                // Only a fragment that starts with access_token= carries the token; pos + 14 drops
                // that prefix, so substring stays within the URL.
                int pos = url.lastIndexOf("#access_token=");
                // lastIndexOf gives -1 when the marker is absent, leaving token unchanged; for
                // callback.php#access_token=abc123, pos points at '#' and the substring is abc123.
                if (pos > 0)
                {
                    // the token follows a 14-character fragment prefix
                    token = url.substring(pos + 14);
                }

                String title = token;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This overload has no main-frame check, so any error it reports ends the login with
            // the current token.
            Bundle res = new Bundle();
            res.putCharSequence("TOKEN", token);

            Intent intent = new Intent();
            intent.putExtras(res);
            setResult(RESULT_OK, intent);
            activity.finish();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload also fires for failed subresources, which leave the login running.
            super.onReceivedError(view, request, error);
            if (!request.isForMainFrame()) {
                return;
            }
            Bundle res = new Bundle();
            res.putCharSequence("TOKEN", token);

            Intent intent = new Intent();
            intent.putExtras(res);
            setResult(RESULT_OK, intent);
            activity.finish();
        }
    }
}

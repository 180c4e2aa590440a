/*
 * Tests LoginActivity from launch to the catalog against AaaServer, whose static fields steer the
 * version check, and against AppState, where a login leaves its config and network profile. Most
 * tests build the activity with setup, which starts a login by itself. They then wait on a toast,
 * a started activity or a started service. Sign-ins, the guest Wi-Fi connect, the interstitial
 * callbacks and the handler's messages are driven by hand through their callbacks. setUp calls
 * Device.reset before each test.
 */
package com.calrevex.ott.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import aaa.AaaServer;

import app.media.AaaClient;
import app.media.AppState;
import app.media.HttpHelper;
import app.ui.LoginAdCallback;
import app.ui.LoginAdLoadCallback;

import com.calrevex.ott.Device;
import com.calrevex.ott.OTTApplication;
import com.calrevex.ott.R;
import com.calrevex.ott.login.ig.IGLoginActivity;
import com.google.android.gms.ads.AdError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    @Test
    public void launcherStartsWithItsViews() {
        Context context = RuntimeEnvironment.getApplication();
        // The application object is the app's own OTTApplication, so its setup has run before any
        // activity here.
        assertTrue(context instanceof OTTApplication);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.findViewById(R.id.me_wifi_checkbox) instanceof CheckBox);
        assertTrue(activity.findViewById(R.id.ig_signin_button) instanceof ImageButton);
        assertTrue(activity.findViewById(R.id.wechat_signin_button) instanceof ImageButton);
        assertTrue(activity.findViewById(R.id.google_signin_button) instanceof ImageButton);
        // The location spinner offers more than one entry.
        assertTrue(((Spinner) activity.findViewById(R.id.loc)).getCount() > 1);
    }

    @Test
    public void hostsTaskAddsTheServersHosts() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Once the hosts task has added the server's hosts to HttpHelper.extraHosts, isAllowedHost
        // accepts the login server.
        Device.until(() -> HttpHelper.extraHosts.contains("ott-service.example"));
        assertTrue(HttpHelper.isAllowedHost("aaa1.service.example"));
    }

    @Test
    public void deviceIdLoginReachesTheCatalog() throws Exception {
        CategoryActivity category = Device.login().get();
        assertTrue(AppState.config.enabled);
        assertNotNull(AppState.config.aaaToken);
        // Both config and network profile come back enabled, and the catalog lists 2 categories.
        assertTrue(AppState.networkInfo.enabled);
        assertEquals(2, ((ListView) category.findViewById(R.id.category_list)).getCount());
    }

    @Test
    public void refusedLoginToastsAndTriesAgain() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The server refuses location 9, so the toast appears and config stays disabled. The
        // activity tries again by itself, and with location 1 it opens the next activity.
        activity.locationId = 9;
        Device.until(() -> activity.getString(R.string.err_fail_login_aaa).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(AppState.config.enabled);
        activity.locationId = 1;
        Device.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(AppState.config.enabled);
    }

    @Test
    public void versionCheckKeepsTheUserOnEachFailure() throws Exception {
        int[] messages = {R.string.msg_update_app, R.string.msg_check_app_invalid,
                R.string.msg_check_app_try_again, R.string.msg_check_app_check_network};
        for (int message : messages) {
            Device.reset();
            AaaServer.versionCode = message == R.string.msg_update_app ? 2 : 1;
            AaaServer.versionType = message == R.string.msg_check_app_invalid ? "I" : "A";
            AaaServer.versionCheckOpen = message != R.string.msg_check_app_try_again;
            AaaServer.versionCheckDown = message == R.string.msg_check_app_check_network;
            ShadowToast.reset();
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Device.until(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
            // Whatever the failure, the login succeeded, yet no activity starts and the login
            // screen stays open.
            assertTrue(AppState.config.enabled);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void interstitialDismissedOrFailingToShowOpensTheCatalog() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Device.until(() -> activity.interstitialAd != null);
        // The callbacks are built by hand around this activity; a failure to show opens the
        // catalog and finishes it.
        LoginAdCallback callback = new LoginAdCallback(new LoginAdLoadCallback(activity));
        callback.onAdFailedToShowFullScreenContent(new AdError(3, "not ready", "test"));
        assertEquals(CategoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        LoginActivity shown = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Device.until(() -> shown.interstitialAd != null);
        // Showing the loaded ad clears interstitialAd and opens the catalog at once.
        shown.interstitialAd.show(shown);
        assertNull(shown.interstitialAd);
        assertEquals(CategoryActivity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown.isFinishing());
    }

    @Test
    public void guestConnectChecksTheNetworkFirst() throws Exception {
        AppState.networkInfo = Device.profile();
        Device.joinWifi("north_net", 2437);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Already on north_net, the guest item only toasts and starts no service.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.connect_guest));
        assertEquals(activity.getString(R.string.already_connect_mekong_fi), ShadowToast.getTextOfLatestToast());
        assertNull(Device.startedService("ACTION_GUEST"));

        Device.setActiveNetwork(0, null);
        // With no active network, it shows the checking dialog and starts ACTION_GUEST without a
        // scan; result 1 closes the dialog and sets connected.
        shadowOf(activity).clickMenuItem(R.id.connect_guest);
        ProgressDialog checking = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(checking.isShowing());
        assertEquals(activity.getString(R.string.checking_guest_network), shadowOf(checking).getMessage().toString());
        Device.until(() -> Device.startedService("ACTION_GUEST") != null);
        Intent guest = Device.startedService("ACTION_GUEST");
        assertFalse(guest.getBooleanExtra("scan", true));
        ((ResultReceiver) guest.getParcelableExtra("receiver")).send(1, new Bundle());
        Device.until(() -> !checking.isShowing());
        assertTrue(activity.connected);
    }

    @Test
    public void meWifiSettingIsKeptAndPauseAndResumeReachTheService() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        CheckBox meWifi = controller.get().findViewById(R.id.me_wifi_checkbox);
        meWifi.performClick();
        // The checkbox state is stored at once in OTT_SETTING under SETTING_USE_ME_WIFI.
        assertTrue(controller.get().getSharedPreferences("OTT_SETTING", 0).getBoolean("SETTING_USE_ME_WIFI", false));
        // ready is cleared first, so that true afterwards can only have come from TestActivity's
        // setup.
        AppState.ready = false;
        Robolectric.buildActivity(TestActivity.class).setup();
        assertTrue(AppState.ready);

        // Cleared so the next two lookups find the pause intent and then the resume intent, in
        // that order.
        shadowOf(controller.get().getApplication()).clearStartedServices();
        controller.pause();
        Intent pause = shadowOf(controller.get().getApplication()).getNextStartedService();
        assertTrue(pause.getBooleanExtra("pause", false));
        controller.resume();
        Intent resume = shadowOf(controller.get().getApplication()).getNextStartedService();
        assertFalse(resume.getBooleanExtra("pause", true));
        // The resume intent has pause false and ad_hoc true.
        assertTrue(resume.getBooleanExtra("ad_hoc", false));
    }

    @Test
    public void instagramSignInHandsItsTokenBack() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.ig_signin_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 10000 is what routes the sign-in result back to this activity.
        assertEquals(10000, started.requestCode);
        // Runs once with a redirect that loads and once with one that fails; both finish with the
        // token, but only the loaded run leaves IG saved.
        for (boolean fails : new boolean[]{false, true}) {
            IGLoginActivity signIn = Robolectric.buildActivity(IGLoginActivity.class, started.intent).setup().get();
            WebView page = signIn.findViewById(R.id.login_web_view);
            assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://api.instagram.com/oauth/authorize/?client_id="));
            WebViewClient client = shadowOf(page).getWebViewClient();
            // the sign-in's own pages with anchors, and a picture of one that fails to load, go on with the sign-in
            for (String other : new String[]{"https://api.instagram.com/#top", "https://api.instagram.com/help#privacy-and-terms"}) {
                client.onPageStarted(page, other, null);
                client.onPageFinished(page, other);
            }
            client.onReceivedError(page, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse("https://api.instagram.com/logo.png"); }
                public boolean isForMainFrame() { return false; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
            }, null);
            assertFalse(signIn.isFinishing());
            // The token is taken from the fragment after access_token=, so t0k3n comes back under
            // TOKEN.
            String redirect = "https://callback.example/cloud/auth/instagram/callback.php#access_token=t0k3n";
            client.onPageStarted(page, redirect, null);
            if (fails) {
                client.onReceivedError(page, -2, "offline", redirect);
            } else {
                client.onPageFinished(page, redirect);
            }
            assertTrue(signIn.isFinishing());
            assertEquals("t0k3n", shadowOf(signIn).getResultIntent().getExtras().get("TOKEN").toString());
            // Cleared before each result so the assertion sees only what this result set.
            AppState.savedToken = null;
            shadowOf(activity).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
            assertEquals(fails ? null : "IG", AppState.savedToken);
        }
        // Only the failing run, which comes last, leaves the Login fail toast.
        assertEquals("Login fail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handlerToastsTheNetworkAndRetryMessages() {
        // create is enough for the handler; messages 0 and 1 become the network and retry toasts
        // once the main looper is idled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();
        activity.handler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Check your network.", ShadowToast.getTextOfLatestToast());
        activity.handler.sendEmptyMessage(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please try login again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachLoginTypeEndsItsLoginWithTheUiThreadFree() throws Exception {
        boolean[] uiThreadHeld = {false};
        // uiThreadHeld turns true if any version check's posted message missed its wait, meaning
        // the login held the main thread while the check was under way.
        AppState.aaaClient = new AaaClient("aaa1.ottvendor.example", 443, "AAA") {
            @Override
            public String postForm(String url, Map<String, String> values) {
                if (url.endsWith("check_version.php")) {
                    // the version check answers once the UI thread has run a message, or after 5 s
                    CountDownLatch ran = new CountDownLatch(1);
                    new Handler(Looper.getMainLooper()).post(ran::countDown);
                    try {
                        uiThreadHeld[0] |= !ran.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
                return super.postForm(url, values);
            }
        };
        // Each type runs its own LoginTask with the device id as both values; G and M go on to
        // start the next activity, while IG is not checked for one.
        for (String type : new String[]{"IG", "G", "M"}) {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();
            LoginActivity.LoginTask login = activity.new LoginTask(type, Device.ANDROID_ID, Device.ANDROID_ID);
            login.execute();
            // The task's dialog closing marks the end of the login, after which config must be
            // enabled.
            Device.until(() -> !login.dialog.isShowing());
            assertTrue(AppState.config.enabled);
            if (!"IG".equals(type)) {
                Device.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
            }
        }
        assertFalse(uiThreadHeld[0]);
    }

    @Test
    public void googleAndWechatSignIns() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A fresh config is set so that the Google button can be seen to clear it, along with
        // saving G as the token.
        AppState.config = new app.model.Settings2();
        activity.findViewById(R.id.google_signin_button).performClick();
        assertNull(AppState.config);
        assertEquals("G", AppState.savedToken);
        // A result for request 5 records F, and one for 9001 records G again.
        activity.onActivityResult(5, 0, null);
        assertEquals("F", AppState.savedToken);
        activity.onActivityResult(9001, 0, null);
        assertEquals("G", AppState.savedToken);
        // WeChat sign-in only toasts Coming soon.
        activity.findViewById(R.id.wechat_signin_button).performClick();
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenLocationGoesWithTheLogin() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.loc)).setSelection(2);
        // Selecting entry 2 sets locationId to 3, and the login with it leaves a profile naming
        // south_net.
        Device.until(() -> activity.locationId == 3);
        Device.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("south_net", AppState.networkInfo.ssid);
    }
}

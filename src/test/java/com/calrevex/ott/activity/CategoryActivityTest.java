/*
 * Exercises CategoryActivity after a login through Device.login against the server at SERVER. It
 * covers the catalog of categories over channel grids, channel images, playback, the options and
 * navigation menus, orientation changes, quitting, the ads view and Wi-Fi handling. grid finds the
 * channel AdapterView inside a row of category_list, and select clicks one of its children as a
 * tap would. Outcomes are read from Robolectric shadows of toasts, dialogs, started and stopped
 * services and the VideoView, and from static AppState fields. setUp calls Device.reset before
 * each test.
 */
package com.calrevex.ott.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.media.AppState;
import app.media.HttpHelper;
import app.media.ImageLoadTask;
import app.model.LoginInfo;
import app.player.VideoPlayer;
import app.ui.util.ViewUtils;

import com.calrevex.ott.AdsWebView;
import com.calrevex.ott.Device;
import com.calrevex.ott.R;
import com.calrevex.ott.WifiConnectService;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
    /**
     * Base of the stream, image and page URLs that the assertions expect; it ends in /AAA/.
     */
    static final String SERVER = "https://aaa1.vendor.example/AAA/";

    @Before
    public void setUp() throws Exception {
        Device.reset();
        // Shown toasts are kept statically, so they are cleared to stop getTextOfLatestToast
        // returning a toast from an earlier test.
        ShadowToast.reset();
    }

    /**
     * getChildAt sees only laid-out rows, so category is a child index; past the laid-out rows it
     * gives null and this line throws NullPointerException.
     */
    static AdapterView<?> grid(CategoryActivity activity, int category) {
        ListView list = activity.findViewById(R.id.category_list);
        return list.getChildAt(category).findViewById(R.id.channel_list);
    }

    static void select(CategoryActivity activity, int category, int channel) {
        AdapterView<?> grid = grid(activity, category);
        // channel is passed as both position and id, and the grid's item click listener gets them
        // as it would from a tap.
        grid.performItemClick(grid.getChildAt(channel), channel, channel);
    }

    static String toast(Context context, int message) {
        return context.getString(message);
    }

    @Test
    public void catalogListsEachCategoryOverItsChannels() throws Exception {
        CategoryActivity activity = Device.login().get();
        ListView list = activity.findViewById(R.id.category_list);
        // The catalog has 2 categories, News first, holding 2 and 3 channels.
        assertEquals(2, list.getCount());
        assertEquals("News", ((TextView) list.getChildAt(0).findViewById(R.id.category_name)).getText().toString());
        assertEquals(2, grid(activity, 0).getCount());
        assertEquals(3, grid(activity, 1).getCount());
    }

    @Test
    public void catalogLoadFailuresAreToasted() throws Exception {
        CategoryActivity activity = Device.login().get();
        String token = AppState.config.aaaToken;
        // A token the server rejects gives the session-expired toast; a null AppState.config
        // afterwards gives the sample_list_load_error toast from the same task class.
        AppState.config.aaaToken = "dead";
        activity.new CategoryLoadTask().execute();
        Device.until(() -> "Session expired, please log in again".equals(ShadowToast.getTextOfLatestToast()));
        AppState.config.aaaToken = token;
        AppState.config = null;
        activity.new CategoryLoadTask().execute();
        Device.until(() -> toast(activity, R.string.sample_list_load_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void channelImagesAreKeptAsFilesAndShown() throws Exception {
        CategoryActivity activity = Device.login().get();
        // Both must hold at once: no image task is left, and the first News channel's image view
        // has a drawable.
        Device.until(() -> ImageLoadTask.tasks.isEmpty()
                && ((ImageView) grid(activity, 0).getChildAt(0).findViewById(R.id.channel_img)).getDrawable() != null);
        // Files are kept under the app directory by their URL path from /AAA/ on, so ch101's image
        // lands at /AAA/img/ch101.png.
        assertTrue(new File(ViewUtils.getDirPath(activity, "/AAA/img/ch101.png")).length() > 0);
        // the channel that is not enabled shows its thumbnail
        assertTrue(new File(ViewUtils.getDirPath(activity, "/AAA/img/ch202_d.png")).exists());
    }

    @Test
    public void imageLoadReusesTheFileWithinAMinute() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = SERVER + "img/reuse.png";
        // doInBackground is called directly, on the test thread, so the fetch and the file write
        // are done before the next line; no view is given.
        new ImageLoadTask(context, null, url).doInBackground(url);
        File file = new File(ViewUtils.getDirPath(context, "/AAA/img/reuse.png"));
        // lastUpdateTimes maps each URL to the time of its last fetch; the unboxing throws if the
        // first load recorded nothing.
        long fetched = ImageLoadTask.lastUpdateTimes.get(url);
        assertTrue(file.length() > 0);
        // A few milliseconds pass, so a second fetch would record a later time; an unchanged time
        // shows that the kept file was reused.
        Thread.sleep(5);
        new ImageLoadTask(context, null, url).doInBackground(url);
        assertEquals(fetched, (long) ImageLoadTask.lastUpdateTimes.get(url));
        // over a minute later the server, which answers no 304, is asked again: its image replaces the kept one
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The kept file is overwritten with a 1 by 1 image, so a fresh fetch shows up in the
            // width.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Dating the last fetch 61000 ms back puts it past the one-minute window, so the next load
        // asks the server again.
        ImageLoadTask.lastUpdateTimes.put(url, fetched - 61000);
        new ImageLoadTask(context, null, url).doInBackground(url);
        assertTrue(ImageLoadTask.lastUpdateTimes.get(url) >= fetched);
        // The server's image is 96 pixels wide; a width of 1 would mean the overwritten file was
        // kept.
        assertEquals(96, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }

    @Test
    public void selectingAChannelPlaysWhatItsClipsAllow() throws Exception {
        CategoryActivity activity = Device.login().get();
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.player_view));
        int[] releases = {0};
        // The player is replaced by one that only counts release calls, so the test can see when a
        // stream is let go.
        activity.playerManager = new VideoPlayer(activity) {
            @Override
            public void release() {
                releases[0]++;
            }
        };

        // In category 1, channel 1 is unavailable and channel 2 is coming soon; each gives its own
        // toast.
        select(activity, 1, 1);
        assertEquals(toast(activity, R.string.msg_selected_channel_no_available), ShadowToast.getTextOfLatestToast());
        select(activity, 1, 2);
        assertEquals(toast(activity, R.string.coming_soon), ShadowToast.getTextOfLatestToast());

        select(activity, 0, 0);
        // The SD stream plays first, with a time parameter appended to its URL.
        assertTrue(video.getVideoURIString().startsWith(SERVER + "stream/ch101_sd.mp4?time="));
        assertEquals(101, activity.currentProgram.index);
        // The first selection released nothing, but each later one releases once, even for the
        // same channel: 1 after this, 2 after channel 1.
        select(activity, 0, 0);
        assertEquals(1, releases[0]);

        select(activity, 0, 1);
        assertTrue(video.getVideoURIString().startsWith(SERVER + "stream/ch102_a_sd.mp4?time="));
        assertEquals(2, releases[0]);

        // Channel 0 of category 1 is a page: it opens as an ACTION_VIEW intent for SERVER plus
        // tv.html rather than in the player.
        select(activity, 1, 0);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(SERVER + "tv.html", page.getDataString());
    }

    @Test
    public void playerControlsFollowTheVideo() throws Exception {
        CategoryActivity activity = Device.login().get();
        select(activity, 0, 0);
        VideoView videoView = activity.findViewById(R.id.player_view);
        ShadowVideoView video = shadowOf(videoView);
        TextView info = activity.findViewById(R.id.info_tv);

        // Robolectric's VideoView prepares nothing itself, so the prepared callback is fired by
        // hand with a new MediaPlayer.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        Device.until(() -> video.getCurrentVideoState() == ShadowVideoView.START);

        // A tap shows info_tv, whose text then fills in as speed in kbps and maximum in Mbps; the
        // pattern lets either number be negative.
        videoView.performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        Device.until(() -> info.getText().toString().matches("Speed: -?\\d+ kbps Max: -?\\d+ Mbps"));

        Switch hd = activity.findViewById(R.id.toogle_hd);
        // Turning on HD switches the same channel to its hd URL.
        hd.performClick();
        assertTrue(video.getVideoURIString().startsWith(SERVER + "stream/ch101_hd.mp4?time="));

        // Retry leaves the video stopped with the same hd URL loaded.
        activity.findViewById(R.id.retry_button).performClick();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertTrue(video.getVideoURIString().startsWith(SERVER + "stream/ch101_hd.mp4?time="));

        // A player error brings up the retry button and the controls.
        video.getOnErrorListener().onError(new MediaPlayer(), 1, 0);
        Device.until(() -> activity.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls_root).getVisibility());
        activity.playerManager.stop();
    }

    @Test
    public void optionsMenuShowsInfoAndRefreshes() throws Exception {
        ActivityController<CategoryActivity> controller = Device.login();
        CategoryActivity activity = controller.get();
        // The info dialog shows version 1.0, and its close button dismisses it.
        shadowOf(activity).clickMenuItem(R.id.info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("1.0", ((TextView) info.findViewById(R.id.version)).getText().toString());
        info.findViewById(R.id.close).performClick();
        assertFalse(info.isShowing());

        // The old adapter is kept so that a refresh shows up as a different adapter object.
        ListAdapter before = ((ListView) activity.findViewById(R.id.category_list)).getAdapter();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AdsWebView ads = activity.findViewById(R.id.custom_adView);
        // Refresh leaves the ads refresh thread running and loads the ads URL, which ends with the
        // user id and token from AppState.config.
        assertTrue(ads.refreshThread.isAlive());
        assertTrue(shadowOf(ads).getLastLoadedUrl().startsWith("https://aaa1.service.example/AAA/vs/mb_ads.php?saction=getAds&time="));
        assertTrue(shadowOf(ads).getLastLoadedUrl().endsWith("&aaa_user_id=" + AppState.config.userId + "&aaa_token=" + AppState.config.aaaToken));
        Device.until(() -> ((ListView) activity.findViewById(R.id.category_list)).getAdapter() != before);
        // Tearing the activity down must end the refresh thread; join waits up to 3000 ms for it.
        controller.pause().stop().destroy();
        ads.refreshThread.join(3000);
        assertFalse(ads.refreshThread.isAlive());
    }

    /**
     * Formats a Wi-Fi dialog row as name, colon, value, as the assertions write it.
     */
    static String row(Dialog dialog, int position) {
        LoginInfo info = (LoginInfo) ((ListView) dialog.findViewById(R.id.wifi_attr_list)).getAdapter().getItem(position);
        return info.name + ": " + info.value;
    }

    @Test
    public void navigationItemOpensTheWifiDialog() throws Exception {
        CategoryActivity activity = Device.login().get();
        Device.joinWifi("north_net_5g", 5180);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is locked closed, so the dialog is reached by running menu item 0's
        // identifier action.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        NavigationView navigation = activity.findViewById(R.id.activity_main_navigation_view);
        assertTrue(navigation.getMenu().performIdentifierAction(navigation.getMenu().getItem(0).getItemId(), 0));
        Device.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView rows = dialog.findViewById(R.id.wifi_attr_list);
        Device.until(() -> rows.getAdapter() != null);
        // On north_net_5g at 5180 MHz there are five rows, the band reading 5G. After a switch to
        // mefi_guest and a refresh, it reads Guest.
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("Network type: WIFI", row(dialog, 0));
        assertEquals("On the service Wi-Fi: Yes", row(dialog, 1));
        assertEquals("Connection: 5G", row(dialog, 2));
        assertEquals("Bandwidth: 54 Mbps", row(dialog, 3));
        assertTrue(((LoginInfo) rows.getAdapter().getItem(4)).selected);

        Device.joinWifi("mefi_guest", 2437);
        ListAdapter before = rows.getAdapter();
        dialog.findViewById(R.id.refresh_btn).performClick();
        // refresh_btn installs a new adapter, so a changed adapter object shows that the refresh
        // is done.
        Device.until(() -> rows.getAdapter() != before);
        assertEquals("Connection: Guest", row(dialog, 2));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void wifiBandFollowsTheFrequency() throws Exception {
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // The profile names north_net, so only the joined frequency decides the band row.
        AppState.networkInfo = new app.model.Profile();
        AppState.networkInfo.ssid = "north_net";
        // Frequency and expected band go in pairs: 5000 gives 5G, 4999 and 2000 give 2.4G, and
        // 1999 gives mefi_type_hi, so the bounds sit at 5000 and 2000.
        int[] frequencies = {5000, 4999, 2000, 1999};
        int[] bands = {R.string.mefi_type_5g, R.string.mefi_type_2_4g, R.string.mefi_type_2_4g, R.string.mefi_type_hi};
        for (int i = 0; i < frequencies.length; i++) {
            Device.joinWifi("north_net", frequencies[i]);
            CategoryActivity.WifiInfoTask task = activity.new WifiInfoTask(new Dialog(activity), null);
            // doInBackground runs on the test thread and fills items without the dialog being
            // shown.
            task.doInBackground();
            assertEquals(activity.getString(bands[i]), ((LoginInfo) task.items.get(2)).value);
        }
        // With no profile, row 1 (service Wi-Fi) reads no, and 4 rows are built instead of 5.
        AppState.networkInfo = null;
        CategoryActivity.WifiInfoTask task = activity.new WifiInfoTask(new Dialog(activity), null);
        task.doInBackground();
        assertEquals(activity.getString(R.string.no), ((LoginInfo) task.items.get(1)).value);
        assertEquals(4, task.items.size());
    }

    @Test
    public void landscapeGoesFullScreenAndPortraitRestores() throws Exception {
        ActivityController<CategoryActivity> controller = Device.login();
        CategoryActivity activity = controller.get();
        View root = activity.findViewById(R.id.root);
        int height = root.getLayoutParams().height;

        // setQualifiers changes the configuration and configurationChange passes it on; the same
        // activity object's views are checked afterwards, so it adapts in place.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, activity.findViewById(R.id.category_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        // In landscape the root takes the full height and the list, banner and action bar are
        // hidden, with SYSTEM_UI_FLAG_FULLSCREEN set.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().height);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.category_list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // The action bar is awaited, while the other views are checked at once.
        Device.until(() -> activity.getSupportActionBar().isShowing());
        // Back in portrait the root regains its earlier height and no system UI flags remain.
        assertEquals(height, root.getLayoutParams().height);
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void quittingLogsOutAndClearsTheServiceNetworks() throws Exception {
        ActivityController<CategoryActivity> controller = Device.login();
        CategoryActivity activity = controller.get();
        String token = AppState.config.aaaToken;
        int user = AppState.config.userId;
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Of these two networks, north_net is removed by the end and home stays.
        for (String ssid : new String[]{"\"north_net\"", "\"home\""}) {
            WifiConfiguration network = new WifiConfiguration();
            network.SSID = ssid;
            wifi.addNetwork(network);
        }

        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.req_quit_app), shadowOf(quit).getMessage().toString());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm click's work is posted; idling runs it before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(AppState.config);
        assertTrue(activity.isFinishing());
        List<String> stopped = new ArrayList<>();
        // Each stop request is taken in turn until null, so every stopped service is listed.
        for (Intent service; (service = shadowOf(activity.getApplication()).getNextStoppedService()) != null; ) {
            stopped.add(service.getComponent().getClassName());
        }
        assertTrue(stopped.contains(WifiConnectService.class.getName()));
        // The server's answer to a keep request with the old user id and token must be exactly
        // this line, CRLF included.
        assertEquals("{\"result\":0}\r\n", new HttpHelper().postForm("https://aaa1.service.example:443/AAA/vs/vs_login.php",
                new java.util.HashMap<String, String>() {{ put("saction", "keep"); put("aaa_user_id", "" + user); put("aaa_token", token); }}));

        // After destroy, home is the only one of the two added networks left.
        controller.pause().stop().destroy();
        List<WifiConfiguration> left = wifi.getConfiguredNetworks();
        assertEquals(1, left.size());
        assertEquals("\"home\"", left.get(0).SSID);
    }

    @Test
    public void bannerShowsAndTheAdsPageReportsItsPause() throws Exception {
        CategoryActivity activity = Device.login().get();
        // The banner adView shows while the custom ads WebView stays gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        AdsWebView ads = activity.findViewById(R.id.custom_adView);
        assertEquals(View.GONE, ads.getVisibility());

        // The ads view is set up and loaded by hand so that its JavaScript interface named app can
        // be read from the shadow.
        ads.initWebView();
        ads.loadUrl(ads.buildAdsUrl());
        AdsWebView.JsBridge page = (AdsWebView.JsBridge) shadowOf(ads).getJavascriptInterface("app");
        // applyPauseState calls jsPause(1) or jsPause(0) until the page confirms that state
        // through receivePause, and after that only jsPaused(): for 1 it goes jsPause(1), then
        // jsPaused(), and likewise for 0.
        ads.applyPauseState(true);
        assertEquals("javascript:jsPause(1)", shadowOf(ads).getLastLoadedUrl());
        page.receivePause("1");
        ads.applyPauseState(true);
        assertEquals("javascript:jsPaused()", shadowOf(ads).getLastLoadedUrl());
        ads.applyPauseState(false);
        assertEquals("javascript:jsPause(0)", shadowOf(ads).getLastLoadedUrl());
        page.receivePause("0");
        ads.applyPauseState(false);
        assertEquals("javascript:jsPaused()", shadowOf(ads).getLastLoadedUrl());
    }

    @Test
    public void videoItemStampsItsUris() {
        // A time stamp is appended with ? when the URI has no query, as for h/a.m3u8, and with &
        // when it has one, as for h/a?x=1.
        CategoryActivity.VideoItem item = new CategoryActivity.VideoItem("t", null, null, null, false, "h/a.m3u8", "h/a?x=1", "mp4", null);
        assertTrue(item.sdUri.matches("h/a\\.m3u8\\?time=\\d+"));
        assertTrue(item.hdUri.matches("h/a\\?x=1&time=\\d+"));
        // A URI that begins with ? still gets ? appended, so a question mark at index 0 does not
        // count as a query.
        assertTrue(new CategoryActivity.VideoItem("t", null, null, null, false, "?a", "?a", "mp4", null).sdUri.matches("\\?a\\?time=\\d+"));
    }

    @Test
    public void playerTreatsBlankUriListsAsEmpty() {
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
        // isEmpty is true for null, for no entries, and when every entry is null or blank; a
        // single non-blank entry makes it false.
        assertTrue(activity.playerManager.isEmpty(null));
        assertTrue(activity.playerManager.isEmpty(new String[0]));
        assertTrue(activity.playerManager.isEmpty(new String[]{null, " "}));
        assertFalse(activity.playerManager.isEmpty(new String[]{" ", "a"}));
    }

    @Test
    public void connectivityWhilePausedConnectsAsGuestThenRefreshesTheSession() throws Exception {
        ActivityController<CategoryActivity> controller = Device.login();
        CategoryActivity activity = controller.get();
        // While paused, a connectivity broadcast with no active network leads the activity to
        // start the guest service.
        controller.pause();
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(Device.scanned("mefi_guest", "[ESS]")));
        Device.setActiveNetwork(0, null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.until(() -> Device.startedService("ACTION_GUEST") != null);

        // networkInfo is cleared so the check below shows that result 1 from the guest service
        // loads the profile again.
        AppState.networkInfo = null;
        ((ResultReceiver) Device.startedService("ACTION_GUEST").getParcelableExtra("receiver")).send(1, new Bundle());
        Device.until(() -> Device.startedService("ACTION_NORMAL_PREFER") != null);
        // After that result, wifiConnected is set, the profile names north_net, needsWifiCheck is
        // cleared and the normal-prefer service is started.
        assertTrue(activity.wifiConnected);
        assertEquals("north_net", AppState.networkInfo.ssid);
        assertFalse(activity.needsWifiCheck);

        // Cleared so the next lookup can find only an intent started after the mobile broadcast.
        shadowOf(activity.getApplication()).clearStartedServices();
        // A mobile connection also leads to a normal-prefer start.
        Device.setActiveNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.until(() -> Device.startedService("ACTION_NORMAL_PREFER") != null);
    }

    @Test
    public void cannotConnectDismissesTheProgressAndRefreshesTheWifiDialog() throws Exception {
        CategoryActivity activity = Device.login().get();
        // Starts the normal-prefer service, whose receiver is answered by hand below.
        activity.connectNormalPrefer(activity);
        NavigationView navigation = activity.findViewById(R.id.activity_main_navigation_view);
        navigation.getMenu().performIdentifierAction(navigation.getMenu().getItem(0).getItemId(), 0);
        ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.wifi_attr_list);
        Device.until(() -> rows.getAdapter() != null);
        ListAdapter before = rows.getAdapter();
        // A progress dialog is put in place by hand so that its dismissal can be seen.
        activity.progressDialog = new ProgressDialog(activity);
        activity.progressDialog.show();
        // Result 3 from the service dismisses and clears the progress dialog, toasts the connect
        // failure and rebuilds the open Wi-Fi dialog's rows.
        Dialog progress = activity.progressDialog;

        ((ResultReceiver) Device.startedService("ACTION_NORMAL_PREFER").getParcelableExtra("receiver")).send(3, new Bundle());
        Device.until(() -> rows.getAdapter() != before);
        assertFalse(progress.isShowing());
        assertNull(activity.progressDialog);
        assertEquals(activity.getString(R.string.err_fail_connect_mekongfi_hi), ShadowToast.getTextOfLatestToast());
    }
}

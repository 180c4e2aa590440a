/*
 * Shows a drawer-based screen listing channel categories fetched from a remote AAA form endpoint,
 * alongside a banner or custom ad view and an embedded player. onCreate registers a connectivity
 * receiver, sets up the drawer and player, then calls loadContent, which asks KeepSessionService
 * to check the session and starts CategoryLoadTask to fill the category list. The service answers
 * through onResult on the main thread, which may reload content, replay a pending retry, refresh
 * the session, or return to login. Boolean fields such as loading, needsWifiCheck and
 * activityPaused are shared between lifecycle callbacks, the receiver and the background tasks.
 * The nested MediaItem types build playback intents for a single URI, an SD/HD video, or a
 * playlist.
 */
package com.calrevex.ott.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import app.media.AaaClient;
import app.media.AppState;
import app.media.CallbackReceiver;
import app.media.CategoryAdapter;
import app.media.HttpHelper;
import app.media.ResultHandler;
import app.media.WifiException;
import app.media.WifiHelper;
import app.media.WifiListAdapter;
import app.model.Catalog;
import app.model.LoginInfo;
import app.model.Profile;
import app.model.Program;
import app.model.Settings2;
import app.player.PlayerBase;
import app.ui.BannerAdListener;
import app.ui.ChannelDrawerToggle;
import app.ui.ChannelSelectHandler;
import app.ui.DismissClickListener;
import app.ui.NavigationHolder;
import app.ui.OttBaseActivity;
import app.ui.util.ViewUtils;

import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.calrevex.ott.AdsWebView;
import com.calrevex.ott.KeepSessionService;
import com.calrevex.ott.OTTApplication;
import com.calrevex.ott.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * An activity for selecting from a list of media samples.
 */
public class CategoryActivity extends OttBaseActivity implements CallbackReceiver.ResultListener {
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;

    public AdView adView;
    public PlayerBase playerManager;

    public static final int CATEGORY_NONE = 0;
    /**
     * Value 2 picks the category_activity3 layout in onCreate and is also passed to
     * PlayerBase.create; any other value picks category_activity.
     */
    public int layoutType = 2;

    /**
     * Copied from AppState.session in onCreate, and again in onResume while still null;
     * CategoryLoadTask only fetches when this is non-null and otherwise reports failure.
     */
    public WifiException vsServer = null;
    // network state change
    public BroadcastReceiver networkReceiver;
    public ProgressDialog progressDialog;
    public Button retryButton;
    public boolean wifiConnected = false;
    /**
     * Set true by loadContent; onResult only calls loadContent while this is false, and onCreate
     * clears it right before its own call.
     */
    public boolean loading = false;
    /**
     * Set by ConnectivityReceiver when it schedules a delayed check, so repeated broadcasts don't
     * schedule more; cleared by SessionRefreshTask or by the delayed check itself, and onResult
     * code 1 starts a SessionRefreshTask while it is set.
     */
    public boolean needsWifiCheck = false;
    /**
     * True between onPause and onResume; ConnectivityReceiver ignores broadcasts unless this is
     * true.
     */
    public boolean activityPaused = false;
    /**
     * Chooses which of the two ad views setAdVisible may show: the AdView when true, the custom ad
     * view when false.
     */
    public boolean showStandardAd = true;
    public Program currentProgram = null;

    /**
     * Reloads the profile with the stored user id and token and keeps it in AppState.networkInfo
     * only when it is enabled; any exception is swallowed so connectNormalPrefer still runs, and
     * needsWifiCheck is then cleared so the receiver can schedule another check.
     */
    public class SessionRefreshTask extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... args) {
            try {
                // refresh
                AaaClient client = AppState.aaaClient;
                Settings2 user = AppState.config;
                Profile info = client.getWifiInfo(user.userId, user.aaaToken);
                if (info.enabled) AppState.networkInfo = info;  // refresh
            }
            catch (Exception ex) {
                ex.getMessage();
            }
            connectNormalPrefer(CategoryActivity.this);
            needsWifiCheck = false;
            return null;
        }

        public void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        public void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Builds the name/value rows for the info dialog on a background thread, then binds them to
     * the dialog's list in onPostExecute; the handler is passed through to WifiListAdapter.
     */
    public class WifiInfoTask extends AsyncTask<String, String, String> {
        public Dialog infoDialog;
        public List items = new ArrayList();
        public Handler handler;

        public WifiInfoTask(Dialog dialog, Handler handler) {
            this.infoDialog = dialog;
            this.handler = handler;
        }

        @Override
        public String doInBackground(String... args) {
            LoginInfo aInfo;
            aInfo = new LoginInfo();
            aInfo.name = getString(R.string.network_type);
            aInfo.value = WifiHelper.getActiveNetworkTypeName(context);
            items.add(aInfo);

            // When none of the three checks holds, only a "no" row is added and the connection
            // type row is skipped.
            boolean isMefiSaved = WifiHelper.isConnectedToSavedNetwork(context);
            boolean isMefiStored = WifiHelper.isConnectedToStoredNetwork(context);
            boolean isMefiGuest = WifiHelper.isConnectedToGuestNetwork(context);
            if (!isMefiSaved  && !isMefiStored && !isMefiGuest) {
                aInfo = new LoginInfo();
                aInfo.name = getString(R.string.using_mefi);
                aInfo.value = getString(R.string.no);
                items.add(aInfo);
            } else {
                aInfo = new LoginInfo();
                aInfo.name = getString(R.string.using_mefi);
                aInfo.value = getString(R.string.yes);
                items.add(aInfo);
                aInfo = new LoginInfo();
                aInfo.name = getString(R.string.connection);

                String mefiType = "";
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifiManager.getConnectionInfo();
                // frequency of the connected access point
                int frequency = 0;
                // WifiInfo.getFrequency exists only from API 21, so older devices search the scan
                // results for the one whose SSID, wrapped in double quotes as getSSID returns it,
                // matches; with no match frequency stays 0.
                if (Util.SDK_INT < 21) {
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    for (ScanResult result : scanResults) {
                        if (("\"" + result.SSID + "\"").equals(info.getSSID())) {
                            frequency = result.frequency;
                            break;
                        }
                    }
                } else {
                    frequency = info.getFrequency();
                }
                // Saved and stored networks are classed by frequency alone: 5180 MHz gives the 5G
                // string, 2437 MHz the 2.4G string, and 0 (no match found) the hi string; only the
                // guest case skips frequency.
                if (isMefiSaved) {
                    if (frequency >= 5000) mefiType = getString(R.string.mefi_type_5g);
                    else if (frequency >= 2000) mefiType = getString(R.string.mefi_type_2_4g);
                    else mefiType = getString(R.string.mefi_type_hi);
                }
                else {
                    if (isMefiStored) {
                        if (frequency >= 5000) mefiType = getString(R.string.mefi_type_5g);
                        else if (frequency >= 2000) mefiType = getString(R.string.mefi_type_2_4g);
                        else mefiType = getString(R.string.mefi_type_hi);
                    } else {
                        mefiType = getString(R.string.mefi_type_guest);
                    }
                }
                aInfo.value = mefiType;
                items.add(aInfo);
            }

            aInfo = new LoginInfo();
            aInfo.name = getString(R.string.avaialable_bw);
            int bw = WifiHelper.getWifiLinkSpeed(context);
            // A link speed of -1 or lower shows the speed_known string; 72, for example, is
            // formatted into the mbps string.
            aInfo.value = bw > -1 ? getString(R.string.mbps, bw) : getString(R.string.speed_known);
            items.add(aInfo);
            
            aInfo = new LoginInfo();
            aInfo.name = getString(R.string.network);
            aInfo.value = getString(R.string.net_switch);
            // The last row is the only one marked selected.
            aInfo.selected = true;
            items.add(aInfo);
            return null;
        }

        public void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground has filled items.
            WifiListAdapter listAdapter = new WifiListAdapter(context, items, handler);

            ListView listView = infoDialog.findViewById(R.id.wifi_attr_list);
            if (listView != null) {
                listView.setAdapter(listAdapter);
            }
            listView.invalidate();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Codes 3 (no server connection) and 1 (wifi connected) both dismiss and drop the progress
        // dialog, reload content unless a load has already started, and replay the pending action
        // by clicking retryButton.
        if (resultCode == 3) {   // can't connect to server
            final String check = "Timeout wifiProgDailog: " + progressDialog;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Toast.makeText(context, R.string.err_fail_connect_mekongfi_hi, Toast.LENGTH_LONG).show();
            if (!loading) {
                loadContent();
            }
            if (retryButton != null) retryButton.callOnClick();
        } else if (resultCode == 1) {   // wifi connection made
            wifiConnected = true;
            final String check = "wifiProgDailog: " + progressDialog;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (!loading) {
                loadContent();
            }
            // retry earlier command
            if (retryButton != null) retryButton.callOnClick();
            // A connectivity check was pending when the connection arrived, so the session profile
            // is refreshed now.
            if (needsWifiCheck) new SessionRefreshTask().execute();
        } else if (resultCode == 1003) {
            // Code 1003 means the session must be redone: it is cleared, storage is re-created,
            // the session service is stopped, and LoginActivity is started with CLEAR_TOP before
            // this activity finishes.
            Toast.makeText(this, getString(R.string.msg_relogin), Toast.LENGTH_LONG).show();
            // start LoginActivity and logout
            clearSession();

            // new session & workers
            OTTApplication.instance.initStorage();

            // stop service
            stopService(new Intent(this, KeepSessionService.class));

            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited context field is used later by the tasks, dialogs and receivers of this
        // class.
        context = this;

        setContentView(layoutType == 2 ? R.layout.category_activity3 : R.layout.category_activity);

        Intent intent = getIntent();

        vsServer = AppState.session;

        // dynamically detect network change
        networkReceiver  = new ConnectivityReceiver();
        IntentFilter inFilter = new IntentFilter();
        inFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(networkReceiver,  inFilter);

        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView =  findViewById(R.id.activity_main_navigation_view);
        if (navigationView != null) navigationView.setItemIconTintList(null);
        final String dLog = "Drawer: " + navigationView + " " + drawerLayout;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        if (drawerLayout != null) {
            // The drawer is locked closed, so it cannot be swiped open even though the toggle is
            // attached below.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (navigationView != null) {
                navigationView.setNavigationItemSelectedListener(new NavigationHolder(this, navigationView));
            }
        }
        // update information
        if (navigationView != null) {
            View headerLayout = navigationView.getHeaderView(0);
            TextView displayName = headerLayout.findViewById(R.id.navigation_drawer_account_information_display_name);
            if (displayName != null && AppState.config != null) {
                final String check = "check: " + displayName + " " + AppState.config.userId;
                // The header shows customerId, not userId, and is skipped when AppState.config is
                // null.
                displayName.setText(getString(R.string.display_user_id, "" + AppState.config.customerId));
            }
        }

        // hamburger title
        ChannelDrawerToggle toggle = new ChannelDrawerToggle(this, this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerToggle = toggle;
        if (drawerLayout != null) {
            drawerLayout.addDrawerListener(toggle);
        }
        // dual screen
        if (playerManager ==  null) {
            // The player is created once per activity instance with the same layoutType that chose
            // the layout.
            playerManager = PlayerBase.create(layoutType, this);
        }
        // display category
        loading = false;
        loadContent();
    }

    /**
     * Loads the banner ad if the layout has one, asks KeepSessionService to run
     * ACTION_CHECK_SESSION with a receiver that reports back to onResult, and starts a fresh
     * CategoryLoadTask; each call sends a new service command and a new task.
     */
    public final void loadContent() {
        loading = true;
        
        adView = findViewById(R.id.adView);
        AdRequest adRequest;

        // start session service - get license codes first
        if (adView != null) {
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new BannerAdListener(this));
        }
        Intent ssvc = new Intent(this, KeepSessionService.class);
        Bundle bundle = new Bundle();
        // Binding the handler to the main looper makes onResult run on the UI thread, where it may
        // touch views and dialogs.
        CallbackReceiver mReceiver = new ResultHandler(new Handler(Looper.getMainLooper()));
        mReceiver.listener = this;
        bundle.putParcelable("receiver", mReceiver);
        bundle.putString("action", "ACTION_CHECK_SESSION");
        ssvc.putExtras(bundle);
        startService(ssvc);
        new CategoryLoadTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    public class CategoryLoadTask extends AsyncTask <String, String, Object> {

        public boolean failed = false;

        /**
         * Returns the catalog only when it has at least one item; otherwise sets failed and
         * returns whatever was parsed, possibly null.
         */
        @Override
        public Object doInBackground(String... args) {
            Catalog catalog = null;
            final String check = "vs_server: " + vsServer;
            if (vsServer != null) {
                if (AppState.aaaClient != null && AppState.config != null) {
                    AaaClient client = AppState.aaaClient;
                    Settings2 user = AppState.config;
                    HashMap<String, String> paramMap = new HashMap<>();
                    paramMap.put("saction", "getAllCategoryWithChannel2");
                    if (user != null) {
                        paramMap.put("aaa_user_id", "" + user.userId);
                        paramMap.put("aaa_token", user.aaaToken);
                    }
                    paramMap.put("type", "sd");
                    String response = client.postForm("https://aaa1.ott-service.example:443/AAA/vs/category.php", paramMap);
                    // A null or empty response, or a parse exception, leaves catalog null.
                    if (response != null && response.length() > 0) {
                        try {
                            catalog = ViewUtils.parseCategories(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Success requires at least one item. Otherwise failed is set, but a non-null
                // catalog is still returned so its error message can be shown.
                if (catalog != null && catalog.items != null && catalog.items.size() != 0) {
                    return catalog;
                }
            }
            failed = true;
            return catalog;
        }

        @Override
        public void onPostExecute(Object result) {
            Catalog categList = (Catalog) result;
            // With failed set, short-circuiting skips reading errorMessage from a null result; a
            // server error message is preferred over the generic load error text.
            if (failed || categList.errorMessage != null) {
                ((categList != null && categList.errorMessage != null)
                        ? Toast.makeText(getApplicationContext(), categList.errorMessage, Toast.LENGTH_LONG)
                        : Toast.makeText(getApplicationContext(), R.string.sample_list_load_error, Toast.LENGTH_LONG))
                        .show();
            }
            // Items are bound even after a failure, so a catalog with an error message and an
            // empty list shows the toast and clears the list.
            if (categList != null && categList.items != null) {
                ListView listView = CategoryActivity.this.findViewById(R.id.category_list);
                CategoryAdapter adapter = new CategoryAdapter(CategoryActivity.this,
                        categList.items, new ChannelSelectHandler(CategoryActivity.this));
                final String dLog = listView + " " + adapter;
                listView.setAdapter(adapter);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.sample_chooser_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.info:
                // Builds a non-cancelable info dialog showing the app version; its width is made
                // MATCH_PARENT by applying the copied layout params after show().
                final Dialog infoDialog = new Dialog(this);
                infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                infoDialog.setContentView(R.layout.info_dialog);
                infoDialog.setCancelable(false);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(infoDialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                TextView version = infoDialog.findViewById(R.id.version);
                if (version != null) {
                    try {
                        // If the package lookup fails, the version text is left unchanged.
                        PackageInfo info = context.getPackageManager().getPackageInfo(getPackageName(), 0);
                        version.setText(info.versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                Button closeBtn = infoDialog.findViewById(R.id.close);
                if (closeBtn != null) closeBtn.setOnClickListener(new DismissClickListener(this, infoDialog));
                infoDialog.show();
                infoDialog.getWindow().setAttributes(lp);

                break;
            case R.id.refresh:
                // Refresh reloads only the categories; the session check in loadContent is not
                // repeated.
                new CategoryLoadTask().execute();
                AdsWebView cad = findViewById(R.id.custom_adView);
                if (cad != null) {
                    Settings2 user = AppState.config;
                    if (user != null) {
                        cad.setAaaUser(user);
                        // restart the ad refresh only when no refresh thread exists
                        synchronized (cad) {
                            if (cad.refreshThread == null) {
                                cad.destroyed = false;
                                cad.paused = false;
                                cad.initWebView();
                                String url = cad.buildAdsUrl();
                                cad.webView.loadUrl(url);
                                final String dLog = "url: " + url + " " + cad.refreshThread;
                                Thread thread = cad.refreshThread;
                                if (thread != null) {
                                    thread.start();
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * At most one ad view is shown: visible with showStandardAd true shows only the AdView, with
     * it false only the custom view, and visible false hides both.
     */
    public final void setAdVisible(boolean visible) {
        View adView = findViewById(R.id.adView);
        if (adView != null) {
            if (visible && showStandardAd) {
                adView.setVisibility(View.VISIBLE);

            } else {
                adView.setVisibility(View.GONE);
            }
        }
        View cuAdView = findViewById(R.id.custom_adView);
        if (cuAdView != null) {
            if (visible && !showStandardAd) {
                cuAdView.setVisibility(View.VISIBLE);
            } else {
                cuAdView.setVisibility(View.GONE);
            }
        }
    }

    public final void setCategoryListVisible(boolean visible) {
        View categList = findViewById(R.id.category_list);
        if (categList != null) {
            categList.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(true);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            if (size.x > size.y) {   // landscape
                // hide category list and ad view
                setCategoryListVisible(false);
                setPaused(false);
                setAdVisible(false);
            } else {    // portrait
                // show category list and ad view
                setCategoryListVisible(true);
                setPaused(true);
                setAdVisible(true);
            }
            if (playerManager != null) playerManager.enterFullscreen();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setFullscreen(false);
            setPaused(true);
            // show category list
            setCategoryListVisible(true);
            // show ad view
            setAdVisible(true);
            if (playerManager != null) playerManager.exitFullscreen();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The session may have been set in AppState while this activity was in the background.
        if (vsServer == null) {
            vsServer = AppState.session;
        }
        if (this.playerManager != null) this.playerManager.resume();
        // Clearing the flag makes ConnectivityReceiver ignore broadcasts while the activity is in
        // the foreground.
        activityPaused = false;
        setAdVisible(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.playerManager != null) this.playerManager.pause();
        activityPaused = true;
        setAdVisible(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playerManager != null) this.playerManager.stop();
    }

    @Override
    public void onDestroy() {
        // The ad refresh thread may be waiting on cad.lock, so destroyed is set, paused cleared
        // and notifyAll called under that lock to let it wake and finish before the web view is
        // stopped.
        AdsWebView cad = findViewById(R.id.custom_adView);
        if (cad != null) {
            cad.applyPauseState(true);
            // wake up the refresh thread so that it can finish
            synchronized (cad.lock) {
                cad.destroyed = true;
                cad.paused = false;
                cad.lock.notifyAll();
            }
            cad.webView.stopLoading();
            cad.webView.loadUrl("");
        }

        // The session service is stopped and the receiver unregistered before super.onDestroy().
        stopService(new Intent(this, KeepSessionService.class));
        if (networkReceiver != null) unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    /**
     * Left empty, so every title change sent to this activity is ignored.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    /*---------------------------------------------------------------------------------------------*/
    // Track network connection (wifi)

    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Locks this receiver instance so overlapping broadcasts are handled one at a time.
            synchronized (this) {   // simple critical section
                if (!activityPaused) return;

                ConnectivityManager cm =
                        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                // A switch to wifi does nothing; losing the network or moving to a non-wifi one
                // schedules a single delayed check.
                if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI) {

                    if (needsWifiCheck) return;
                    /*
                     * check the available networks again after a delay
                     */
                    needsWifiCheck = true;
                    // The Handler uses the looper of the receiving thread, the main thread for a
                    // receiver registered this way, so the check runs there 5000 ms later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean mefiAvailable = false;
                            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                            List<ScanResult> results = wifiManager.getScanResults();
                            // Any scan result with a guest SSID counts as available.
                            for (ScanResult result : results) {
                                if (WifiHelper.isGuestSsid(result.SSID)) {
                                    mefiAvailable = true;
                                    break;
                                }
                            }
                            if (mefiAvailable) {
                                // With an empty active network type name, connectAsGuest is called
                                // and needsWifiCheck stays set; on a network that is neither saved
                                // nor stored, SessionRefreshTask runs and clears the flag when it
                                // ends; every other path clears it below.
                                if ("".equals(WifiHelper.getActiveNetworkTypeName(CategoryActivity.this))) {
                                    connectAsGuest(CategoryActivity.this);
                                    return;
                                } else {
                                    if (!WifiHelper.isConnectedToSavedNetwork(CategoryActivity.this) &&
                                            !WifiHelper.isConnectedToStoredNetwork(CategoryActivity.this)) {
                                        new SessionRefreshTask().execute();
                                        return;
                                    }
                                }
                            }

                            /* guest wifi becomes unavailable or auto connected to saved wifi */
                            needsWifiCheck = false;
                        }
                    }, 5000);
                }
            }
        }
    }
    /**
     * Describes something to play and builds the intent that opens it; title and extension are
     * accepted but not stored. DRM extras are added only when drmSchemeUuid is non-null, and all
     * three subclasses pass null.
     */
    public static abstract class MediaItem {
        public final UUID drmSchemeUuid;
        public final String drmLicenseUrl;
        public final String[] drmKeyRequestProperties;
        public final boolean preferExtensionDecoders;

        public MediaItem(
                String title, UUID drmSchemeUuid, String drmLicenseUrl,
                String[] drmKeyRequestProperties, boolean preferExtensionDecoders, String extension) {
            this.drmSchemeUuid = drmSchemeUuid;
            this.drmLicenseUrl = drmLicenseUrl;
            this.drmKeyRequestProperties = drmKeyRequestProperties;
            this.preferExtensionDecoders = preferExtensionDecoders;
        }

        /**
         * Targets PlayerBase with the decoder preference; subclasses either extend this intent or
         * replace it.
         */
        public Intent buildIntent(Context context) {
            Intent intent = new Intent(context, PlayerBase.class);
            intent.putExtra("prefer_extension_decoders", preferExtensionDecoders);
            if (drmSchemeUuid != null) {
                intent.putExtra("drm_scheme_uuid", drmSchemeUuid.toString());
                intent.putExtra("drm_license_url", drmLicenseUrl);
                intent.putExtra("drm_key_request_properties", drmKeyRequestProperties);
            }
            return intent;
        }
    }


    /**
     * Drops the DRM values, altUri and title; its intent is a plain ACTION_VIEW for the URI with
     * no extras from the base.
     */
    public static final class UriItem extends MediaItem {

        public final String uri;

        public UriItem(String title, UUID drmSchemeUuid, String drmLicenseUrl,
                       String[] drmKeyRequestProperties, boolean preferExtensionDecoders, String uri,
                       String altUri, String extension) {
            super(title, null, null, null, preferExtensionDecoders, extension);
            this.uri = uri;
        }

        @Override
        public Intent buildIntent(Context context) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }

    }

    public static final class VideoItem extends MediaItem {
        public final String sdUri;
        public final String extension;
        public final String hdUri;

        public VideoItem(String title, UUID drmSchemeUuid, String drmLicenseUrl,
                      String[] drmKeyRequestProperties, boolean preferExtensionDecoders,
                      String sdUri, String hdUri, String extension, String altUri) {

            super(title, null, null, null, preferExtensionDecoders, altUri);
            // Adds a time query parameter, joining with & only when ? appears after index 0:
            // "a.m3u8" becomes "a.m3u8?time=" plus current millis, "a.m3u8?x=1" becomes
            // "a.m3u8?x=1&time=" plus millis. Both URIs must be non-null.
            this.sdUri = (sdUri.indexOf("?") > 0 ? sdUri + "&time=" : sdUri + "?time=") +
                    System.currentTimeMillis();
            this.hdUri = (hdUri.indexOf("?") > 0 ? hdUri + "&time=" : hdUri + "?time=") +
                    System.currentTimeMillis();

            this.extension = extension;
        }

        @Override
        public Intent buildIntent(Context context) {

            // The SD URI is both the intent data and the sd_uri extra; the custom action replaces
            // any set earlier.
            return super.buildIntent(context)
                    .setData(Uri.parse(sdUri))
                    .putExtra("extension", extension)
                    .putExtra("hd_uri", hdUri)
                    .putExtra("sd_uri", sdUri)
                    .setAction("com.calrevex.ott.action.VIEW");
        }

    }

    public static final class PlaylistItem extends MediaItem {

        public final VideoItem[] items;

        public PlaylistItem(String title, UUID drmSchemeUuid, String drmLicenseUrl,
                        String[] drmKeyRequestProperties, boolean preferExtensionDecoders,
                        String extension, VideoItem... items) {
            super(title, null, null, null, preferExtensionDecoders, extension);
            this.items = items;
        }

        @Override
        public Intent buildIntent(Context context) {
            // Builds parallel arrays with one entry per item, so index i of every list refers to
            // items[i]; uri_list repeats the SD URIs, and an empty playlist yields empty arrays.
            String[] uris = new String[items.length];
            String[] hdUris = new String[items.length];
            String[] sdUris = new String[items.length];
            String[] extensions = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                uris[i] = items[i].sdUri;
                extensions[i] = items[i].extension;
                hdUris[i] = items[i].hdUri;
                sdUris[i] = items[i].sdUri;
            }
            return super.buildIntent(context).putExtra("uri_list", uris)
                    .putExtra("hd_uri_list", hdUris)
                    .putExtra("sd_uri_list", sdUris)
                    .putExtra("extension_list", extensions)
                    .setAction("com.calrevex.ott.action.VIEW_LIST");
        }

    }

}

/*
 * Base activity for the app's screens that drives WifiConnectService and the login session through
 * the activity lifecycle. onPause and onResume send pause intents to the service, and the connect
 * methods send guest or normal-prefer requests with a main-thread result receiver. The login token
 * is saved and restored under the "LoginAgent" key in AppState.savedToken. When stopOnDestroy is
 * true, onDestroy logs out with a blocking wait of up to 10 seconds, resets storage, and removes
 * saved Wi-Fi networks whose SSIDs WifiHelper matches. The quit dialog from Back does the same
 * cleanup, stops the service and finishes.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import app.media.AppState;
import app.media.CallbackReceiver;
import app.media.ImageLoadTask;
import app.media.ServiceResultReceiver;
import app.media.WifiException;
import app.media.WifiHelper;
import app.model.FeatureFlags;
import app.ui.util.ViewUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.calrevex.ott.OTTApplication;
import com.calrevex.ott.R;
import com.calrevex.ott.WifiConnectService;

import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class OttBaseActivity extends AppCompatActivity {

    /**
     * The quit dialog's Yes handler builds an Intent from this field, so it must be assigned
     * before the user can confirm quitting.
     */
    public Context context = null;
    /**
     * When false, onDestroy skips the logout, the storage reset and the Wi-Fi network removal.
     */
    public boolean stopOnDestroy = true;

    /**
     * Captured on entering fullscreen; leaving fullscreen writes 0 instead of restoring this
     * value.
     */
    public int savedUiVisibility;

    /**
     * Monitor that makes ClearSessionTask bodies of this activity run one at a time.
     */
    public Object lock = new Object();

    /**
     * The value from construction is overwritten in onCreate.
     */
    public boolean useMeWifiOff = !AppState.ready;

    static {
        // Forces initialization of the library class
        Object unused = c.b.c.a.a.a_2.a;
    }

    /**
     * show() and hide() change the action bar only when it differs from the requested state, so
     * repeated calls with the same value do nothing. paused=true shows the bar.
     */
    public void setPaused(boolean paused) {
        if (paused) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
    }

    public void connectAsGuest(CallbackReceiver.ResultListener resultListener) {
        Intent intent = new Intent(this, WifiConnectService.class);
        // A Handler on the main looper makes the result receiver deliver results to the listener
        // on the UI thread, whatever thread calls this.
        ServiceResultReceiver resultReceiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
        resultReceiver.listener = resultListener;

        intent.putExtra("receiver", resultReceiver);
        intent.putExtra("action", "ACTION_GUEST");
        intent.putExtra("ad_hoc", true);
        intent.putExtra("scan", false);
        intent.putExtra("time_out", 10);
        startService(intent);
    }

    /**
     * Same request as connectAsGuest, with action ACTION_NORMAL_PREFER instead of ACTION_GUEST.
     */
    public void connectNormalPrefer(CallbackReceiver.ResultListener resultListener) {
        Intent intent = new Intent(this, WifiConnectService.class);
        ServiceResultReceiver resultReceiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
        resultReceiver.listener = resultListener;

        intent.putExtra("receiver", resultReceiver);
        intent.putExtra("action", "ACTION_NORMAL_PREFER");
        intent.putExtra("ad_hoc", true);
        intent.putExtra("scan", false);
        intent.putExtra("time_out", 10);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets back the token that onSaveInstanceState stored; a null entry
        // leaves AppState.savedToken as it was.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("LoginAgent") != null) {
                AppState.savedToken = savedInstanceState.getString("LoginAgent");
            }
        }

        // The preference is stored in AppState.ready and its negation in useMeWifiOff; the next
        // line then forces useMeWifiOff to true, whatever the preference says.
        useMeWifiOff = !(AppState.ready = getSharedPreferences("OTT_SETTING", Activity.MODE_PRIVATE).getBoolean("SETTING_USE_ME_WIFI", false));
        useMeWifiOff = true;
    }

    @Override
    public void onDestroy() {
        if (stopOnDestroy) {
            // clearSession can block this thread for up to 10 seconds waiting for logout.
            clearSession();
            OTTApplication.instance.initStorage();
        }

        if (stopOnDestroy) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // getConfiguredNetworks can return null, in which case nothing is removed.
            List<WifiConfiguration> savedWifis = wifiManager.getConfiguredNetworks();
            if(savedWifis != null) {
                for (WifiConfiguration savedWifi : savedWifis) {
                    // A network is removed if any one of the three SSID checks matches it.
                    if (WifiHelper.matchesSavedSsid(savedWifi.SSID, true) ||
                            WifiHelper.matchesStoredSsid(savedWifi.SSID, true) ||
                            WifiHelper.matchesGuestSsid(savedWifi.SSID, true)) {
                        wifiManager.removeNetwork(savedWifi.networkId);
                    }
                }
            }
        }
        // The superclass teardown runs last, after the cleanup above has used the activity's
        // services.
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.getString("LoginAgent") != null) {
                AppState.savedToken = savedInstanceState.getString("LoginAgent");
            }
        }

    }

    @Override
    public void onBackPressed() {

        // In landscape, the screen goes immersive before the quit dialog appears.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            setFullscreen(true);
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(R.string.req_quit_app)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Holding the map's lock while cancelling keeps other code that locks
                        // ImageLoadTask.tasks from changing it during the loop.
                        synchronized (ImageLoadTask.tasks) {
                            for (ImageLoadTask task : ImageLoadTask.tasks.values()) {
                                task.cancel(true);
                            }
                        }

                        // The logout runs before the service stops and storage resets, so it still
                        // sees the current AppState.config.
                        clearSession();
                        stopService(new Intent(context, WifiConnectService.class));
                        OTTApplication.instance.initStorage();
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();

        // The dialog is shown while non-focusable so it does not take focus and bring back the
        // system bars. The activity's system UI flags are copied to its decor, and then focus is
        // allowed again so the buttons respond.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // startService on a running service delivers this intent to it again, so the service
        // learns of the pause.
        Intent intent = new Intent(this, WifiConnectService.class);
        intent.putExtra("pause", true);
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(this, WifiConnectService.class);
        intent.putExtra("pause", false);
        // On resume, the service gets ad_hoc set to true as well as the unpause.
        intent.putExtra("ad_hoc", true);
        startService(intent);


        // The session object is created only when AppState.session is null, so it survives across
        // activities once set.
        if (AppState.session == null) {
            AppState.session = new WifiException("lss2.service.example", 443, "VS");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null token is stored as null, which onCreate and onRestoreInstanceState then skip.
        outState.putString("LoginAgent", AppState.savedToken);
    }

    public void clearSession() {
        // Only the "F" token has a branch that does anything here.
        if ("F".equals(AppState.savedToken)) {
            ViewUtils.getInstance(2);
        } else if ("G".equals(AppState.savedToken)) {
        } else if ("IG".equals(AppState.savedToken)) {
        }
        ClearSessionTask ct = new ClearSessionTask() ;
        try {
            // get blocks the calling thread until the task ends or 10 seconds pass; a timeout or
            // any other exception is swallowed, and config is cleared below either way.
            ct.execute().get(10L, TimeUnit.SECONDS);
        } catch (Exception ee) {

        }
        AppState.config = null;
    }

    /**
     * Logs out through AppState.aaaClient under the activity's lock, returning null in all cases.
     */
    public class ClearSessionTask extends AsyncTask<String, String, String> {
        @Override
        public String doInBackground(String... params) {
            synchronized (lock) {
                // Logout is attempted only when both a session and a config exist.
                if ((AppState.session == null) || (AppState.config == null)) {
                } else {
                    FeatureFlags logoutResult = AppState.aaaClient.logout(AppState.config.userId, AppState.config.aaaToken);
                    if (logoutResult == null) {
                    } else {
                        // The config is cleared here only if logout returned a result with enabled
                        // set; a null result leaves it, though clearSession clears it afterwards
                        // anyway.
                        if (logoutResult.enabled) {
                            AppState.config = null;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onProgressUpdate(String... s) {
            super.onProgressUpdate(s);
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    /**
     * true hides both system bars and lays out under them, with sticky immersive so a swipe shows
     * the bars only briefly. false writes 0, clearing every flag rather than restoring
     * savedUiVisibility.
     */
    public void setFullscreen(boolean isFullscreen) {
        int uiVisibility;
        if (isFullscreen) {    // Immersive, Sticky Immersive mode will hide navigation view
            savedUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            uiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            uiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            uiVisibility = 0;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
    }
}

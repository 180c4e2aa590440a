/*
 * Runs the login screen. On each resume it fetches extra hosts from the AAA server, loads an
 * interstitial ad and schedules a device-id login. The sign-in buttons and activity results record
 * the chosen login type in AppState.savedToken. LoginTask posts the credentials, stores the parsed
 * account in AppState.config and then branches on the login type. For "G", ProceedTask runs
 * proceedAfterVersionCheck on a background thread, which blocks on CheckVersionTask and only on
 * its success string shows the ad or opens CategoryActivity. The tasks pass their results through
 * static AppState fields, so each step reads what an earlier step wrote.
 */
package com.calrevex.ott.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import app.media.AaaClient;
import app.media.AppState;
import app.media.CallbackReceiver;
import app.media.HttpHelper;
import app.media.WifiException;
import app.media.WifiHelper;
import app.ui.DeviceIdLoginTask;
import app.ui.LoginAdLoadCallback;
import app.ui.OttBaseActivity;
import app.ui.RetryLoginTask;
import app.ui.ShowInvalidToast;
import app.ui.ShowRetryToast;
import app.ui.ShowUpdateToast;
import app.model.Profile;
import app.model.Settings2;
import app.model.StatusInfo;
import app.model.TagList;
import app.ui.util.ViewUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.calrevex.ott.OTTApplication;
import com.calrevex.ott.R;
import com.calrevex.ott.login.ig.IGLoginActivity;

import java.util.HashMap;

public class LoginActivity extends OttBaseActivity implements View.OnClickListener, CallbackReceiver.ResultListener {
  /**
   * Sent as loc_id by LoginTask. It starts at 2 until the spinner reports a selection, then holds
   * position plus one, so the first entry gives 1.
   */
  public int locationId = 2;
  public static int defaultCode;
  public Activity activity;
  public InterstitialAd interstitialAd;
  /**
   * Written by onResult and polled by GuestConnectTask on a background thread; volatile makes the
   * write visible to that loop without locking.
   */
  public volatile boolean connected = false;
  /**
   * Runs on the thread that created the activity. What 0 marks the token as "IG" and reports a
   * network problem, and what 1 asks for another try. Returning false leaves the message
   * unconsumed.
   */
  public final Handler handler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message message) {
      int what = message.what;
      if (what == 0) {
        AppState.savedToken = "IG";
      }
      if (what == 0) {
        Toast.makeText(LoginActivity.this, "Check your network.", Toast.LENGTH_SHORT).show();
      } else if (what == 1) {
        Toast.makeText(LoginActivity.this, "Please try login again.", Toast.LENGTH_SHORT).show();
      }
      return false;
    }
  });

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = this;
    stopOnDestroy = false;
    context = this;

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    // Created only once and kept in AppState, so every task here shares one client even when this
    // screen is recreated.
    if (AppState.aaaClient == null) {
      AppState.aaaClient = new AaaClient("aaa1.ottvendor.example", 443, "AAA");
    }

    setContentView(R.layout.activity_main);

    final CheckBox meWifiCheckBox = findViewById(R.id.me_wifi_checkbox);
    // The box shows the inverse of the inherited useMeWifiOff flag, and each click stores the new
    // checked state.
    meWifiCheckBox.setChecked(!useMeWifiOff);
    meWifiCheckBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences settings = getSharedPreferences("OTT_SETTING", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SETTING_USE_ME_WIFI", meWifiCheckBox.isChecked());
        // commit writes synchronously, so the preference is saved before the click handler
        // returns.
        editor.commit();
      }
    });

    ImageButton signInButton = findViewById(R.id.ig_signin_button);
    signInButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clearing the config drops any earlier login result; request code 10000 is the one
        // onActivityResult matches for this flow.
        AppState.config = null;
        startActivityForResult(new Intent(context, IGLoginActivity.class), 10000);
      }
    });

    ImageButton wechatButton = findViewById(R.id.wechat_signin_button);
    wechatButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppState.config = null;
        Toast.makeText(context, "Coming soon", Toast.LENGTH_LONG).show();
      }
    });

    ImageButton googleSignInButton = findViewById(R.id.google_signin_button);
    // This button goes through the activity's own onClick rather than an inline listener.
    googleSignInButton.setOnClickListener(this);

    Spinner locSpinner = activity.findViewById(R.id.loc);
    if(locSpinner != null) {
      locSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
          String selection = "View: " + view + " " + pos + " " + id;
          // For example, picking position 0 sets 1 and position 2 sets 3.
          locationId = pos + 1;
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // A fresh task is needed because an AsyncTask instance can execute only once. Since this runs
    // on every resume, returning to the screen refetches hosts, reloads the ad and schedules
    // another device-id login.
    HostsTask hostsTask = new HostsTask();
    hostsTask.execute(new String[0]);
  }

  /**
   * Fetches the host list in the background and then starts the ad load and the delayed device-id
   * login on the UI thread. The returned string is always null.
   */
  public class HostsTask extends AsyncTask<String, Void, String> {
    @Override // android.os.AsyncTask
    public void onPreExecute() {
      super.onPreExecute();
    }

    @Override // android.os.AsyncTask
    public String doInBackground(String... pBytes) {
      TagList hosts = null;
      HttpHelper client = AppState.aaaClient;
      HashMap<String, String> params = new HashMap<>();
      params.put("saction", "get_hosts");
      String response = client.postForm("https://aaa1.ottvendor.example:443/AAA/vs/hosts.php", params);

      // A null response skips parsing, and a parse exception leaves hosts null.
      if (response != null) {
        try {
          hosts = ViewUtils.parseHosts(response);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // Only a non-empty list replaces HttpHelper.extraHosts, so a failed or empty reply keeps the
      // hosts already set.
      if(hosts != null && hosts.tags != null && hosts.tags.size() > 0) {
        HttpHelper.extraHosts = hosts.tags;
      }
      String hostsText = "hosts: " + hosts;
      return null;
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(String status) {
      super.onPostExecute(status);

      AdRequest adRequest =
              new AdRequest.Builder().build();

      // The load outcome is handled by LoginAdLoadCallback; proceedAfterVersionCheck shows the ad
      // only if interstitialAd is non-null by then.
      InterstitialAd.load(LoginActivity.this, getString(R.string.interstitial_ads_unit_id), adRequest, new LoginAdLoadCallback(LoginActivity.this));

      // DeviceIdLoginTask runs 2000 ms after the hosts step finishes, on the UI thread's looper.
      new Handler().postDelayed(new DeviceIdLoginTask(LoginActivity.this), 2000L);

    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }


  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.google_signin_button) {
      // Clears any earlier account result and records "G" as the login type.
      AppState.config = null;
      AppState.savedToken = "G";
    }
  }

  @Override
  public void onResult(int pCode, Bundle pData) {
    String txt = pCode + " " + pData;
    if (pCode == 1) {
      connected = true;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.login_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override // android.app.Activity
  public boolean onOptionsItemSelected(MenuItem pItem) {
    if (pItem.getItemId() == R.id.connect_guest) {
      // Guest connection is skipped when the device is already on a saved, stored or guest
      // network.
      boolean onSavedOrStored = WifiHelper.isConnectedToSavedNetwork(this) || WifiHelper.isConnectedToStoredNetwork(this);
      boolean alreadyConnected = onSavedOrStored || WifiHelper.isConnectedToGuestNetwork(this);
      if (alreadyConnected) {
        Toast.makeText(this, R.string.already_connect_mekong_fi, Toast.LENGTH_SHORT).show();
      } else {
        GuestConnectTask task = new GuestConnectTask();
        task.execute(new String[0]);
      }
    }
    // Returns true for every item, so items other than connect_guest count as handled with no
    // action.
    return true;
  }

  @Override
  public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
    super.onActivityResult(pRequestCode, pResultCode, pData);
    // Request 9001 records "G" and returns before the fallback below.
    if (pRequestCode == 9001) {
      AppState.savedToken = "G";
      String data = "data: " + pData;
      return;
    }

    if (pRequestCode == 10000) {
      // The sign-in answers RESULT_FIRST_USER, not RESULT_OK.
      if (pResultCode == Activity.RESULT_FIRST_USER) {
        AppState.savedToken = "IG";
        String data = "data: " + pData;
      } else {
        Toast.makeText(context, "Login fail", Toast.LENGTH_LONG).show();
      }
      return;
    }

    // Any request code other than 9001 and 10000 records "F" as the login type.
    AppState.savedToken = "F";
  }



  /**
   * Shows a cancelable spinner, starts connectAsGuest and waits for onResult to set connected,
   * then dismisses the spinner.
   */
  public class GuestConnectTask extends AsyncTask<String, String, String> {
    public ProgressDialog progressDialog;

    @Override // android.os.AsyncTask
    public void onPreExecute() {
      super.onPreExecute();
      this.progressDialog = new ProgressDialog(LoginActivity.this);
      String msg = LoginActivity.this.getString(R.string.checking_guest_network);
      this.progressDialog.setMessage(msg);
      this.progressDialog.setIndeterminate(false);
      this.progressDialog.setProgressStyle(progressDialog.STYLE_SPINNER);
      this.progressDialog.setCancelable(true);
      this.progressDialog.show();
    }

    @Override // android.os.AsyncTask
    public String doInBackground(String... pBytes) {
      LoginActivity.this.connectAsGuest(LoginActivity.this);
      // Waits at most 20 × 500 ms = 10 s and stops early once connected is true. An interrupted
      // sleep is ignored, so the loop continues.
      for (int i = 0; i < 20 && !LoginActivity.this.connected; i++) {
        try {
          Thread.sleep(500L);
        } catch (Exception e) {
        }
      }
      return null;
    }

    @Override // android.os.AsyncTask
    public void onProgressUpdate(String... pBytes) {
      super.onProgressUpdate(pBytes);
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(String status) {
      super.onPostExecute(status);
      if (this.progressDialog != null) {
        this.progressDialog.dismiss();
      }
    }
  }

  /**
   * Posts one login request with a type, id and token, stores the parsed account in
   * AppState.config and branches on the type. A blocking dialog stays up from start to finish.
   */
  public class LoginTask extends AsyncTask<String, Void, String> {
    public final LoginActivity activity = LoginActivity.this;
    public ProgressDialog dialog;
    public String loginType;
    public String loginId;
    public String loginToken;

    public LoginTask(String loginType, String loginId, String loginToken) {
      this.loginType = loginType;
      this.loginId = loginId;
      this.loginToken = loginToken;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      dialog = new ProgressDialog(context);
      dialog.setTitle("Loading");
      dialog.setMessage("Wait while loading...");
      dialog.setCancelable(false);
      dialog.show();
    }

    @Override // android.os.AsyncTask
    public String doInBackground(String... pBytes) {
      // Read once at the start, so a spinner change during the request does not alter it.
      int locId = locationId;
      Settings2 config = null;
      HttpHelper client = AppState.aaaClient;
      HashMap<String, String> params = new HashMap<>();
      params.put("saction", "login");
      params.put("login_type", loginType);
      params.put("login_id", loginId);
      params.put("login_token", loginToken);
      params.put("loc_id", "" + locId);
      try {
        Context appContext = OTTApplication.instance;
        // A failed package lookup leaves app_version out of the request.
        params.put("app_version",
                String.valueOf(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode));
      } catch (Exception e) {
      }
      String paramsText = "params: " + params;
      String response = client.postForm("https://aaa1.ottvendor.example:443/AAA/vs/vs_login.php", params);

      if (response != null) {
        try {
          config = ViewUtils.parseAccount(response);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // Assigned even when null, so a failed login also clears any earlier config.
      AppState.config = config;
      if (AppState.config != null && AppState.config.enabled) {
        try {
          // Only an enabled profile replaces AppState.networkInfo. An exception keeps the previous
          // value.
          Profile wifiInfo = AppState.aaaClient.getWifiInfo(AppState.config.userId, AppState.config.aaaToken);
          if (wifiInfo.enabled) {
            AppState.networkInfo = wifiInfo;
          }
        } catch (Exception e2) {
          String message = e2.getMessage();
        }
      }

      return null;
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(String status) {
      super.onPostExecute(status);

      // Only an enabled account moves on. "G" goes through the version check, "IG" does nothing
      // further here, and "F" calls ViewUtils.getInstance(2).
      if (AppState.config != null && AppState.config.enabled) {
        if ("F".equals(this.loginType)) {
          ViewUtils.getInstance(2);
        } else if ("G".equals(this.loginType)) {
          ProceedTask proceedTask = new ProceedTask();
          proceedTask.execute(new String[0]);
        } else if ("IG".equals(this.loginType)) {
          String userProfile = "Welcome '";
        } else if ("M".equals(this.loginType)) {
          // The version check waits for the server, so it runs off the UI thread.
          AsyncTask.execute(new RetryLoginTask(this));
        }

      } else {
        Toast.makeText(context, R.string.err_fail_login_aaa, Toast.LENGTH_LONG).show();
        if ("M".equals(this.loginType)) {
          // For the device-id type "M", a failed login is retried after 10 s.
          new Handler().postDelayed(new DeviceIdLoginTask(LoginActivity.this), 10000L);
        }
      }
      // Dismissed on every branch, after the follow-up work has been started.
      if (this.dialog != null) {
        this.dialog.dismiss();
      }
    }
  }

  /**
   * Asks the server for the current app version and compares it with the installed version code.
   * It returns a success string that proceedAfterVersionCheck reads through get().
   */
  public class CheckVersionTask extends AsyncTask<String, Void, String> {
    public final LoginActivity activity = LoginActivity.this;
    public StatusInfo result;

    @Override // android.os.AsyncTask
    public void onPreExecute() {
      super.onPreExecute();
    }

    @Override // android.os.AsyncTask
    public String doInBackground(String... pBytes) {
      HttpHelper client = AppState.aaaClient;
      HashMap<String, String> params = new HashMap<>();
      params.put("saction", "check_mb_version");
      params.put("type", "A");
      String response = client.postForm("https://aaa1.ottvendor.example:443/AAA/vs/check_version.php", params);
      if (response != null) {
        try {
          this.result = ViewUtils.parseVersionCode(response);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Stays -1 if the package lookup fails. Any non-negative server code then counts as newer
      // and triggers the update toast.
      int myVersionCode = -1;
      try {
        PackageInfo pInfo = LoginActivity.this.context.getPackageManager().getPackageInfo(LoginActivity.this.getPackageName(), 0);
        String myVersionName = pInfo.versionName;
        myVersionCode = pInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e2) {
        e2.printStackTrace();
      }
      // Only a successful result of type "A" and no newer code returns the success string.
      // Every other path shows a toast and returns null.
      if (this.result == null) {
        // Toasts must be shown from the UI thread.
        LoginActivity.this.activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(LoginActivity.this.context, LoginActivity.this.getString(R.string.msg_check_app_check_network), Toast.LENGTH_LONG).show();
          }
        });
      } else if (this.result.success) {
        if (this.result.type.equals("A")) {
          // For example, with server code 13 and installed code 12 it shows the update toast and
          // returns null. With server code 12 it returns success.
          if (this.result.versionCode > myVersionCode) {
            LoginActivity.this.activity.runOnUiThread(new ShowUpdateToast(this));
          } else {
            return "CHECK_APP_VERSION_SUCCESS";
          }
        } else {
          LoginActivity.this.activity.runOnUiThread(new ShowInvalidToast(this));
        }
      } else {
        LoginActivity.this.activity.runOnUiThread(new ShowRetryToast(this));
      }
      return null;
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(String status) {
      super.onPostExecute(status);
    }
  }



  /**
   * Runs proceedAfterVersionCheck on a background thread because that method blocks on the version
   * check's get().
   */
  public class ProceedTask extends AsyncTask<String, Void, String> {
    @Override // android.os.AsyncTask
    public void onPreExecute() {
      super.onPreExecute();
    }

    @Override // android.os.AsyncTask
    public String doInBackground(String... pBytes) {
      LoginActivity.proceedAfterVersionCheck(LoginActivity.this);
      return null;
    }

    @Override // android.os.AsyncTask
    public void onPostExecute(String status) {
      super.onPostExecute(status);
    }
  }

  /**
   * Makes sure AppState.session exists, waits for CheckVersionTask, and continues only if the
   * check returns its success string. It must not run on the UI thread.
   */
  public static void proceedAfterVersionCheck(final LoginActivity self) {
    if (AppState.session == null) {
      // Created only once and kept in AppState for later screens.
      AppState.session = new WifiException("lss2.ottvendor.example", 443, "VS");
    }

    // Waits for the version check result before moving on.
    AsyncTask<String, Void, String> task = self.new CheckVersionTask();
    String status = null;
    try {
      // get() blocks the calling thread, which is never the UI thread, until the check finishes.
      // The pool runs the check, since the caller may hold the serial executor.
      status = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]).get();
    } catch (Exception e) {
    }
    // A failed check, an exception or an interrupted wait all leave status null, so the method
    // returns without navigating.
    if (!"CHECK_APP_VERSION_SUCCESS".equals(status)) {
      return;
    }
    self.stopService(new Intent(self, LoginActivity.class));

    String adText = "mInterstitialAd..." + self.interstitialAd;
    // A loaded ad is shown instead of navigating. Otherwise the app moves to CategoryActivity and
    // finishes this activity so back does not return to login. Both happen on the UI thread.
    self.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (self.interstitialAd != null) {
          self.interstitialAd.show(self);
        } else {
          self.startActivity(new Intent(self.context, CategoryActivity.class));
          self.finish();
        }
      }
    });
  }

}

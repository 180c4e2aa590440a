/*
 * Keeps an AAA login session alive from a background IntentService. onStartCommand copies the
 * action and a ResultReceiver from the intent extras into fields. onHandleIntent then loops until
 * onDestroy sets stopped, posting a keep request with the user id and token from AppState.config
 * while the action is ACTION_CHECK_SESSION. The reply is parsed into a FeatureFlag whose enabled
 * value marks success, and failures are counted and reported with code 1003. Because the loop does
 * not return, later intents queue behind it and reach it only through the fields that
 * onStartCommand updates.
 */
package com.calrevex.ott;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import app.media.AaaClient;
import app.media.AppState;
import app.model.FeatureFlag;
import app.model.Settings2;
import app.ui.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This service keeps the session alive at the AAA server
 * by checking in every 10 minutes.
 * After 3 failed check-ins in a row the receiver is asked
 * to do a whole login.
 */

public class KeepSessionService extends IntentService {

	public String action;
	public AaaClient server;
	public ResultReceiver resultReceiver;
	public Settings2 loginInfo;
	public volatile boolean stopped = false;

	public KeepSessionService() {
		super(KeepSessionService.class.getName());
		// With redelivery on, the intent is delivered again if the process is killed, which
		// restarts the loop.
		setIntentRedelivery(true);
	};

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	@Override
	public void onHandleIntent(Intent intent) {
		// These are read once per intent, so a running loop does not see later changes to
		// AppState's client or config.
		server = AppState.aaaClient;
		loginInfo = AppState.config;
		int failedCheckIns = 0;
		while (!stopped) {
			String debug = "aaaServer: " + server + " aaaLoginTO: " + loginInfo;
			// The action may be null or some other value when the loop starts. The loop then idles
			// in one-second steps until onStartCommand sets ACTION_CHECK_SESSION.
			if ("ACTION_CHECK_SESSION".equals(action)) {
				// Without a client or a config no request is made, and the failure count stays as
				// it is.
				if (server != null &&
					loginInfo != null) {
					int aaaUserId = loginInfo.userId;
					String token = loginInfo.aaaToken;
					Map<String, String> params = new HashMap<String, String>();
					params.put("saction", "keep");
					params.put("aaa_user_id", "" + aaaUserId);
					params.put("aaa_token", token);
					try {
						Context context = OTTApplication.instance;
						// If the package lookup throws, app_version is left out and the request
						// still goes ahead.
						params.put("app_version", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
					} catch (Exception e) {
						// ignore
					}
					debug = "params: " + params;
					String result = server.postForm("https://aaa1.service.example:443/AAA/vs/vs_login.php", params);
					FeatureFlag keepResult = null;
					try {
						if (result != null) {
							keepResult = ViewUtils.parseResult(result);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// ignore for parsing error
					}
					// A null reply, a parse error and enabled false all count as failures.
					if (keepResult != null && keepResult.enabled) {
						failedCheckIns = 0;
					} else {
						failedCheckIns++;
						// Equality means only the 3rd failure in a row reports: the 4th and later
						// send nothing until a success resets the count. Without a receiver the
						// report is dropped.
						if (failedCheckIns == 3) {
							Bundle b = new Bundle();
							if (resultReceiver != null) {
								resultReceiver.send(1003, b);
							}
						}
					}
				}
				if (failedCheckIns > 0) {
					// Checking stopped each second lets onDestroy end the wait within about a
					// second.
					for (int i = 0; i < 600 && !stopped; i++) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							// ignore
						}
					}
				} else {
					for (int i = 0; i < 600 && !stopped; i++) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							// ignore
						}
					}
				}
			} else {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Context context = getApplicationContext();
		// Extras without an action or a receiver leave the earlier values in place.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String requestedAction = extras.getString("action");
			if (requestedAction != null) {
				action = requestedAction;
			}
			ResultReceiver receiver =
					(ResultReceiver)extras.getParcelable("receiver");
			if (receiver != null) {
				this.resultReceiver = receiver;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	

	@Override
	public void setIntentRedelivery(boolean enabled) {
		super.setIntentRedelivery(enabled);
	}
}

/*
 * Application entry point: it installs MultiDex, publishes itself as a static instance for code
 * that has no Context, and initializes the mobile ads SDK with an empty test device list.
 */
package com.calrevex.ott;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.multidex.MultiDex;

import app.media.PlayerApplication;
import app.ui.util.ViewUtils;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OTTApplication extends PlayerApplication {

	public static OTTApplication instance;

	public void initStorage() {
		Context context = getApplicationContext();
		ContextWrapper contextWrapper = new ContextWrapper(context);
		// The path of an app-private directory from getDir is handed to
		// ViewUtils.deleteFilesRecursive.
		File logFile = contextWrapper.getDir("", Context.MODE_PRIVATE);
		ViewUtils.deleteFilesRecursive(context, logFile.getAbsolutePath());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// KeepSessionService reads this for its Context, so it stays null until onCreate reaches
		// this point.
		instance = this;

		MobileAds.initialize(this);
		List<String> testDevices = new ArrayList<String>();
		RequestConfiguration requestConfiguration
				= new RequestConfiguration.Builder()
				.setTestDeviceIds(testDevices)
				.build();
		// An empty list marks no device as a test device.
		MobileAds.setRequestConfiguration(requestConfiguration);
	}
	
	@Override
	public void attachBaseContext(Context base) {
	   super.attachBaseContext(base);
	   // This runs in attachBaseContext, before onCreate, so the secondary dex files are available
	   // to everything onCreate loads.
	   MultiDex.install(this);
	}

}

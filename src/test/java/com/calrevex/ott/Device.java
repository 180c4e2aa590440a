/*
 * Puts the app and the Robolectric device into a known state for tests. reset restarts the local
 * server on 443, writes ANDROID_ID and clears the static AppState, HttpHelper and ImageLoadTask
 * state. The other methods build Wi-Fi profiles and scan results, set the active network, find
 * started services and step the main looper. Tests call reset first, then joinWifi or login as
 * needed, and use until wherever a result appears only after looper or background work.
 */
package com.calrevex.ott;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import aaa.AaaServer;

import app.media.AppState;
import app.media.HttpHelper;
import app.media.ImageLoadTask;
import app.model.Profile;

import com.calrevex.ott.activity.CategoryActivity;
import com.calrevex.ott.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for tests and the start: the AAA server stand-in, the device's ANDROID_ID,
 * the app's shared state as at a fresh start, and the main looper's clock.
 */
public final class Device {
    /**
     * reset writes this into Settings.Secure, so every run sees the same device ID.
     */
    public static final String ANDROID_ID = "5c1e0d2a9b7f4e31";

    public static void reset() throws Exception {
        // The four version fields are set on every reset, so a test that changes them cannot
        // affect the next one.
        AaaServer.start(443);
        AaaServer.versionType = "A";
        AaaServer.versionCode = 1;
        AaaServer.versionCheckOpen = true;
        AaaServer.versionCheckDown = false;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // These are statics that outlive a test. ready is set to true and the rest to null, so no
        // config, client, token, profile or session survives an earlier test.
        AppState.ready = true;
        AppState.config = null;
        AppState.aaaClient = null;
        AppState.savedToken = null;
        AppState.networkInfo = null;
        AppState.session = null;
        // A fresh empty list rather than null, so extraHosts adds no host after reset.
        HttpHelper.extraHosts = new ArrayList<>();
        ImageLoadTask.tasks.clear();
        ImageLoadTask.lastUpdateTimes.clear();
    }

    /** The profile that ViewUtils.parseWifiSettings makes of the server's location 1. */
    public static Profile profile() {
        // The plain fields and the 5g fields describe two separate networks with their own
        // passphrases; WifiHelperTest depends on these exact values.
        Profile profile = new Profile();
        profile.enabled = true;
        profile.ssid = "north_net";
        profile.passphrase = "north-pass-1";
        profile.auth = "psk";
        profile.ssid5g = "north_net_5g";
        profile.passphrase5g = "north-pass-5";
        profile.auth5g = "psk";
        return profile;
    }

    public static ScanResult scanned(String ssid, String capabilities) {
        // Only SSID and capabilities are set; every other ScanResult field keeps its default.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    /** Joins the Wi-Fi network, the active network from then on. */
    public static void joinWifi(String ssid, int frequency) {
        // Frequency comes from the caller, while link speed 54 and network id 7 are fixed. The
        // info becomes the Wi-Fi manager's connection info before the network is marked active.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setFrequency(frequency);
        shadowOf(wifi).setLinkSpeed(54);
        shadowOf(wifi).setNetworkId(7);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
    }

    /** Makes a network of this type the active one; a null name leaves the device without one. */
    public static void setActiveNetwork(int type, String typeName) {
        NetworkInfo network = null;
        // newInstance has no parameter for the type name, so mTypeName is set by reflection. A
        // null name leaves network null and clears the active info.
        if (typeName != null) {
            network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(network, "mTypeName", typeName);
        }
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Capabilities with VALIDATED are registered for whatever getActiveNetwork returns, even
        // after a null name.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
    }

    /** The last intent the app started a service with whose "action" extra is this one. */
    public static Intent startedService(String action) {
        Intent found = null;
        // Later matches overwrite earlier ones, so the last matching start wins; null means none
        // matched.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (action.equals(intent.getStringExtra("action"))) {
                found = intent;
            }
        }
        return found;
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // The 30 s limit is wall-clock time, not looper time. Each round advances the looper clock
        // 100 ms and sleeps 10 ms so other threads can progress. The condition is tested first, so
        // one already true returns without idling.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Starts the launcher, lets the device-id login run and starts the activity that it opens. */
    public static ActivityController<CategoryActivity> login() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // The launcher must open CategoryActivity, which is then built from that same intent.
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<CategoryActivity> category = Robolectric.buildActivity(CategoryActivity.class, next).setup();
        // The wait ends once category_list has an adapter.
        until(() -> ((android.widget.ListView) category.get().findViewById(R.id.category_list)).getAdapter() != null);
        return category;
    }
}

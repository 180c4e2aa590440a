/*
 * Checks how WifiConnectService handles its action, scan and time-out extras against Robolectric's
 * shadow WifiManager. Results come back as the codes the service sends to a ServiceResultReceiver.
 * Every intent goes through one ServiceController, so a single service instance handles a test's
 * intents in turn, while started counts the start ids handed out. tearDown waits until the service
 * has stopped itself with the last of those ids. Assertions compare the received codes, in order,
 * and the quoted SSIDs of the networks configured in WifiManager.
 */
package com.calrevex.ott;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import app.media.AppState;
import app.media.ServiceResultReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectServiceTest {
    /**
     * Codes in the order they arrive; the listener runs on the main looper, because each
     * receiver's Handler is built on it.
     */
    final List<Integer> codes = new ArrayList<>();
    Context context;
    WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        context = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        AppState.networkInfo = Device.profile();
    }

    /**
     * Runs after each test and goes on only once stopSelf has been called with the latest start
     * id, so that every intent has been handled before the next test. It needs controller to be
     * set, so every test must call run at least once.
     */
    @After
    public void tearDown() throws Exception {
        // IntentService stops itself with the start id of each intent once it has handled it
        Device.until(() -> shadowOf(controller.get()).getStopSelfId() == started);
    }

    /**
     * Null until the first run, then kept, so that later intents reach the same instance.
     */
    ServiceController<WifiConnectService> controller;
    /**
     * Start id of the latest intent; run pre-increments it, so the first id is 1.
     */
    int started;

    /** Sends the service an intent as startService does: one instance handles them in turn. */
    WifiConnectService run(String action, boolean scan, int timeOut) {
        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.listener = (code, data) -> codes.add(code);
        Intent intent = new Intent(context, WifiConnectService.class).putExtra("receiver", receiver)
                .putExtra("action", action).putExtra("ad_hoc", true).putExtra("scan", scan).putExtra("time_out", timeOut);
        // Only the first call creates the service; later calls deliver one more start command to
        // it, as startService would to a running service.
        if (controller == null) {
            controller = Robolectric.buildService(WifiConnectService.class, intent).create();
        }
        // Returns the service instance so that tests can read its fields or its shadow's stop id.
        return controller.withIntent(intent).startCommand(0, ++started).get();
    }

    /**
     * SSIDs as WifiManager holds them, quotes included, for example "\"north_net_5g\"".
     */
    List<String> networks() {
        List<String> ssids = new ArrayList<>();
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            ssids.add(network.SSID);
        }
        return ssids;
    }

    @Test
    public void alreadyOnTheNormalNetworkReportsConnected() throws Exception {
        Device.joinWifi("north_net", 2437);
        // Already on north_net, the service sends the single code 1 and configures no network,
        // even with scan on and a 1 s time-out.
        run("ACTION_NORMAL_PREFER", true, 1);
        Device.until(() -> codes.equals(Arrays.asList(1)));
        assertTrue(networks().isEmpty());
    }

    @Test
    public void scanJoinsTheStoredNetworkAndReportsTheConnection() throws Exception {
        Device.setActiveNetwork(0, null);
        // The scan that the service starts finds these: WifiManager then broadcasts that its results
        // are ready, and the service's scan receiver handles that once and unregisters.
        shadowOf(wifi).setScanResults(Arrays.asList(Device.scanned("mefi_guest", "[ESS]"),
                Device.scanned("north_net", "[WPA2-PSK-CCMP][ESS]"), Device.scanned("north_net_5g", "[WPA2-PSK-CCMP][ESS]")));
        // The service's default time-out, so that the connection below comes before it gives up
        run("ACTION_NORMAL_PREFER", true, 10);
        Device.until(() -> !networks().isEmpty());
        // Of the three scan results only north_net_5g is configured: neither the open guest
        // network nor the 2.4 GHz north_net.
        assertEquals(Arrays.asList("\"north_net_5g\""), networks());
        Device.joinWifi("north_net_5g", 5180);
        // Code 1 follows only this connectivity broadcast, sent once north_net_5g at 5180 MHz is
        // the joined network.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.until(() -> codes.equals(Arrays.asList(1)));
    }

    @Test
    public void aScanWithNoResultListEndsQuietly() throws Exception {
        Device.setActiveNetwork(0, null);
        // A null result list rather than an empty one: the service ends with code 3 and adds no
        // network.
        shadowOf(wifi).setScanResults(null);
        WifiConnectService service = run("ACTION_NORMAL_PREFER", true, 1);
        // The broadcast waits for scanStarted so that the service's scan receiver is registered
        // before it is sent.
        Device.until(() -> service.scanStarted);
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Device.until(() -> codes.equals(Arrays.asList(3)));
        assertTrue(networks().isEmpty());
    }

    @Test
    public void afterATimedOutScanTheNextIntentScansAndReportsAgain() throws Exception {
        Device.setActiveNetwork(0, null);
        // no scan results: the first scan never reports back, and the service gives up
        run("ACTION_NORMAL_PREFER", true, 1);
        // With a 1 s time-out the first intent ends with 3 alone. The second intent then scans
        // afresh and reaches 1, so the codes read 3, 1.
        Device.until(() -> codes.equals(Arrays.asList(3)));
        shadowOf(wifi).setScanResults(Arrays.asList(Device.scanned("north_net_5g", "[WPA2-PSK-CCMP][ESS]")));
        run("ACTION_NORMAL_PREFER", true, 10);
        Device.until(() -> !networks().isEmpty());
        Device.joinWifi("north_net_5g", 5180);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.until(() -> codes.equals(Arrays.asList(3, 1)));
    }

    @Test
    public void withoutScanJoinsThePreferredNetworkThenTimesOut() throws Exception {
        Device.joinWifi("home", 2437);
        run("ACTION_NORMAL_PREFER", false, 1);
        // Without a scan the preferred network is configured at once and 2 is sent; 3 follows
        // after the 1 s time-out, since nothing connects.
        Device.until(() -> codes.equals(Arrays.asList(2, 3)));
        assertEquals(Arrays.asList("\"north_net_5g\""), networks());
        // The stored pre-shared key is quoted, the form WifiConfiguration uses for a passphrase.
        assertEquals("\"north-pass-5\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
    }

    @Test
    public void guestJoinsTheOpenGuestNetworkUnlessOnIt() throws Exception {
        Device.joinWifi("mefi_guest", 2437);
        WifiConnectService service = run("ACTION_GUEST", false, 1);
        // Already on the guest network, the service stops for start id 1 without sending any code.
        Device.until(() -> shadowOf(service).getStopSelfId() == 1);
        assertTrue(codes.isEmpty());
        Device.setActiveNetwork(0, null);
        // With addNetwork made to fail, the service still sends 2 and then 3, and no network is
        // left configured.
        shadowOf(wifi).setAddNetworkFailure();
        run("ACTION_GUEST", false, 1);
        Device.until(() -> codes.equals(Arrays.asList(2, 3)));
        assertTrue(networks().isEmpty());
    }
}

/*
 * Exercises WifiHelper's SSID matching, security detection and network choice, plus
 * WifiConnectService's scan filtering, against Robolectric's Wi-Fi manager. setUp installs
 * Device.profile as AppState.networkInfo, so the saved SSID is north_net and the stored one
 * north_net_5g. Each matchesSecurity or hasMatchingNetwork call adds a configuration to the
 * manager, and last() reads the newest one back to check what was written.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.calrevex.ott.Device;
import com.calrevex.ott.WifiConnectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiHelperTest {
    WifiManager wifi;
    WifiHelper helper;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        helper = new WifiHelper(context);
        AppState.networkInfo = Device.profile();
    }

    /**
     * Assumes at least one configured network; with an empty list the index is -1 and get throws.
     */
    WifiConfiguration last() {
        List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
        return networks.get(networks.size() - 1);
    }

    @Test
    public void ssidMatchersCompareWithoutCaseAndQuoteWhenAsked() {
        // The boolean says whether the name arrives in quotes. A quoted name only matches with
        // true and a bare one only with false, and letter case is ignored in every case shown.
        assertTrue(WifiHelper.matchesSavedSsid("NORTH_net", false));
        assertTrue(WifiHelper.matchesSavedSsid("\"north_net\"", true));
        assertFalse(WifiHelper.matchesSavedSsid("north_net", true));
        assertFalse(WifiHelper.matchesSavedSsid("\"north_net\"", false));
        // The stored matcher compares against the profile's 5g name, so a bare north_net does not
        // match it.
        assertTrue(WifiHelper.matchesStoredSsid("\"North_Net_5G\"", true));
        assertFalse(WifiHelper.matchesStoredSsid("north_net", false));
        assertTrue(WifiHelper.matchesGuestSsid("\"MEFI_GUEST\"", true));
        assertTrue(WifiHelper.isGuestSsid("Mefi_Guest"));
        assertFalse(WifiHelper.isGuestSsid(null));
        assertFalse(WifiHelper.matchesSavedSsid(null, false));
        // Without a profile the saved and stored matchers fail, but the guest name still matches,
        // so it does not come from the profile.
        AppState.networkInfo = null;
        assertFalse(WifiHelper.matchesSavedSsid("north_net", false));
        assertFalse(WifiHelper.matchesStoredSsid("north_net_5g", false));
        assertTrue(WifiHelper.isGuestSsid("mefi_guest"));
    }

    @Test
    public void securityTypesComeFromTheCapabilitiesOrTheName() {
        // WPA2-PSK capabilities give a WPA_PSK configuration with the key in quotes, and the call
        // reports success.
        assertTrue(helper.matchesSecurity(Device.scanned("a", "[WPA2-PSK-CCMP][ESS]"), "key"));
        assertEquals("\"key\"", last().preSharedKey);
        assertTrue(last().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // With both WEP and WPA-PSK listed, WEP is chosen: the quoted key goes into wepKeys[0] and
        // key management is NONE.
        helper.matchesSecurity(Device.scanned("b", "[WEP][WPA-PSK]"), "wep");
        assertEquals("\"wep\"", last().wepKeys[0]);
        assertTrue(last().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // An open network with a null key gets no pre-shared key and key management NONE.
        helper.matchesSecurity(Device.scanned("c", "[ESS]"), null);
        assertNull(last().preSharedKey);
        assertTrue(last().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // An EAP entry is still written with the key as a quoted pre-shared key, and the SSID is
        // quoted too.
        helper.matchesSecurity(Device.scanned("d", "[WPA2-EAP-CCMP]"), "eap");
        assertEquals("\"eap\"", last().preSharedKey);
        assertEquals("\"d\"", last().SSID);
        assertFalse(helper.connectToNetwork(null, "key", 2));

        // Names map without regard to case to 0 open, 1 WEP, 2 PSK and 3 EAP. Anything else, wpa3
        // and null included, falls back to 0.
        assertEquals(2, helper.parseSecurityType("PSK"));
        assertEquals(0, helper.parseSecurityType("open"));
        assertEquals(1, helper.parseSecurityType("Wep"));
        assertEquals(3, helper.parseSecurityType("eap"));
        assertEquals(0, helper.parseSecurityType("wpa3"));
        assertEquals(0, helper.parseSecurityType(null));
    }

    @Test
    public void matchingNetworkPrefersStoredThenSavedThenGuest() {
        ScanResult guest = Device.scanned("mefi_guest", "[ESS]");
        ScanResult saved = Device.scanned("north_net", "[WPA2-PSK-CCMP]");
        ScanResult stored = Device.scanned("north_net_5g", "[WPA2-PSK-CCMP]");
        // With all three present, the stored 5g network is chosen with its own passphrase even
        // though it is last in the list.
        assertTrue(helper.hasMatchingNetwork(Arrays.asList(guest, saved, stored)));
        assertEquals("\"north_net_5g\"", last().SSID);
        assertEquals("\"north-pass-5\"", last().preSharedKey);
        // Without the stored network, north_net is joined with the first passphrase; with only the
        // guest network, that one is configured.
        assertTrue(helper.hasMatchingNetwork(Arrays.asList(guest, saved)));
        assertEquals("\"north-pass-1\"", last().preSharedKey);
        assertTrue(helper.hasMatchingNetwork(Arrays.asList(guest)));
        assertEquals("\"mefi_guest\"", last().SSID);
        // A list with no known name adds nothing and gives false. Even the preferred network gives
        // false once the manager refuses to add it.
        assertFalse(helper.hasMatchingNetwork(Arrays.asList(Device.scanned("other", "[ESS]"))));
        shadowOf(wifi).setAddNetworkFailure();
        assertFalse(helper.hasMatchingNetwork(Arrays.asList(stored)));
    }

    @Test
    public void scanResultsAreFilteredByTheServiceMode() {
        List<ScanResult> results = Arrays.asList(Device.scanned("mefi_guest", "[ESS]"),
                Device.scanned("north_net", "[ESS]"), Device.scanned("north_net_5g", "[ESS]"), Device.scanned("other", "[ESS]"));
        WifiConnectService service = new WifiConnectService();
        // ACTION_NORMAL_PREFER keeps the saved and stored names in scan order, ACTION_GUEST keeps
        // only the guest name, and a null mode keeps nothing.
        service.mode = "ACTION_NORMAL_PREFER";
        assertEquals(Arrays.asList(results.get(1), results.get(2)), WifiConnectService.filterScanResults(service, results));
        service.mode = "ACTION_GUEST";
        assertEquals(Arrays.asList(results.get(0)), WifiConnectService.filterScanResults(service, results));
        service.mode = null;
        assertTrue(WifiConnectService.filterScanResults(service, results).isEmpty());
    }
}

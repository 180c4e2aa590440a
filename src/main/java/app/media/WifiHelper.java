/*
 * Wi-Fi helpers working against the stored network profile in AppState.networkInfo. The static
 * methods compare SSIDs case-insensitively against a fixed guest name and the profile's two SSIDs,
 * read the SSID of the current connection and report the link speed, network type name and eth0
 * MAC address. The instance side uses the context to join networks: hasMatchingNetwork scans
 * results for a known SSID, matchesSecurity picks a security type from the scan capabilities, and
 * connectToNetwork builds a WifiConfiguration and asks WifiManager to switch to it.
 */
package app.media;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.model.Profile;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class WifiHelper {
    public Context context;

    /**
     * With quoted set, the candidate must carry surrounding double quotes, as WifiInfo.getSSID
     * returns for UTF-8 SSIDs. For example, "\"MEFI_Guest\"" matches with quoted true, while
     * ScanResult's unquoted "mefi_guest" matches only with quoted false. A null input gives false.
     */
    public static final boolean matchesGuestSsid(String testSsid, boolean quoted) {
        String guestSsid = "mefi_guest";
        if (testSsid == null) {
            return false;
        }
        String upperSsid = testSsid.toUpperCase();
        if (quoted) {
            StringBuilder sb = new StringBuilder();
            sb.append("\"");
            sb.append(guestSsid);
            sb.append("\"");
            if (upperSsid.equals(sb.toString().toUpperCase())) {
                return true;
            }
            return false;
        } else if (upperSsid.equals(guestSsid.toUpperCase())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule against Profile.ssid; false when there is no profile or no SSID.
     */
    public static final boolean matchesSavedSsid(String testSsid, boolean quoted) {
        String savedSsid = null;
        Profile info = AppState.networkInfo;
        if (info != null) {
            savedSsid = info.ssid;
        }
        if (testSsid == null || savedSsid == null) {
            return false;
        }
        String upperSsid = testSsid.toUpperCase();
        if (quoted) {
            StringBuilder sb = new StringBuilder();
            sb.append("\"");
            sb.append(savedSsid);
            sb.append("\"");
            if (upperSsid.equals(sb.toString().toUpperCase())) {
                return true;
            }
            return false;
        } else if (upperSsid.equals(savedSsid.toUpperCase())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same rule against Profile.ssid5g; false when either value is null.
     */
    public static final boolean matchesStoredSsid(String testSsid, boolean quoted) {
        String storedSsid = null;
        Profile info = AppState.networkInfo;
        if (info != null) {
            storedSsid = info.ssid5g;
        }
        if (testSsid == null || storedSsid == null) {
            return false;
        }
        String upperSsid = testSsid.toUpperCase();
        if (quoted) {
            StringBuilder sb = new StringBuilder();
            sb.append("\"");
            sb.append(storedSsid);
            sb.append("\"");
            if (upperSsid.equals(sb.toString().toUpperCase())) {
                return true;
            }
            return false;
        } else if (upperSsid.equals(storedSsid.toUpperCase())) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isGuestSsid(String testSsid) {
        return matchesGuestSsid(testSsid, false);
    }

    /**
     * Returns null when there is no matching connection, when the SSID is empty or when any call
     * throws. Because a connected mobile network also qualifies, the returned SSID can be whatever
     * WifiManager still reports while mobile data is the active network.
     */
    public static String getConnectedWifiSsid(Context context) {
        // If the active network is mobile or Wi-Fi and connected, the SSID comes from WifiManager.
        int[] networkTypes = new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        String result = null;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService("connectivity");
            for (int networkType : networkTypes) {
                // The active network is queried again on each pass, and the first type in the
                // array that matches and yields a non-empty SSID wins.
                NetworkInfo info = connManager.getActiveNetworkInfo();
                if (info != null && info.getType() == networkType && info.isConnected()) {
                    WifiInfo wifiInfo = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo();
                    if (!(wifiInfo == null || "".equals(wifiInfo.getSSID()))) {
                        result = wifiInfo.getSSID();
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isConnectedToGuestNetwork(Context context) {
        // quoted is true here because the value comes from WifiInfo.getSSID, which wraps the name
        // in quotes.
        return matchesGuestSsid(getConnectedWifiSsid(context), true);
    }

    public static boolean isConnectedToSavedNetwork(Context context) {
        return matchesSavedSsid(getConnectedWifiSsid(context), true);
    }

    public static boolean isConnectedToStoredNetwork(Context context) {
        return matchesStoredSsid(getConnectedWifiSsid(context), true);
    }

    /**
     * Link speed in Mbps as WifiInfo reports it, or -1 when there is no connection info.
     */
    public static int getWifiLinkSpeed(Context context) {
        WifiInfo connectionInfo = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo();
        if (connectionInfo != null) {
            return connectionInfo.getLinkSpeed();
        }
        return -1;
    }

    /**
     * Returns "" rather than null when there is no active network.
     */
    public static String getActiveNetworkTypeName(Context context) {
        NetworkInfo netInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (netInfo != null) {
            return netInfo.getTypeName();
        }
        return "";
    }

    /**
     * Returns the MAC of the interface named eth0 (case-insensitive) as uppercase hex with no
     * separators, or "" when there is no such interface, it has no hardware address or enumeration
     * throws.
     */
    public static String getEthernetMacAddress() {
        String res = "";
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.getName().equalsIgnoreCase("eth0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        continue;
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (Byte b : macBytes) {
                        // %02X formats a negative Byte as its unsigned value, so 0xFF gives "FF".
                        // For bytes {0x0A, 0x1B} the builder holds "0A:1B:", the trailing colon is
                        // dropped and the replace below gives "0A1B".
                        res1.append(String.format("%02X:", new Object[]{b}));
                    }
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString().replace(":", "");
                }
            }
            return res;
        } catch (Exception e) {
        }
        return res;
    }

    public WifiHelper(Context context) {
        this.context = context;
    }

    /**
     * Tries networks in order: stored (passphrase5g), then saved (passphrase), then guest (no key).
     * matchesSecurity actually attempts each connection, and the search stops at the first one
     * that succeeds. An empty list gives false.
     */
    public boolean hasMatchingNetwork(List<ScanResult> scanResults) {
        // The WifiManager fetched here is not used below; connecting goes through matchesSecurity.
        WifiManager wifiManager = (WifiManager) this.context.getSystemService("wifi");
        boolean connected = false;
        String storedKey = null;
        String savedKey = null;
        Profile info = AppState.networkInfo;
        if (info != null) {
            storedKey = info.passphrase5g;
            savedKey = info.passphrase;
        }
        int c = 0;
        boolean connectedToStored = false;
        while (true) {
            // Each pass walks the whole list and can stop early on a successful connect. The 5 GHz
            // profile entry is tried before the main one, which is tried before the guest network.
            if (c >= scanResults.size()) {
                break;
            }
            ScanResult scanResult = scanResults.get(c);
            // ScanResult.SSID is unquoted, so the match runs with quoted false. matchesSecurity is
            // only reached on an SSID match because it actually attempts a connection.
            if (matchesStoredSsid(scanResult.SSID, false) && matchesSecurity(scanResult, storedKey)) {
                connectedToStored = true;
                break;
            }
            c++;
        }
        if (!connectedToStored) {
            c = 0;
            while (true) {
                if (c >= scanResults.size()) {
                    break;
                }
                ScanResult scanResult = scanResults.get(c);
                if (matchesSavedSsid(scanResult.SSID, false) && matchesSecurity(scanResult, savedKey)) {
                    connected = true;
                    break;
                }
                c++;
            }
            if (!connected) {
                c = 0;
                while (true) {
                    if (c >= scanResults.size()) {
                        break;
                    }
                    ScanResult scanResult = scanResults.get(c);
                    // The guest network is joined with a null key, so only an open (type 0)
                    // configuration is really usable for it.
                    if (isGuestSsid(scanResult.SSID) && matchesSecurity(scanResult, null)) {
                        connected = true;
                        break;
                    }
                    c++;
                }
            } else {
                connected = true;
            }
        } else {
            connected = true;
        }
        return connected;
    }

    /**
     * Returns whether connectToNetwork got its reconnect request through, not whether the scan
     * result is compatible with the key.
     */
    public final boolean matchesSecurity(ScanResult wifiResult, String key) {
        String networkSsid = wifiResult.SSID;
        String[] types = new String[]{"OPEN", "WEP", "PSK", "EAP"};
        String capString = wifiResult.capabilities.toUpperCase();
        int secType = 0;
        int i = 0;
        while (true) {
            // The first listed token found in the uppercased capabilities wins, and its index is
            // the type code. For "[WPA2-PSK-CCMP][ESS]", "OPEN" and "WEP" are absent and "PSK"
            // gives 2. With no token at all secType stays 0 and the network is treated as open.
            if (i >= 4) {
                break;
            } else if (capString.contains(types[i])) {
                secType = i;
                break;
            } else {
                i++;
            }
        }
        return connectToNetwork(networkSsid, key, secType);
    }

    /**
     * Maps a type name, in any case, to the same codes matchesSecurity uses: open 0, wep 1, psk 2,
     * eap 3. Null or any other text also gives 0.
     */
    public int parseSecurityType(String givenTypeStr) {
        if (givenTypeStr != null) {
            if ("psk".equals(givenTypeStr.toLowerCase())) {
                return 2;
            }
            if ("open".equals(givenTypeStr.toLowerCase())) {
                return 0;
            }
            if ("wep".equals(givenTypeStr.toLowerCase())) {
                return 1;
            }
            if ("eap".equals(givenTypeStr.toLowerCase())) {
                return 3;
            }
        }
        return 0;
    }

    public boolean connectToNetwork(String networkSsid, String key, int securityType) {
        if (networkSsid == null) {
            return false;
        }
        // Each allowed-* bit set is cleared first so that only the bits chosen for the security
        // type below are enabled.
        WifiConfiguration conf = new WifiConfiguration();
        conf.allowedAuthAlgorithms.clear();
        conf.allowedGroupCiphers.clear();
        conf.allowedKeyManagement.clear();
        conf.allowedPairwiseCiphers.clear();
        conf.allowedProtocols.clear();
        if (securityType == 1) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("\"");
            stringBuilder.append(key);
            stringBuilder.append("\"");
            // The key is wrapped in quotes, which WifiConfiguration reads as an ASCII passphrase
            // rather than a hex key, in slot 0 used as the transmit key.
            conf.wepKeys[0] = stringBuilder.toString();
            conf.wepTxKeyIndex = 0;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (securityType == 2 || securityType == 3) {
            conf.preSharedKey = "\"" + key + "\"";
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        } else if (securityType == 0) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append("\"");
        stringBuilder2.append(networkSsid);
        stringBuilder2.append("\"");
        // SSIDs in WifiConfiguration must be quoted to be read as text, so the plain scan SSID is
        // wrapped here.
        conf.SSID = stringBuilder2.toString();
        // hiddenSSID makes the system probe for the SSID, so non-broadcasting networks can be
        // joined.
        conf.hiddenSSID = true;
        conf.status = WifiConfiguration.Status.ENABLED;
        WifiManager wifiManager = (WifiManager) this.context.getSystemService("wifi");
        // Wi-Fi is switched on before addNetwork so the configuration can be registered even when
        // the radio is off.
        wifiManager.setWifiEnabled(true);
        // addNetwork returns -1 when the system rejects the configuration, and no disconnect
        // happens in that case.
        int netId = wifiManager.addNetwork(conf);
        if (netId == -1) {
            return false;
        }
        wifiManager.disconnect();
        // Passing true asks the system to connect to this network in preference to the others,
        // after the current link is dropped.
        wifiManager.enableNetwork(netId, true);
        return wifiManager.reconnect();
    }
}

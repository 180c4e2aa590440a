/*
 * Handles the Wi-Fi scan-results broadcast for WifiConnectService, reading and writing the
 * service's shared fields under the service's own monitor. When a scan is in progress, it stores
 * the results on the service, counts them, filters them, and checks them for a matching network.
 * If the results are null and a report is pending, it sends code 2 to the service's result
 * receiver instead. In either case it then unregisters itself, so each registration handles one
 * scan.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.calrevex.ott.WifiConnectService;

import java.util.ArrayList;

public class ScanResultReceiver extends BroadcastReceiver {
    public final WifiConnectService service;

    public ScanResultReceiver(WifiConnectService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context _context, Intent intent) {
        // Locking on the service keeps this from interleaving with any other code that
        // synchronizes on the same service instance.
        synchronized (service) {
            // Broadcasts that arrive while scanStarted is false are ignored, including any
            // arriving after this receiver has already handled a scan.
            if (service.scanStarted) {
                service.scanResults = service.wifiManager.getScanResults();
                if (service.scanResults != null) {
                    // attempts is set to the raw result count before filtering, so 5 results give
                    // 5 even if the filter keeps fewer.
                    service.attempts = service.scanResults.size();
                    ArrayList<ScanResult> filteredResult = WifiConnectService.filterScanResults(service, service.scanResults);
                    new WifiHelper(service.context).hasMatchingNetwork(filteredResult);
                } else if (service.reportPending) {
                    Bundle bundle = new Bundle();
                    ResultReceiver receiver = service.resultReceiver;
                    if (receiver != null) {
                        receiver.send(2, bundle);
                    }
                }
                // Clearing the flag and unregistering inside the lock makes this receiver
                // one-shot; a new scan must set scanStarted and register it again.
                service.scanStarted = false;
                if (service.scanReceiverRegistered) {
                    service.unregisterReceiver(service.scanReceiver);
                    service.scanReceiverRegistered = false;
                }
            }
        }
    }
}

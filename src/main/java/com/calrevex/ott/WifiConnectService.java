/*
 * Switches the device to a wifi network chosen by mode, ACTION_NORMAL_PREFER or ACTION_GUEST, and
 * reports to a ResultReceiver: 1 when a matching network is joined, 2 after some direct connect
 * attempts, 3 after a time-out. Each intent registers a connectivity receiver, then either reuses
 * a matching connection, starts a scan handled by ScanResultReceiver, or connects directly. It
 * waits up to timeOut seconds for the receiver to set connected; if that fails, it reconnects the
 * previous network, waits again and reports 3. Both receivers are unregistered at the end, while
 * mode, resultReceiver and the flags carry over to the next intent.
 */
package com.calrevex.ott;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;

import app.media.AppState;
import app.media.ScanResultReceiver;
import app.media.WifiHelper;
import app.model.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * This service connects to the wifi network that fits the requested mode
 * and reports the result to the given receiver.
 */
public class WifiConnectService extends IntentService {

	public String mode;
	public WifiManager wifiManager;
	public BroadcastReceiver scanReceiver;
	public List<ScanResult> scanResults;
	public ResultReceiver resultReceiver;
	public Context context;
	public BroadcastReceiver connectivityReceiver;
	public boolean timedOut = false;
	public boolean destroyed = false;
	public int attempts = 0;
	public boolean scanStarted = false;
	public boolean reportPending = false;
	public boolean pauseRequested = false;
	public boolean scanEnabled = true;
	public int timeOut = 10;
	public boolean scanReceiverRegistered = false;
	public boolean connectivityReceiverRegistered = false;
	public boolean connected = false;

	public WifiConnectService() {
		super(WifiConnectService.class.getName());
		setIntentRedelivery(true);
		String debug = "WifiConnectService : " + this;
	};

	/** Keeps only the scan results whose SSID fits the service's mode */
	public static ArrayList<ScanResult> filterScanResults(WifiConnectService service, List<ScanResult> list) {
		// The list must not be null. Any mode other than the two handled ones yields an empty
		// list, because the guest test also checks the mode.
		ArrayList<ScanResult> filtered = new ArrayList<ScanResult>();
		for (int i = 0; i < list.size(); i++) {
			ScanResult result = list.get(i);
			String ssid = result.SSID;
			if ("ACTION_NORMAL_PREFER".equals(service.mode)
					? WifiHelper.matchesSavedSsid(result.SSID, false) || WifiHelper.matchesStoredSsid(result.SSID, false)
					: "ACTION_GUEST".equals(service.mode) && WifiHelper.isGuestSsid(result.SSID)) {
				filtered.add(result);
			}
		}
		return filtered;
	}

	@Override
	public void onDestroy() {
		String debug = "WifiConnectService onDestroy: " + this;
		destroyed = true;
		super.onDestroy();
	}

	/** This method executes on different thread */
	@Override
	public void onHandleIntent(Intent intent) {
		context = getApplicationContext();
		Bundle extras = intent.getExtras();
		// Without extras, mode, receiver and the flags keep the values from the previous intent,
		// and the same holds for a missing action or receiver.
		if (extras != null) {
			String action = extras.getString("action");
			if (action != null) {
				mode = action;
			}
			ResultReceiver receiver =
					(ResultReceiver)extras.getParcelable("receiver");
			if (receiver != null) {
				this.resultReceiver = receiver;
			}
			// ad_hoc defaults to false, so by default reuse and direct-connect results are not
			// reported. time_out counts one-second waits and defaults to 10.
			reportPending = extras.getBoolean("ad_hoc", false);
			pauseRequested = extras.getBoolean("pause", false);
			scanEnabled = extras.getBoolean("scan", true);
			timeOut = extras.getInt("time_out", 10);
		}
		// Starts true. The direct-connect branches and a started scan clear it, so only the reuse
		// paths pass the waits at once. A time-out of an earlier intent no longer holds.
		connected = true;
		timedOut = false;
		if (this.mode != null) {
			
			//Get actual connection before changing
			WifiManager lastWifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			// Captured before wifi is touched so that the time-out path can return to this
			// network.
			WifiInfo lastWifiInfo= lastWifi.getConnectionInfo();
			
		    wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		    wifiManager.setWifiEnabled(true);
		    scanReceiver = new ScanResultReceiver(this);
		    // Both receivers are unregistered at the end of each intent, so this flag is normally
		    // false here and a new receiver is built for each intent.
		    if (!connectivityReceiverRegistered) {
		    	connectivityReceiver = new BroadcastReceiver() {
		   		 
				     @Override
				     public void onReceive(Context context, Intent intent) {
				         Context serviceContext = WifiConnectService.this.context;
				         ConnectivityManager conMgr = (ConnectivityManager) serviceContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				         NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
				         boolean noConnectivity = activeNetwork == null;
				         if (!noConnectivity && activeNetwork != null) {
				        	 int type = activeNetwork.getType();
				        	 if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
				        		 //Wifi connected
				                 if (type == ConnectivityManager.TYPE_WIFI) {
				                	 // After a time-out nothing is reported, but any wifi
				                	 // connection still sets connected below. That ends the second
				                	 // wait once the previous network is back.
				                	 if (!timedOut) {
					                	boolean go = false;
					                	if ("ACTION_GUEST".equals(mode)) {
					                		if (WifiHelper.isConnectedToGuestNetwork(serviceContext)) {
					                			go = true;
					                		}
					                	} else if ("ACTION_NORMAL_PREFER".equals(mode)) {
				                			if (WifiHelper.isConnectedToSavedNetwork(serviceContext) ||
				                				WifiHelper.isConnectedToStoredNetwork(serviceContext)) {
					                			go = true;
					                		}
					                	}
					                	// A wifi link to a non-matching network leaves connected
					                	// false, so the wait goes on.
					                	if (!go) { return; }
					                	Bundle b = new Bundle();
										if (resultReceiver != null) {
											resultReceiver.send(1,b);
										} else {
											// Without a receiver nothing is reported, but the
											// wait still ends.
											connected = true;
											return;
										}
				                	 }
									connected = true;
				                 }
			   		        } else if (activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
			                	 // Do not need to handle this part
			                 } else {
			                	 String debug = "Network state: " + activeNetwork.getState();
			                 }
				         }
				     }
				 };
				 IntentFilter intentFilter = new IntentFilter();
				 intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				 registerReceiver(connectivityReceiver, intentFilter);
				 connectivityReceiverRegistered = true;
		    }
		    
			if (!pauseRequested && "ACTION_NORMAL_PREFER".equals(mode)) {
				if (WifiHelper.isConnectedToStoredNetwork(context) ||
						WifiHelper.isConnectedToSavedNetwork(context)) {
					// Already connected, reuse
					synchronized (this) {
						// The device is already on a matching network, so result 1 is sent only
						// when ad_hoc asked for it.
						if (reportPending) {
							Bundle b = new Bundle();
							if (resultReceiver != null) {
								resultReceiver.send(1,b);
							}
						}
						reportPending = false;
					}
				} else {
					if (scanEnabled) {
						synchronized (this) {
						    // scanStarted is cleared once the scan is handled or given up, so a
						    // scan in progress is not started again.
						    if (!scanStarted) {
							    registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
							    scanReceiverRegistered = true;
								scanStarted = true;
								reportPending = false;
								connected = false;
								// connected is cleared so the wait below lasts until the
								// connectivity receiver sees a matching network or timeOut runs
								// out.
								wifiManager.startScan();
						    } else {
								// already in progress
								reportPending = false;
						    }
					    }
					} else {
						connected = false;
						WifiHelper wifiHelper = new WifiHelper(context);
					    Profile profile = AppState.networkInfo;
					    String ssid = null;
					    // The security type falls back to 2 when the profile has no auth value;
					    // without a profile both SSIDs stay null.
					    int sec1 = 2;
						String ssid2 = null;
						String key1 = null;
						String key2 = null;
						int sec2 = 2;
					    if (profile != null) {
							ssid = profile.ssid5g;
							key1 = profile.passphrase5g;
							String security1 = profile.auth5g;
							sec1 = security1 != null ? wifiHelper.parseSecurityType(security1) : 2;
							ssid2 = profile.ssid;
							key2 = profile.passphrase;
							String security2 = profile.auth;
							sec2 = security2 != null ? wifiHelper.parseSecurityType(security2) : 2;
						}
						//Connect to the first network, else to the second one
						if (!wifiHelper.connectToNetwork(ssid, key1, sec1)) {
							wifiHelper.connectToNetwork(ssid2, key2, sec2);
					    }
						// In this mode result 2 follows the attempt whatever connectToNetwork
						// returned.
						if (reportPending) {
							Bundle b = new Bundle();
							if (resultReceiver != null) {
								resultReceiver.send(2,b);
							}
						}
						reportPending = false;
					}
				}
			} else if (!pauseRequested && "ACTION_GUEST".equals(mode)) {
				if (WifiHelper.isConnectedToGuestNetwork(context)) {
					// Already connected, reuse
					synchronized (this) {
						// The guest reuse path sends nothing, even when ad_hoc was set.
						reportPending = false;
					}
				} else {
					if (scanEnabled) {
						synchronized (this) {
						    if (!scanStarted) {
							    registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
						    	scanReceiverRegistered = true;
								scanStarted = true;
								reportPending = false;
								connected = false;
								wifiManager.startScan();
						    } else {
								// already in progress
								reportPending = false;
						    }
					    }
					} else {
						connected = false;
						String ssid = "mefi_guest";
						// Here result 2 is sent only when connectToNetwork returns false.
						if (!new WifiHelper(context).connectToNetwork(ssid, null, 0)) {
							if (reportPending) {
								Bundle b = new Bundle();
								if (resultReceiver != null) {
									resultReceiver.send(2,b);
								}
							}
						}
						reportPending = false;
					}
				}
			} else {
				// Paused or no known mode: still heart beating
				try {
					// connected is still true on this path, so the waits after it end at once and
					// nothing is reported.
					Thread.sleep(1000);
				} catch (Exception e) {
					// ignore
				}
			}

			// The loop exits early on destroy or once connected is true. With timeOut 10 and no
			// connection it sleeps ten times, about 10 seconds.
			for (int i = 0; i < timeOut; i++) {
				if (destroyed) {
					break;
				}
				
				if (connected) {
					break;
				}
				
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					// ignore
				}
			}
			
			if (!connected) {
				// Set before reconnecting so the connectivity receiver stops sending result 1 and
				// only marks connected.
				timedOut = true;
				
				//Reconnect to previous wifi
				WifiManager previousWifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				previousWifi.setWifiEnabled(true);
				int networkId = lastWifiInfo.getNetworkId();
				// A value of -1 means the earlier connection had no configured network, so nothing
				// is re-enabled and the second wait simply runs out.
				if(networkId != -1){
					previousWifi.disconnect();
					previousWifi.enableNetwork( networkId, true );
					previousWifi.reconnect();
				}
				// The second wait uses the same timeOut, so with the default 10 a failed switch
				// takes about 20 seconds before result 3.
				for (int i = 0; i < timeOut; i++) {
					if (destroyed) {
						break;
					}
					
					if (connected) {
						break;
					}
					
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						// ignore
					}
				}
				
				// Result 3 is sent even when the previous network came back during the second
				// wait.
				Bundle b = new Bundle();
				if (resultReceiver != null) {
					resultReceiver.send(3, b);
					connected = true;
				}
			}
			// Unregistering only what was registered avoids the IllegalArgumentException that
			// unregisterReceiver throws for an unknown receiver.
			if (scanReceiverRegistered) {
				if (scanReceiver != null) {
					unregisterReceiver(scanReceiver);
				}
				scanReceiverRegistered = false;
				// Its results can no longer arrive, so the next intent may scan again.
				scanStarted = false;
			}
			if (connectivityReceiverRegistered) {
				if (connectivityReceiver != null) {
					unregisterReceiver(connectivityReceiver);
				}
				connectivityReceiverRegistered = false;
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
	public void setIntentRedelivery(boolean enabled) {
		super.setIntentRedelivery(enabled);
	}
}

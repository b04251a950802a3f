/*
 * Watches connectivity broadcasts and keeps the profile's SIP local host setting in step with the
 * WiFi IP address. startObserver gets the WifiManager and registers one CONNECTIVITY_ACTION
 * receiver whose handler, networkStateChanged, posts WIFI_STATE_CHANGED to TEStateMachine. It
 * posts true when WiFi is connected with a new nonzero address, and false after clearing the
 * setting when WiFi is down. The static isNetworkConnected does the same WiFi check, fills an
 * empty setting and may reinitialise logging. The isObserving flag keeps startObserver from
 * registering twice until stopObserver runs.
 */
package com.symbol.wsm.android.te.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import com.symbol.channels.TEConfiguration.ApplicationConfigs;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.tools.Log;

public class NetworkObserver implements ResourceObserver {

	private static NetworkObserver instance = null;

	private WifiManager wifiManager;
	private String localIP;
	BroadcastReceiver networkReceiver = null;
	/**
	 * Set by startObserver and cleared by stopObserver; guards against registering a second
	 * receiver.
	 */
	boolean isObserving = false;

	private NetworkObserver() {

	}

	public static NetworkObserver getInstance() {
		if (instance == null) {
			instance = new NetworkObserver();
		}
		return instance;
	}

	/**
	 * Refreshes from the current WiFi connection once startObserver has fetched the WifiManager;
	 * otherwise returns the address last stored by networkStateChanged, or null if none was
	 * stored.
	 */
	public String getLocalIP() {
		if (wifiManager != null) {
			localIP = intToIp(wifiManager.getConnectionInfo().getIpAddress());
		}

		return localIP;
	}

	@Override
	public void stopObserver(Object... objects) {
		isObserving = false;
        try{
              // Failures while unregistering are logged and otherwise ignored.
              if ((WPhone.context != null && networkReceiver != null)){
                    WPhone.unRegisterIntentReceivers(networkReceiver);
              }
        }catch(Exception e){
              Log.te.dbg2(Log.Module.NOB.name(), "Exception occured while stopping observers"+e.getMessage());
        }
  }

	@Override
	public void startObserver() {
		
        if(!isObserving){
             Log.te.dbg2(Log.Module.NOB.name(), "Starting the network observer!!");
             wifiManager = (WifiManager) WPhone.context
				          .getSystemService(Context.WIFI_SERVICE);
    		
             Log.te.inf("start Network Observer", "TES");

             IntentFilter intentfilter = new IntentFilter();
			
			// monitor connectivity changes in general, not just WIFI
		     intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				
		     networkReceiver = new BroadcastReceiver() {
		         @Override
		         public void onReceive(Context context, Intent intent) {
		       	    networkStateChanged();
			    }
		    };

            WPhone.registerIntentReceivers(networkReceiver, intentfilter);

            isObserving = true;
        }
    }

	/**
	 * WifiInfo holds the IPv4 address with the first octet in the low byte, so bytes are read low
	 * to high. Example: 0x0A01A8C0 gives 192.168.1.10.
	 */
	public String intToIp(int addr) {
		return ((addr & 0xFF) + "." + ((addr >>>= 8) & 0xFF) + "."
				+ ((addr >>>= 8) & 0xFF) + "." + ((addr >>>= 8) & 0xFF));
	}

	/**
	 * True only when the active network is WiFi and connected; false when there is no context or
	 * no active network.
	 */
	private static boolean checkWiFiConnection() {
		boolean is_wifi_connected = false;
		ConnectivityManager connectivityManager;
		NetworkInfo network_info;

		if (WPhone.context != null) {
			connectivityManager = (ConnectivityManager) WPhone.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			network_info = connectivityManager.getActiveNetworkInfo();
			if (network_info != null) {
				if (network_info.getType() == ConnectivityManager.TYPE_WIFI) {
					is_wifi_connected = network_info.isConnected();
				}
			}
		}

		return is_wifi_connected;
	}
	
	public static boolean isNetworkConnected() {
		boolean is_wifi_connected = checkWiFiConnection();
		
		// While logging still goes to the per-model default log file, reinitialise logging
		// at the configured level once WiFi is connected.
		if(WPhone.getLogFileName().endsWith(android.os.Build.MODEL+"_PTT_log.txt") && is_wifi_connected==true){
			WPhone.removeStream();				
			int log_level = WPhone.logLevelString2Int(WPhone.getProfile().getStr(ApplicationConfigs.logLevel)); 
			WPhone.initLogging(log_level);
		}
		
		Log.te.dbg2(Log.Module.NOB.name(), "isNetworkConnected ? " + is_wifi_connected);

		// Only fills an empty local host; an existing value is left for networkStateChanged to
		// update.
		if (is_wifi_connected && WPhone.getProfile().getStr(ApplicationConfigs.sip_lochost).length() == 0) {
			WifiManager wim = (WifiManager) WPhone.context.getSystemService(Context.WIFI_SERVICE);
			String ipAddress = Formatter.formatIpAddress(wim.getConnectionInfo().getIpAddress());
			WPhone.getProfile().setParam(ApplicationConfigs.sip_lochost, ipAddress);
		}
				
		return is_wifi_connected;
	}

	/**
	 * Synchronized on the instance, so overlapping calls update the profile and localIP one at a
	 * time.
	 */
	private synchronized void networkStateChanged() {
		TEStateEvent evt = TEStateEvent.WIFI_STATE_CHANGED;
		if (checkWiFiConnection()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddr = wifiInfo.getIpAddress();
			String ipAddress = intToIp(ipAddr);
			String old_ip = WPhone.getProfile().getParam(ApplicationConfigs.sip_lochost);
			
			Log.te.inf("networkStateChanged: WIFI connected, old ip= " + old_ip + " new ip= " + ipAddress + ", BSSID = "+wifiInfo.getBSSID(), Log.Module.NOB.name());

			if (ipAddress.equalsIgnoreCase("0.0.0.0") == false) {
				// The same address again posts nothing, so repeated connectivity broadcasts
				// produce no duplicate events.
				if (ipAddress.equalsIgnoreCase(old_ip)) {
					Log.te.inf("Ignoring same IP notification " + ipAddress, Log.Module.NOB.name());
				} else {
					WPhone.getProfile().setParam(ApplicationConfigs.sip_lochost, ipAddress);
					localIP = ipAddress;
					evt.setData(true);
					TEStateMachine.getInstance().postEvent(evt);
				}
			} else {
				Log.te.err(" networkStateChanged: IP Address invalid, NOT activating. ip= " + ipAddress, Log.Module.NOB.name());
			}
		} else {
		    Log.te.inf("networkStateChanged: WIFI not connected");		    
		    // Clearing the setting lets the next connect, here or in isNetworkConnected, store the
		    // new address.
		    WPhone.getProfile().setParam(ApplicationConfigs.sip_lochost, "");
			evt.setData(false);
			TEStateMachine.getInstance().postEvent(evt);
		}
	}

	/**
	 * Returns an empty string until startObserver has fetched the WifiManager.
	 */
	public String getMACAddress() {
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			return wifiInfo.getMacAddress();
		}

		return "";
	}
}

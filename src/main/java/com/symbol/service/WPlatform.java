/*
 * Holds the Wi-Fi, multicast and partial wake locks that keep the network and CPU awake for the
 * app. grabWifiLock gets the system services through WPhone.context and acquires all three locks.
 * releaseWifiLock drops them and clears the cached handles. lockWakeup toggles only the wake lock
 * between those two calls.
 */
package com.symbol.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.symbol.wsm.android.tools.Log;

public class WPlatform
{
	static final String appName = "PTTExpress";
	static WifiManager.MulticastLock mlock = null;
	static WifiManager.WifiLock wlock = null;
	static WifiManager wm = null;
	static PowerManager pMgr = null;
    static PowerManager.WakeLock wakeLock = null;
    
    /**
     * Does nothing until grabWifiLock has fetched wm. The multicast lock is created once and
     * reused on later grabs.
     */
    private static void enableMulticast(boolean on)
    {
    	if(wm != null)
    	{
	    	if(on)
	    	{
	    		if(mlock == null)
	    			mlock = wm.createMulticastLock(appName);
	    		// Not reference counted, so one release undoes any number of acquires.
	    		mlock.setReferenceCounted(false);
	    		mlock.acquire();
	    		Log.te.dbg2(Log.Module.NOB.name(), "Multicast Lock acquired");
	    	}
    		else
    		{
    			if(mlock != null)
    			{
    				mlock.release();
    				Log.te.dbg2(Log.Module.NOB.name(), "Multicast Lock released");
    			}
    		}
    	}
    }
	public static void grabWifiLock()
	{
		if(wm == null)
			wm = (WifiManager)WPhone.context.getSystemService(Context.WIFI_SERVICE);
		if(wlock == null)
			wlock = wm.createWifiLock(appName);
		wlock.setReferenceCounted(false);
		wlock.acquire();
		Log.te.dbg2(Log.Module.NOB.name(), "Wifi Lock acquired");

    	//Disable/Enable Multicast Filtering 
    	enableMulticast(true);

		if(pMgr == null)
			pMgr = (PowerManager)WPhone.context.getSystemService(Context.POWER_SERVICE);
	    if(wakeLock == null)
	    	wakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, appName);
	    wakeLock.setReferenceCounted(false);
	    wakeLock.acquire();
		Log.te.dbg2(Log.Module.NOB.name(), "Partial Wake Lock acquired");
	}
	
	/**
	 * enableMulticast(false) must run before wm is cleared below, because it skips all work when
	 * wm is null.
	 */
	public static void releaseWifiLock()
	{
		// Release the wake lock incase we specifically called it
		if(wakeLock != null)
			wakeLock.release();
		Log.te.dbg2(Log.Module.NOB.name(), "Partial Wake Lock released");

    	//Disable/Enable Multicast Filtering
    	enableMulticast(false);

		if(wlock != null)
			wlock.release();
		Log.te.dbg2(Log.Module.NOB.name(), "Wifi Lock released");
		
		// mlock is not cleared, so the next grab reuses it; the other handles are rebuilt lazily.
		wakeLock = null;
		wlock = null;
		wm = null;
		pMgr = null;
	}

	/**
	 * Has no effect before grabWifiLock or after releaseWifiLock, since wakeLock is null then.
	 */
	public static void lockWakeup(boolean on)
	{
		if(wakeLock != null)
		{
			if(on)
				wakeLock.acquire();
			else
				wakeLock.release();
		}
	}
}

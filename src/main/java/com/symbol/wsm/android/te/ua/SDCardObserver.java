/*
 * Ties logging to storage availability. A single shared observer registers a broadcast receiver
 * for media-mounted and media-eject broadcasts. On mount it restarts logging at the profile's
 * configured level, and on eject it switches logging to NON. The receiver is kept in a field so
 * that stopObserver can hand it back to WPhone, which means startObserver must run first.
 */
package com.symbol.wsm.android.te.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.symbol.channels.TEConfiguration;
import com.symbol.service.WPhone;

public class SDCardObserver implements ResourceObserver{
	BroadcastReceiver mSDCardStateChangeListener;
	static SDCardObserver instance = null;
	
	private SDCardObserver()
	{
		
	}
	
	/**
	 * Creates the shared instance on the first call; later calls return that same object.
	 */
	public static SDCardObserver getInstance()
	{
		if(instance == null)
			instance = new SDCardObserver();
		
		return instance;		
	}
	
	public void startObserver(){	
		mSDCardStateChangeListener = new BroadcastReceiver() 
		{
			public void onReceive(Context c, Intent intent) 
			{
				String action = intent.getAction();					
				// The level is re-read from the current profile on each broadcast, so a mount
				// restarts logging at whatever level is configured at that moment.
				int log_level = WPhone.logLevelString2Int(WPhone.getProfile().getStr(TEConfiguration.ApplicationConfigs.logLevel));
				// A level of NON makes the receiver ignore both mount and eject broadcasts.
				if (log_level == com.symbol.wsm.android.tools.Log.NON)
				{
					return;
				}
				if (action  ==  null)
				{
					Log.e("PTT", "registerSDCardStateChangeListener() action is null!");
					
				}            
				else if (action.equalsIgnoreCase (Intent.ACTION_MEDIA_MOUNTED))
				{
	                Log.i("PTT","sdcard is available now, restarting logging");
				    WPhone.initLogging(log_level);			      
				}        
				else if (action.equalsIgnoreCase (Intent.ACTION_MEDIA_EJECT))
				{
					Log.i("PTT","sdcard ejected, stop logging" );
					WPhone.initLogging(com.symbol.wsm.android.tools.Log.NON);
				}        
			}
		 };

		 IntentFilter intentf = new IntentFilter();
		 intentf.addAction(Intent.ACTION_MEDIA_MOUNTED);
		 intentf.addAction(Intent.ACTION_MEDIA_EJECT);
		 // Media broadcasts carry a file-scheme URI for the volume, and a filter with no data
		 // scheme would not match them.
		 intentf.addDataScheme("file");
		 WPhone.registerIntentReceivers(mSDCardStateChangeListener, intentf);		 
	}
	
	/**
	 * Unregisters the receiver from the most recent startObserver call, and only when WPhone has a
	 * context; any exception is logged and swallowed.
	 */
	public void stopObserver(Object...params){
		try
		{
			if (WPhone.context != null) {			
				if (mSDCardStateChangeListener != null) {					
					WPhone.unRegisterIntentReceivers(mSDCardStateChangeListener);
				}
			}
		}
		catch(Exception ex)
		{
			com.symbol.wsm.android.tools.Log.te.err2("SDCard","Exception at OnInterceptTouchEvent " + ex);
			com.symbol.wsm.android.tools.Log.te.pe(ex);
		}
	}
	

}

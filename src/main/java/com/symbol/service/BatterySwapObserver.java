/*
 * Turns battery-swap broadcasts into BATTERY_SWAP events posted to the TEStateMachine, with true
 * as the data on entering swap mode and false on leaving it. One lazily created instance owns a
 * single receiver; startObserver registers it through WPhone for three actions and stopObserver
 * removes it.
 */
package com.symbol.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.symbol.wsm.android.te.ua.ResourceObserver;
import com.symbol.wsm.android.te.ua.TEStateEvent;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;

public class BatterySwapObserver implements ResourceObserver {

	private static BatterySwapObserver instance;
	final String BATTERY_SWAP_MODE = "android.os.PowerManager.action.BATTERY_SWAP_MODE";
	final String BATTERY_SWAP_MODE_ENTRY ="com.zebra.batteryswap.entry";
	final String BATTERY_SWAP_MODE_EXIT = "com.zebra.batteryswap.exit";
	final String BATTERY_SWAP_MODE_EXTRA = "state";
	BroadcastReceiver receiver;
	private BatterySwapObserver(){
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// An intent with the state extra is handled by that extra alone, whatever its
				// action; a missing boolean value counts as false.
				if(intent.hasExtra(BATTERY_SWAP_MODE_EXTRA)){
					Log.te.dbg2(Log.Module.STM.name(), "Battery Swap Intent Received!!!");
					boolean entryBatterSwapMode = intent.getBooleanExtra(BATTERY_SWAP_MODE_EXTRA, false);
					TEStateEvent event = TEStateEvent.BATTERY_SWAP;
					event.setData(entryBatterSwapMode);
					TEStateMachine.getInstance().postEvent(event);
					
				}else if(intent.getAction().equals(BATTERY_SWAP_MODE_ENTRY)){
					Log.te.dbg2(Log.Module.STM.name(), "Battery Swap Intent Received!!!");
					TEStateEvent event = TEStateEvent.BATTERY_SWAP;
					event.setData(true);
					TEStateMachine.getInstance().postEvent(event);
				}else if(intent.getAction().equals(BATTERY_SWAP_MODE_EXIT)){
					Log.te.dbg2(Log.Module.STM.name(), "Battery Swap Intent Received!!!");
					TEStateEvent event = TEStateEvent.BATTERY_SWAP;
					event.setData(false);
					TEStateMachine.getInstance().postEvent(event);
				}
				
			}
		};
	}
	/**
	 * Created on first call; later calls return the same object, so start and stop act on one
	 * receiver.
	 */
	public static BatterySwapObserver getInstance(){
		if(instance == null)
			instance = new BatterySwapObserver();
		return instance;
	}

	@Override
	public void startObserver() {
		Log.te.dbg2(Log.Module.STM.name(), "Starting Battery Swap Observer!!!");
		IntentFilter filter=new IntentFilter(BATTERY_SWAP_MODE);
		filter.addAction(BATTERY_SWAP_MODE_ENTRY);
		filter.addAction(BATTERY_SWAP_MODE_EXIT);
		WPhone.registerIntentReceivers(receiver,filter);
	}

	@Override
	public void stopObserver(Object... object) {
		// Unregisters the same receiver object that startObserver registered.
		WPhone.unRegisterIntentReceivers(receiver);
		
	}

}

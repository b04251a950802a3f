/*
 * On each broadcast it receives, it waits briefly for external storage, stores the context in
 * WPhone, and starts SystemService when the state machine has no activity.
 */
package com.symbol.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.symbol.wsm.android.te.ua.TEStateMachine;

public class BootCompletedReceiver extends BroadcastReceiver {
	private static boolean disableClientOnBoot = false;
	public static boolean isDisableClientOnBoot(){
		return disableClientOnBoot;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// Give external storage a short time to get mounted
		int loop = 0;
		// Polls at most twice, one second apart, blocking onReceive for up to about two seconds;
		// storage that is still unmounted does not stop the steps below.
		while(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& loop < 2){
			loop++;
			sleepInSeconds(1);
		}
		// Set before the service starts, so the service can use WPhone.context, which showToast
		// relies on.
		WPhone.context = context;
		if(TEStateMachine.getInstance().getActivity() == null){
			Log.d("PTT","Starting TEService");
			Intent broadCastIntent = new Intent(context, SystemService.class);
			broadCastIntent.setFlags(Intent.FLAG_FROM_BACKGROUND);
			broadCastIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			broadCastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(broadCastIntent);
		}

	}
	
	private void sleepInSeconds(int second){
		try {
			// Converts seconds to milliseconds: 1 becomes 1000.
			Thread.sleep(second * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}

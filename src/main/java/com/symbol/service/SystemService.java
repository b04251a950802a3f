/*
 * Makes the running service reachable through static getInstance and registers it with
 * TEStateMachine from onCreate until onDestroy. It also shows short toasts on the main thread,
 * letting a new toast cancel the previous one, and launches TEActivity.
 */
package com.symbol.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.symbol.pttexpress.TEActivity;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;

public class SystemService extends Service {

	private static SystemService instance;
	private Handler mainHandler;

	public static SystemService getInstance() {
		return instance;
	}

	/**
	 * True from onStartCommand until onDestroy.
	 */
	public static boolean isServiceRunning = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		TEStateMachine.getInstance().registerService(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		isServiceRunning = false;
		// Passing null unregisters the service before the static instance is cleared.
		TEStateMachine.getInstance().registerService(null);
		instance = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isServiceRunning = true;
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// a new start request arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Read and written only inside runnables posted to the main looper.
	 */
	Toast prevToast = null;

	public void showToast(final String message) {
		// Created on first use and bound to the main looper, so showToast can be called from any
		// thread.
		if (mainHandler == null) {
			mainHandler = new Handler(getMainLooper());
		}
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// Cancelling the last toast makes quick messages replace each other instead of
					// queueing.
					if (prevToast != null) {
						prevToast.cancel();
					}
					Toast toast = Toast.makeText(WPhone.context, message,
							Toast.LENGTH_SHORT);
					toast.show();
					prevToast = toast;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					Log.te.pe(ex);
				}
			}
		});
	}

	public void startTEActivity() {
		Intent intent = new Intent(getBaseContext(), TEActivity.class);
		// NEW_TASK is required because the activity is started from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(intent);
	}
}

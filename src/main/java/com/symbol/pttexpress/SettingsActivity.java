/*
 * Shows the preference screen and keeps TEStateMachine's call-statistics flag in step with the
 * "prefEnableToast" checkbox. onCreate fixes the orientation by device model, loads the screen,
 * shows the version and sets the checkbox from the state machine. The listener then copies each
 * later preference change back, and onDestroy unregisters it.
 */
package com.symbol.pttexpress;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.symbol.wsm.android.te.ua.TEStateMachine;

public class SettingsActivity extends PreferenceActivity{

	SharedPreferences sharedPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String  model = Build.MODEL;
		String  manufacture = Build.MANUFACTURER;
		String  product = Build.PRODUCT;

		Log.d("PTTLaunch" + com.symbol.wsm.android.tools.Log.Module.TEI.name(), "Product name:" + model);
		Log.d("PTTLaunch" + com.symbol.wsm.android.tools.Log.Module.TEI.name(), "Product name:" + manufacture);
		Log.d("PTTLaunch" + com.symbol.wsm.android.tools.Log.Module.TEI.name(), "Product name:" + product);

		// WT6000 devices are used in landscape, all others in portrait
		if(model.equalsIgnoreCase("WT6000") || product.equalsIgnoreCase("WT6000")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		addPreferencesFromResource(R.xml.settings);		
		
		ActionBar actionBar = getActionBar();
		if (actionBar != null){
			actionBar.setIcon(getResources().getDrawable(android.R.color.transparent));
		}

		// Unregisters the listener if sharedPref is already set, so the same listener is not
		// registered twice.
		if(sharedPref != null && listener != null){
			sharedPref.unregisterOnSharedPreferenceChangeListener(listener);
		}

		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPref.registerOnSharedPreferenceChangeListener(listener);

		Preference p = findPreference("prefVersion");
		p.setSummary(TEStateMachine.getInstance().getVersion());
		
		CheckBoxPreference prefcallStatistics  = (CheckBoxPreference) findPreference("prefEnableToast");
		prefcallStatistics.setChecked(TEStateMachine.isEnableCallStatistics());

	}

	/**
	 * Held in a field so that the same instance can be unregistered in onDestroy.
	 */
	OnSharedPreferenceChangeListener listener = new OnSharedPreferenceChangeListener() {			
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			
				// Runs for a change to any key, not only prefEnableToast, and each time re-reads
				// that key with false as the default.
				boolean prefEnableCallStatistics = sharedPreferences.getBoolean("prefEnableToast", false);
				TEStateMachine.setEnableCallStatistics(prefEnableCallStatistics);
				Log.d("PTT"," Enable Call Statistics " + prefEnableCallStatistics);
		}
	};	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate, so the preferences stop calling into this
		// activity once it is destroyed.
		sharedPref.unregisterOnSharedPreferenceChangeListener(listener);
	}
}

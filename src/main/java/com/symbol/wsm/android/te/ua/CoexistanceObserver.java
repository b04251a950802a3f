/*
 * Tracks whether a cellular (WAN) call or a VoIP call is ringing or active on the device, and
 * reports changes to TEStateMachine as VOICECALL_COEXIST events. startObserver fetches the
 * telephony, audio and vibrator services. When fullDuplexClientCoexistence is on, it also
 * registers receivers for audio-mode, phone-state and ringer-mode broadcasts. Each audio or phone
 * broadcast runs a StateUpdateTask, which calls checkStateAndUpdateTE off the main thread to
 * compare the call state and audio mode with their last readings and set the shared static flags.
 * As a state-change listener it also tracks whether a PTT call is under way; while one is, a
 * ringing call is switched to vibrate, and ringDevice undoes that vibrate.
 */
package com.symbol.wsm.android.te.ua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.symbol.channels.TEConfiguration.ApplicationConfigs;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.tools.Log;

import java.util.Timer;

public class CoexistanceObserver implements ResourceObserver, StateChangeListener {

	/**
	 * Created on the first getInstance call; the call and ringing flags below are static, so they
	 * are shared by every user of the class.
	 */
	static CoexistanceObserver instance = null;
	private static boolean isWANCallActive = false, isVOIPCallActive = false;
	private static Timer timer = null;
	static Vibrator vm = null;
	/**
	 * Vibrator pattern of wait 0 ms, vibrate 300 ms, pause 3000 ms.
	 */
	static final long [] vibratePattern={0,300,3000};
	private static boolean isWANClientRinging = false, isVOIPCallRinging = false;

	BroadcastReceiver mAudioStateChangeListener = null;
	BroadcastReceiver mTelephoneEventsReceiver = null;
	BroadcastReceiver mRingerModeChangeListener = null;

	public AudioManager am;
	public TelephonyManager tm;

	/**
	 * Last and current readings of getCallState and getMode. Both start at 0 (CALL_STATE_IDLE,
	 * MODE_NORMAL), so the first check acts only if either reading has moved away from idle and
	 * normal.
	 */
	private int prevTelephonyState = 0;
	private int curTelephonyState = 0;
	private int prevAudioState = 0;
	private int curAudioState = 0;
	/**
	 * Ringer mode as read in startObserver or last reported by the ringer-mode receiver;
	 * vibrateDevice compares against it.
	 */
	private int curRingerMode = 0;

	/**
	 * True only while a vibrate set by vibrateDevice is in effect, so ringDevice never changes a
	 * ringer mode this class did not set.
	 */
	private boolean KeptinVibrateMode = false;
	/** The ringer mode that vibrateDevice replaced, which ringDevice puts back. */
	private int ringerModeBeforeVibrate = AudioManager.RINGER_MODE_NORMAL;
	/**
	 * Set by onStateChange while a PTT call is starting, sending or receiving; a ringing call is
	 * switched to vibrate only while this is true.
	 */
	private boolean isPTTInCall = false;

	/**
	 * Log labels indexed by the platform constants (CALL_STATE 0–2, audio MODE 0–3, RINGER_MODE
	 * 0–2), so each array's order must match those values.
	 */
	private final String[] telephoneStateString = new String[]{"CALL_STATE_IDLE","CALL_STATE_RINGING","CALL_STATE_OFFHOOK"};
	private final String[] audioModeString = new String[]{"MODE_NORMAL","MODE_RINGTONE","MODE_IN_CALL","MODE_IN_COMMUNICATION"};
	private final String[] ringerModeString = new String[]{"RINGER_MODE_SILENT","RINGER_MODE_VIBRATE","RINGER_MODE_NORMAL"};
	
	/**
	 * Registers with the state machine so onStateChange gets PTT state changes; if no state
	 * machine exists yet, no listener is registered.
	 */
	private CoexistanceObserver() {
		TEStateMachine tsm = TEStateMachine.getInstance();
		
		if (tsm != null) {
			tsm.registerStateChangeListeners(this);
		}
	}
	
	/**
	 * The first caller creates the instance and registers it as a listener; later calls return the
	 * same object.
	 */
	public static CoexistanceObserver getInstance() {

		if (instance == null) {
			instance = new CoexistanceObserver();
		}

		return instance;
	}

	@Override
	public String toString() {
		String coexData = "isWANCallActive = "+isWANCallActive+",  isVOIPCallActive = "+isVOIPCallActive+
						" KeptinVibrateMode = "+KeptinVibrateMode+
						" fullDuplexClientCoexistance = "+WPhone.getProfile().getBoolean(ApplicationConfigs.fullDuplexClientCoexistence);
		return coexData;
	}
	
	@Override
	public void startObserver() {
		
		Log.te.dbg2("TECOEX", "Registering for Audio and Telephony notifications");
        	
		tm = (TelephonyManager)WPhone.context.getSystemService(Context.TELEPHONY_SERVICE);
		am = (AudioManager) WPhone.context.getSystemService(Context.AUDIO_SERVICE);
		vm = (Vibrator) WPhone.context.getSystemService(Context.VIBRATOR_SERVICE);
		// Seeds the ringer mode before any broadcast arrives, so vibrateDevice has a value to
		// compare.
		curRingerMode = am.getRingerMode();
		
		// Without this setting, no receivers are registered and no state check runs, so every call
		// flag stays false.
		if (WPhone.getProfile().getBoolean(ApplicationConfigs.fullDuplexClientCoexistence)) {
			try {
				// Each register method first drops any receiver it registered earlier, so a second
				// startObserver leaves no duplicate receivers.
				registerAudioStateChangeListener();
				registerTelephoneReceivers();
				registerRingerModeChangeReceivers();
			}catch (Exception ex) {
				Log.te.dbg2("TECOEX", "Exception occured in start observer "+ex.getMessage());
			}
			// Takes an initial reading, so a call already in progress when observing begins is
			// picked up.
			new StateUpdateTask().execute();
		} else {
			Log.te.dbg2("TECOEX", "fullDuplexClientCoexistence configuration value is false");
		}     
	}
	
	@Override
	public void stopObserver(Object... objects) {
		Log.te.dbg2("TECOEX", "Unregistering for Audio and Telephony notifications");
		// No later state check would end a vibrate set for a ringing call, so it ends here.
		ringDevice();
		try{
				// Guarded by the same setting as startObserver, matching the case in which the
				// receivers were registered.
				if (WPhone.getProfile().getBoolean(ApplicationConfigs.fullDuplexClientCoexistence)) {
				unregisterAudioStateChangeReceivers();
				unregisterTelephoneReceivers();
				unregisterRingerModeChangeReceivers();
			}
		}catch(Exception ex) {
			Log.te.dbg2("TECOEX", "Exception occured while stopping observer "+ex.getMessage());
		}
		
	}   
	private void registerAudioStateChangeListener() {
		
		unregisterAudioStateChangeReceivers();  
		
		mAudioStateChangeListener = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if(intent == null) {
					Log.te.err2("TECOEX", "registerAudioStateChangeListener intent is null");
					return;
				}

				String action = intent.getAction();

				if(action == null)
				{
					Log.te.err2("TECOEX", "registerAudioStateChangeListener action is null");
				} 
				else if(action.equals("com.motorolasolutions.AUDIO_MODE_CHANGED") ||
						action.equals("com.symbol.AUDIO_MODE_CHANGED") ||
						action.equals("com.symbol.intent.AUDIO_MODE_CHANGED"))

				{

					// The extra's value is only logged; the state check reads the mode from
					// AudioManager itself. It stays 0 when none of the three extras is present.
					int curValue = 0;

					if(intent.hasExtra("com.motorolasolutions.EXTRA_AUDIO_MODE")) 
					{
						curValue = intent.getIntExtra("com.motorolasolutions.EXTRA_AUDIO_MODE", 0);
						Log.te.inf2("TECOEX","Printing intent: "+action.toString());
					}
					else if(intent.hasExtra("com.symbol.EXTRA_AUDIO_MODE")) 
					{
						curValue = intent.getIntExtra("com.symbol.EXTRA_AUDIO_MODE", 0);
						Log.te.inf2("TECOEX","Printing intent: "+action.toString());
					}
					
					else if(intent.hasExtra("com.symbol.extra.EXTRA_AUDIO_MODE")) 
					{
						curValue = intent.getIntExtra("com.symbol.extra.EXTRA_AUDIO_MODE", 0);
						Log.te.inf2("TECOEX","Printing intent: "+action.toString());
					}
					Log.te.inf2("TECOEX","Audio mode changed to"+curValue);
					// Each broadcast starts a fresh background task; the check itself decides
					// whether anything changed.
					new StateUpdateTask().execute();
				}
				
			}
		};

		IntentFilter filter = new IntentFilter();  

		filter.addAction("com.motorolasolutions.AUDIO_MODE_CHANGED");
		filter.addAction("com.symbol.AUDIO_MODE_CHANGED");
        filter.addAction("com.symbol.intent.AUDIO_MODE_CHANGED");

		WPhone.registerIntentReceivers(mAudioStateChangeListener, filter);
	}    
	
	private void unregisterAudioStateChangeReceivers() {

		if (mAudioStateChangeListener != null)
		{
			WPhone.unRegisterIntentReceivers(mAudioStateChangeListener);
			mAudioStateChangeListener  = null;
		}
	}

	private void registerTelephoneReceivers() {

		unregisterTelephoneReceivers();
		
		mTelephoneEventsReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if(intent == null) {
					Log.te.err2("TECOEX", "registerTelephoneReceivers intent is null");
					return;
				}
				
				String intent_action = intent.getAction();
				
				if(intent_action == null) 
				{
					Log.te.err2("TECOEX", "registerTelephoneReceivers intent_action is null");
				} 
				else if(intent_action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) 
				{
					new StateUpdateTask().execute();
				}   
			}
		};
		
		IntentFilter requestFilter = new IntentFilter();
		
		requestFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

		WPhone.registerIntentReceivers(mTelephoneEventsReceiver, requestFilter);
	}
	
	private void unregisterTelephoneReceivers() {
		if (mTelephoneEventsReceiver != null)
		{
			WPhone.unRegisterIntentReceivers(mTelephoneEventsReceiver);
			mTelephoneEventsReceiver = null;
		}
	}   

	private void registerRingerModeChangeReceivers() {

		unregisterRingerModeChangeReceivers();

		mRingerModeChangeListener = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if(intent == null) {
					Log.te.err2("TECOEX", "registerRingerModeChangeReceivers intent is null");
					return;
				}
				
				String intent_action = intent.getAction();
				
				if(intent_action == null) 
				{
					Log.te.err2("TECOEX", "registerRingerModeChangeReceivers intent_action is null");
				} 
				else if(intent_action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) 
				{
					// Falls back to normal when the broadcast carries no ringer-mode extra.
					curRingerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
					Log.te.dbg2("TECOEX", "Phone Ringer mode changed to"+ringerModeString[curRingerMode]);
				}   
			}
		};
		
		IntentFilter requestFilter = new IntentFilter();
		
		requestFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);

		WPhone.registerIntentReceivers(mRingerModeChangeListener, requestFilter);
	}

	private void unregisterRingerModeChangeReceivers() {
		if (mRingerModeChangeListener != null)
		{
			WPhone.unRegisterIntentReceivers(mRingerModeChangeListener);
			mRingerModeChangeListener = null;
		}
	}

	public static boolean isVOIPCallActive() {
		return isVOIPCallActive;
	}

	public static boolean isWANCallActive() {
		return isWANCallActive;
	}

	/**
	 * Runs checkStateAndUpdateTE on an AsyncTask worker thread rather than inside the receiver's
	 * onReceive.
	 */
	class StateUpdateTask extends AsyncTask<Object, Object, Object>
    {
		@Override
		protected Object doInBackground(Object... args)
		{
			checkStateAndUpdateTE();

			return null;
		}
	}
	
	/**
	 * Example: when a VoIP call is answered, the audio mode moves from MODE_RINGTONE to
	 * MODE_IN_COMMUNICATION while telephony stays idle. The idle branch marks the VoIP call
	 * active, posts VOICECALL_COEXIST with true and ends any vibrate.
	 */
	public void checkStateAndUpdateTE() {

		// Readings are shifted before the new ones are taken, so an unchanged pair returns early
		// and repeated broadcasts post no duplicate events.
		prevTelephonyState = curTelephonyState;
		prevAudioState = curAudioState;

		curTelephonyState = tm.getCallState();
		curAudioState = am.getMode();
		
		if(prevTelephonyState == curTelephonyState && prevAudioState == curAudioState )
		{
			Log.te.dbg2("TECOEX", "No change in TelephonyState: " +telephoneStateString[prevTelephonyState]+
					", AudioState "+audioModeString[prevAudioState]);
			return;
		}
		
		// Idle telephony means no cellular call, so the audio mode alone distinguishes VoIP
		// ringing, VoIP active, or a return to normal.
		if(curTelephonyState == TelephonyManager.CALL_STATE_IDLE) 
		{

			// A VoIP call is ringing; it is switched to vibrate only while a PTT call is up.
			if(curAudioState == AudioManager.MODE_RINGTONE)
			{
				isVOIPCallRinging = true;
				if (isPTTInCall){	
					vibrateDevice();
				}
			}

			if(curAudioState == AudioManager.MODE_IN_COMMUNICATION)
			{
				TEStateEvent evt = TEStateEvent.VOICECALL_COEXIST;  
				isVOIPCallActive = true;
				isVOIPCallRinging = false;
				evt.setData(isVOIPCallActive);
				TEStateMachine.getInstance().postEvent(evt);
				ringDevice();
			}

			
			// Normal mode clears any vibrate and every active flag, but posts false only when the
			// other kind of call is not active. Example: with both flags true, clearing VoIP posts
			// nothing because WAN is still true; clearing WAN then posts one false event.
			if(curAudioState == AudioManager.MODE_NORMAL )
			{
				ringDevice();
				if(!isVOIPCallActive() && !isWANCallActive() ){
					isVOIPCallRinging = false;
					isWANClientRinging = false;
				}
				if(isVOIPCallActive() == true)
				{
					TEStateEvent evt = TEStateEvent.VOICECALL_COEXIST;  
					isVOIPCallActive = false;
					isVOIPCallRinging = false;
					if(isWANCallActive() != true){		
							evt.setData(isVOIPCallActive);
							TEStateMachine.getInstance().postEvent(evt);
						}
				}
				if(isWANCallActive() == true)
				{
					TEStateEvent evt = TEStateEvent.VOICECALL_COEXIST;  
					isWANCallActive = false;
					isWANClientRinging = false;
					if(isVOIPCallActive() != true){		
							evt.setData(isWANCallActive);
							TEStateMachine.getInstance().postEvent(evt);
						}
					
				}
			}
		}
		
		// Off-hook with in-call audio means a cellular call was placed or answered.
		if(curTelephonyState == TelephonyManager.CALL_STATE_OFFHOOK &&
				curAudioState == AudioManager.MODE_IN_CALL)
		{
			TEStateEvent evt = TEStateEvent.VOICECALL_COEXIST;  
			isWANCallActive = true;
			isWANClientRinging = false;
			evt.setData(isWANCallActive);
			TEStateMachine.getInstance().postEvent(evt);
			
			ringDevice();
			
			Log.te.dbg2("TECOEX", "checkStateAndUpdateTE WAN make or answered");
		}

		// A cellular call is ringing; as in the VoIP case, it is switched to vibrate only during a
		// PTT call.
		if(curTelephonyState == TelephonyManager.CALL_STATE_RINGING &&
				curAudioState == AudioManager.MODE_RINGTONE) {
			isWANClientRinging = true;
			if (isPTTInCall){
				vibrateDevice();
			}
		}
		Log.te.inf2("TECOEX", "TelephonyState "+ telephoneStateString[prevTelephonyState]  +" => "+telephoneStateString[curTelephonyState]+ " ." +
				"AudioState "+ audioModeString[prevAudioState] + " => " + audioModeString[curAudioState]+
				" isVOIPCallActive: "+isVOIPCallActive + " isVOIPCallRinging: "+isVOIPCallRinging +
				" isWANCallActive: "+ isWANCallActive+ " isWANClientRinging: "+isWANClientRinging);
		return;
	}

	/**
	 * Does nothing unless vibrateOnVoiceCall is set, and returns early when the last known ringer
	 * mode is already vibrate.
	 */
	public void vibrateDevice() {
		if (WPhone.getProfile().getBoolean(ApplicationConfigs.vibrateOnVoiceCall)) {
			if(curRingerMode == AudioManager.RINGER_MODE_VIBRATE) 
				return;
			// Saves the mode being replaced so ringDevice can put it back.
			ringerModeBeforeVibrate = am.getRingerMode();
			am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			// Repeat index 0 loops the pattern from its start until vm.cancel in ringDevice.
			vm.vibrate(vibratePattern,0);
			KeptinVibrateMode = true;
			Log.te.dbg2("TECOEX", "Inside VibrateDevice Kept in vibrate mode");
		}
	}

	/**
	 * Undoes only a vibrate this class set, and restores the ringer mode that was in effect
	 * before it.
	 */
	public void ringDevice() {
		if (KeptinVibrateMode)
		{
			am.setRingerMode(ringerModeBeforeVibrate);
			vm.cancel();
			KeptinVibrateMode = false;
			Log.te.dbg2("TECOEX", "Inside RingDevice Removing from vibrate mode");
		}
	}

	@Override
	public void onStateChange(TEState newState) {
		
		// Idle PTT states clear the flag and undo any vibrate; no-WiFi and disabled states only
		// clear the flag. Starting, sending and receiving states set the flag and vibrate any call
		// already ringing.
		switch(newState) {
			case IDLE:
			case PC_IDLE:
			case GC_IDLE:
				isPTTInCall = false;
				ringDevice();
				break;
				
			case NOWIFI:
			case DISABLED:
			case CLIENT_DISABLED:				
				isPTTInCall = false;
		    	break;
		  
			case PC_INITIATING:
			case GC_SENDING:
			case GC_LISTENONLY_RECEIVING:
			case GC_REPLYABLE_RECEIVING:
			case PC_RECEIVING:
			case PC_SENDING:  
				isPTTInCall = true;  
				if (isWANClientRinging || isVOIPCallRinging) {
					Log.te.inf2("TECOEX", "Putting ringing voip calls to vibrate....");
					vibrateDevice(); 
				}
				break;
				
			default:
				break;
		}
		Log.te.inf2("TECOEX", "onStateChange processed: new state : " + newState+" isPTTInCall set to "+isPTTInCall);
	}

}

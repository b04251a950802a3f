/*
 * Runs push-to-talk group calls and private SIP calls as one event-driven state machine. The UI,
 * the key and resource observers, the channel manager, the SIP user agent and the timers feed
 * TEStateEvent values into a locked queue through postEvent. Each post schedules processEvent
 * through addRunnableMessage, and processEvent drains the queue one event at a time. For each
 * event it switches on the shared TEState and drives the audio helper, the channels, the private
 * call agent and the call detail records. The static current channel, the mute and coexistence
 * flags and the timer fields are shared by all these paths. getInstance must run first, and a
 * SERVICE_INIT or ACTIVITY_INIT event must load the configuration before enable, call and profile
 * events can act.
 */
package com.symbol.wsm.android.te.ua;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import com.symbol.cec.android.tools.CDRLoger;
import com.symbol.cec.android.tools.LockerHelper;
import com.symbol.channels.CDR;
import com.symbol.channels.CDR.CDRCallDirection;
import com.symbol.channels.CDR.CDRCallState;
import com.symbol.channels.CDR.CDRCallType;
import com.symbol.channels.CDR.CDREndCallMode;
import com.symbol.channels.CDR.CDRStartCallMode;
import com.symbol.channels.Channel.ChannelType;
import com.symbol.channels.GCJitterBuffer;
import com.symbol.channels.TEChannel;
import com.symbol.channels.TEChannelEventListener;
import com.symbol.channels.TEChannelManager;
import com.symbol.channels.TEConfiguration.ApplicationConfigs;
import com.symbol.channels.TEConfiguration.ProfileConfigs;
import com.symbol.channels.TEConfigurationManager;
import com.symbol.pttexpress.R;
import com.symbol.pttexpress.TEActivity;
import com.symbol.service.BatterySwapObserver;
import com.symbol.service.BootCompletedReceiver;
import com.symbol.service.SystemService;
import com.symbol.service.TEIntentManager;
import com.symbol.service.WPhone;
import com.symbol.service.WPlatform;
import com.symbol.sip.interfaces.StateMachineInterface;
import com.symbol.wsm.android.audio.JitterBuffer;
import com.symbol.wsm.android.audio.PhoneAudioHelper;
import com.symbol.wsm.android.audio.PhoneAudioHelper.TONE_TYPE;
import com.symbol.wsm.android.audio.PhoneAudioManager;
import com.symbol.wsm.android.audio.RtpReceiver;
import com.symbol.wsm.android.audio.RtpSender;
import com.symbol.wsm.android.sip.call.SipCall;
import com.symbol.wsm.android.sip.ua.TeamExpressUserAgent;
import com.symbol.wsm.android.sip.ua.TeamExpressUserAgent.TeCallStates;
import com.symbol.wsm.android.te.ua.TEFileObserver.FILE_TYPE;
import com.symbol.wsm.android.tools.Log;
import com.symbol.wsm.android.tools.TETimer;
import com.symbol.wsm.android.tools.TETimerExpiry;
import com.symbol.wsm.android.transport.MulticastTransport;
import com.symbol.wsm.android.transport.StunSocket;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * The State Machine for Private Calls and Group Calls. Events are queued and
 * processed one after another, and the call back functions of
 * UserAgentAdapter are implemented for the private calls.
 */
public class TEStateMachine extends UserAgentAdapter implements StateMachineInterface, TEChannelEventListener, TETimerExpiry {

	/** The instance. */
	static TEStateMachine instance;

	/** The activity. */
	Activity activity;

	/** The notification manager. */
	TENotificationManager notificationManager;

	/** The private call agent. */
	TeamExpressUserAgent privateCallAgent;

	/** The audioHelper. */
	PhoneAudioHelper audioHelper;

	/**
	 * Created once in registerService and shut down when the service is deregistered while an
	 * activity is present. speakText, nextProfile and initTEObjects use it only when it is
	 * non-null.
	 */
	private TextToSpeech speech;

	/** The private call thread. */
	RThreadAdapater privateCallThread = new RThreadAdapater(Log.te);

	/** The current channel. */
	static TEChannel currentChannel;

	/** The active home. */
	TEChannel activeHome;

	/** The service. */
	public static Service service;

	/** The state change listeners. */
	static ArrayList<StateChangeListener> stateChangeListeners;

	/** The event queue. */
	Queue<TEStateEvent> eventQueue = new LinkedList<TEStateEvent>();

	/** The intent broadcaster. */
	static TEIntentManager intentBroadcaster;

	/** The channel manager. */
	TEChannelManager channelManager = TEChannelManager.getInstance();

	/** The config file observer. */
	TEFileObserver configFileObserver;

	/** The ptt dir observer. */
	TEFileObserver pttDirObserver;

	/** Enable call statistics. */
	private static boolean enableCallStatistics = false;

	/** Gc receive timer. */
	public TETimer gcReceiveTimer;

	/** Pc receive timer. */
	public TETimer pcReceiveTimer;

	/** Pc hang timer. */
	public TETimer pcHangTimer;

	/** Gc hang timer. */
	public TETimer gcHangTimer;

	/** Gc floor hold timer. */
	public TETimer gcFloorHoldTimer;

	/** Pc floor hold timer. */
	public TETimer pcFloorHoldTimer;

	/** Alternative channel switch timer. */
	public TETimer alternativeChannelSwitchTimer;

	/** Mute timer. */
	public TETimer muteTimer;

	/** The last peer ip. */
	public String lastPeerIP = "";

	/** The prev ptt state. */
	static boolean previousPTTState = false;

	/** The service enabled. */
	boolean serviceEnabled = false;

	/** The initialized. */
	boolean initialized = false;
	LockerHelper teChannelLocker = new LockerHelper();
	/**
	 * Used as the monitor of the synchronized block in onCallStateChanged, not through its lock
	 * methods.
	 */
	LockerHelper tePvtLocker = new LockerHelper();
	/**
	 * Guards every change to eventQueue: postEvent, retainAndClear, both removeEvents overloads,
	 * and the poll in processEvent.
	 */
	LockerHelper eventQueueLocker = new LockerHelper();

	/** The is client muted. */
	private static boolean isClientMuted = false;

	/** The is coexisting. */
	private static boolean isCoexisting = false;

	/** The is battery swap entry. */
	private static boolean batterySwapEntry = false;

	/** The observers. The service's start (main thread) and this machine's thread both use the list, always under its lock. */
	ArrayList<ResourceObserver> observers = new ArrayList<ResourceObserver>();

	/** Received channel. */
	public TEChannel channelOnReceived = null;

	/** Previously Received channel. */
	public TEChannel prevReceivedChannel = null;

	/**
	 * Instantiates a new te state machine.
	 */
	private TEStateMachine() {
	}

	/**
	 * Gets the single instance of TEStateMachine.
	 * 
	 * @return single instance of TEStateMachine
	 */
	public static TEStateMachine getInstance() {
		// The instance and its private call thread are created and started once, on the first
		// call.
		if (instance == null) {
			instance = new TEStateMachine();
			instance.start();
			// The private call thread is started here, before any agent exists, because
			// startSIPServer hands this thread to each new TeamExpressUserAgent.
			instance.privateCallThread.start();
		}
		return instance;
	}

	/**
	 * Gets the active home.
	 * 
	 * @return the active home
	 */
	public TEChannel getActiveHome() {
		return activeHome;
	}

	public String toString() {
		String stmData;
		// Dereferences activeHome and the current channel, so both must be set before this is
		// called.
		stmData = "isClientMuted = " + isClientMuted + ", " + "isCoexisting = " + isCoexisting + ", " + "activeHome = " + activeHome.getId() + ", " + "CurrentState = " + getCurrentState().name() + ", " + "CurrentChannel = " + getCurrentChannel().getId() + ", "
		        + "isClientMuted() = " + isClientMuted();
		return stmData;
	}

	/**
	 * Sets the active home and replyable channel.
	 * 
	 * @param activeHome the new active home
	 */
	public void setActiveHome(final TEChannel activeHome) {
		// The old active home loses its replyable flag before the new one gains it, so no more
		// than one channel is marked replyable through this path. The argument must be non-null,
		// because it is dereferenced two lines later.
		if (this.activeHome != null)
			this.activeHome.resetReplyable();
		this.activeHome = activeHome;
		this.activeHome.setReplyable(true);
		intentBroadcaster.broadcastChannelChange();
		Log.te.inf2(Log.Module.STM.name(), "Active home is set to " + activeHome);
	}

	/**
	 * Gets the current channel.
	 * 
	 * @return the current channel
	 */
	public static TEChannel getCurrentChannel() {
		return currentChannel;
	}

	/**
	 * Sets the current channel and reset replyable.
	 * 
	 * @param channelToBeCurrent the new current channel
	 */
	public static synchronized void setCurrentChannel(final TEChannel channelToBeCurrent) {
		// A null channel, or the channel that is already current, returns at once, without a list
		// refresh or a notification.
		if (channelToBeCurrent == null || (currentChannel != null && currentChannel.equals(channelToBeCurrent))) {
			return;
		}
		// The outgoing channel is cleared of its current and replyable flags first, so the two
		// flags follow currentChannel.
		if (currentChannel != null) {
			currentChannel.setCurrentChannel(false);
			currentChannel.resetReplyable();
		}
		currentChannel = channelToBeCurrent;
		currentChannel.setCurrentChannel(true);
		currentChannel.setReplyable(true);
		postMessageToActivity(TEActivity.UI_MESSAGE_REFRESHLIST, null, 0);
		// The channel notification is posted only outside private sending, private receiving and
		// both group receiving states, so a call in progress keeps its own notification.
		if (getCurrentState() != TEState.PC_SENDING && getCurrentState() != TEState.PC_RECEIVING && getCurrentState() != TEState.GC_REPLYABLE_RECEIVING && getCurrentState() != TEState.GC_LISTENONLY_RECEIVING) {
			TENotificationManager.postNotificationForChannel(currentChannel);
		}
	}

	/**
	 * Registers the service to the state machine and creates the text to speech engine. A null service destroys the
	 * text to speech engine.
	 * 
	 * @param appService the new service
	 */

	public void registerService(final Service appService) {
		Log.te.inf2(Log.Module.STM.name(), "Registering Service to statemachine " + appService);
		// Observers are stopped before WPhone.context is replaced and started again after, so they
		// restart with the new service's application context.
		if (appService != null) {
			stopObservers();
			WPhone.context = null;
			service = appService;
			WPhone.context = appService.getApplicationContext();
			startObservers();
			// The speech engine is built once. Its init callback sets the profile language only
			// when init succeeded and the engine has not been shut down in the meantime.
			if (null == speech) {
				Log.te.dbg2(Log.Module.STM.name(), "Creating Speech Enginge!!");
				speech = new TextToSpeech(WPhone.context, new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						Log.te.inf2(Log.Module.STM.name(), "Initializing Speech Enginge!! The status of oninit is " + status);
						if (status == TextToSpeech.SUCCESS) {
							if (speech != null)
								speech.setLanguage(new Locale(WPhone.getProfile().getStr(ProfileConfigs.profileLanguage)));
						}
					}
				});
			}
		} else {
			// A null service with an activity present moves the context to the activity and shuts
			// the speech engine down. With no activity, nothing is torn down.
			if (activity != null) {
				WPhone.context = activity.getApplicationContext();
				if (speech != null)
					speech.shutdown();
				speech = null;
				Log.te.inf2(Log.Module.STM.name(), "Destroying Speech Enginge!!");
			}
		}
		// Initialization is posted only before the machine is initialized and only when no
		// activity is registered, so a service start and an activity start do not both request it.
		// The instance must already exist.
		if (!isInitialized() && (activity == null)) {
			instance.postEvent(TEStateEvent.SERVICE_INIT);
		}
		// Assigned again on both paths, so a null argument clears the registered service.
		service = appService;

	}

	/**
	 * Register an activity to statemachine So that we can notify the activity on required updates.
	 * 
	 * @param activity the new activity
	 */
	public void registerActivity(final Activity activity) {
		Log.te.inf2(Log.Module.STM.name(), "Registering activity to statemachine " + activity);
		// The cast means any activity other than a TEActivity throws here. The context is taken
		// from the activity only when none is set, so a service context set earlier takes
		// precedence.
		this.activity = ((TEActivity) activity);
		if (WPhone.context == null)
			WPhone.context = activity.getApplicationContext();
	}

	/**
	 * Un register activity.
	 */
	public void unregisterActivity() {
		activity = null;
	}

	/**
	 * Register state change listeners.
	 * 
	 * @param listener the listener
	 */
	public void registerStateChangeListeners(final StateChangeListener listener) {
		if (stateChangeListeners == null)
			stateChangeListeners = new ArrayList<StateChangeListener>();
		stateChangeListeners.add(listener);
	}

	/**
	 * UnRegister state change listeners.
	 * 
	 * @param listener the listener
	 */
	public void unRegisterStateChangeListeners(final StateChangeListener listener) {
		if (stateChangeListeners != null)
			stateChangeListeners.remove(listener);
	}

	/**
	 * Notify state changes to the listener asynchronusly using an AsyncTask.
	 * 
	 * @param state - Current state
	 */
	private static void notifyStateChanges(final TEState state) {
		// Each listener gets its own AsyncTask, so onStateChange runs off the caller's thread, and
		// the order across listeners is not fixed.
		if (stateChangeListeners != null) {
			for (final StateChangeListener listener : stateChangeListeners) {
				new AsyncTask<Object, Object, Object>() {

					@Override
					protected Object doInBackground(Object... params) {
						listener.onStateChange(state);
						return null;
					}
				}.execute();
			}
		}
	}

	/**
	 * Reset channel.
	 */
	public void resetCurrentChannel() {
		currentChannel = null;
	}

	/**
	 * Gets the activity.
	 * 
	 * @return the activity
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Checks if is service enabled.
	 * 
	 * @return true, if is service enabled
	 */
	public static boolean isServiceEnabled() {
		// Dereferences instance directly, unlike isInitialized, so getInstance must have run
		// first.
		return instance.serviceEnabled;
	}

	/**
	 * Sets the service enabled.
	 * 
	 * @param serviceEnabled the new service enabled
	 */
	public static void setServiceEnabled(final boolean serviceEnabled) {
		instance.serviceEnabled = serviceEnabled;
	}

	/**
	 * Checks if is initialized.
	 * 
	 * @return true, if is initialized
	 */
	public static boolean isInitialized() {
		// Reports false before the singleton exists, which lets registerService test it safely
		// during startup.
		return instance == null ? false : instance.initialized;
	}

	/**
	 * Sets the initialized.
	 * 
	 * @param initialized the new initialized
	 */
	public static void setInitialized(final boolean initialized) {
		instance.initialized = initialized;
	}

	public void startService() {
		// Starts SystemService only when an activity is registered. initTEObjects calls this when
		// no service has registered yet.
		if (activity != null) {
			Intent serviceIntent = new Intent(getActivity(), SystemService.class);
			serviceIntent.setFlags(Intent.FLAG_FROM_BACKGROUND);
			serviceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startService(serviceIntent);
		}

	}

	/**
	 * Creates the private Call Agent and starts it.
	 */
	private void startSIPServer() {
		try {
			// The agent is created only when none exists, so calling this again while an agent
			// runs does nothing. The profile's SIP settings are applied first, and the agent
			// receives the audio manager, this machine as its listener and privateCallThread.
			if (privateCallAgent == null) {
				WPhone.getProfile().setSIPProfile();
				if (audioHelper == null)
					audioHelper = PhoneAudioHelper.getInstance();
				privateCallAgent = new TeamExpressUserAgent(audioHelper.getAudioManager(), this, privateCallThread);
				Log.te.inf2(Log.Module.STM.name(), " Starting SIP Server!!");
				privateCallAgent.start();
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, so group calls keep working while private calls
			// may not.
			Log.te.err2(Log.Module.STM.name(), "Error in creating private call user agent. Private calls might not work");
		}
	}

	/**
	 * Terminates and stops the Private Call Agent.
	 */
	private void stopSIPServer() {
		try {
			if (privateCallAgent != null) {
				Log.te.inf2(Log.Module.STM.name(), " Stopping SIP Server!!");
				// Clearing lastPeerIP keeps a later private call key press from dialing the peer
				// of the session being torn down.
				lastPeerIP = "";
				// The order is: end the current call, drop it, close every RTP socket, halt the
				// agent, then null the field, so the next startSIPServer builds a fresh agent.
				SipCall call = privateCallAgent.getCurrCall();
				if (call != null) {
					privateCallAgent.endCall(call);
					call.terminate();
				}
				privateCallAgent.removeCurrCall();

				Iterator<StunSocket> iter = privateCallAgent.getAllRTPConnections().iterator();
				StunSocket sc;
				while (iter.hasNext()) {
					sc = iter.next();
					sc.close();
				}
				privateCallAgent.haltMe();
				privateCallAgent = null;
			}
		} catch (Exception e) {
			Log.te.err2(Log.Module.STM.name(), "Error in creating private call user agent. Private calls might not work");
		}
	}

	/**
	 * Return version of this library.
	 * 
	 * @return the String version
	 */
	public String getVersion() {
		String s;
		try {
			// Reads the version name of this app's own package. Any failure, including a missing
			// context, yields an empty string.
			final PackageInfo lpi = WPhone.context.getPackageManager().getPackageInfo(WPhone.context.getPackageName(), 0);
			s = (lpi != null) ? lpi.versionName : "";
		} catch (final Exception e) {
			Log.te.err2(Log.Module.STM.name(), "Exception at getVersion " + e);
			Log.te.pe(e);
			e.printStackTrace();
			s = "";
		}

		return s;
	}

	/**
	 * Stop file observer So that file events will not be tracked.
	 */
	public void stopFileObserver() {
		if (configFileObserver != null) {
			Log.te.inf2(Log.Module.STM.name(), " Stopping file observer!!");
			configFileObserver.stopWatching();
		}
		if (pttDirObserver != null) {
			Log.te.inf2(Log.Module.STM.name(), " Stopping file observer!!");
			pttDirObserver.stopWatching();
		}
	}

	/**
	 * Start file observer. So that file events can be tracked.
	 */
	public void startFileObserver() {
		// Watching is skipped while the boot receiver reports the client as disabled on boot, even
		// when the observers exist.
		if (configFileObserver != null && !BootCompletedReceiver.isDisableClientOnBoot()) {
			Log.te.inf2(Log.Module.STM.name(), " Starting file observer!!");
			configFileObserver.startWatching();
		}
		if (pttDirObserver != null && !BootCompletedReceiver.isDisableClientOnBoot()) {
			Log.te.inf2(Log.Module.STM.name(), " Starting file observer!!");
			pttDirObserver.startWatching();
		}
	}

	/**
	 * Start observers.
	 */
	private void startObservers() {
		Log.te.inf(Log.Module.STM.name(), " Starting Resource observers!!");
		// Iterates under the list's own lock, because registerObservers and unregisterObservers
		// change the list from other threads.
		if (observers != null) {
			synchronized (observers) {
				for (final ResourceObserver obs : observers) {
					obs.startObserver();
				}
			}
		}
	}

	/**
	 * Register observers.
	 * 
	 * @param rObservers the r observers
	 */
	public void registerObservers(ResourceObserver rObservers) {
		Log.te.inf2(Log.Module.STM.name(), " Registring Resource observers!!");
		// The list is created lazily, so observers can be registered before initTEObjects adds the
		// built-in ones.
		if (observers == null)
			observers = new ArrayList<ResourceObserver>();
		synchronized (observers) {
			observers.add(rObservers);
		}
	}

	/**
	 * Remove observers.
	 * 
	 * @param rObservers the r observers
	 */
	public void unregisterObservers(ResourceObserver rObservers) {
		Log.te.inf2(Log.Module.STM.name(), " Unregistring Resource observers!!");
		if (observers != null) {
			synchronized (observers) {
				observers.remove(rObservers);
			}
		}
	}

	/**
	 * Stop observers.
	 */
	private void stopObservers() {
		if (observers != null) {
			synchronized (observers) {
				for (final ResourceObserver obs : observers) {
					try {
						// Each observer's failure is logged separately, so one throwing observer
						// does not stop the rest from being stopped.
						obs.stopObserver();
					} catch (final Exception e) {
						Log.te.pe(e);
					}
				}
			}
		}
		Log.te.inf2(Log.Module.STM.name(), " Stopping Resource observers!!");
	}

	/**
	 * Post message to activity.
	 * 
	 * @param eventType the event type
	 * @param key Bundle key
	 * @param value Bundle value
	 */
	public static void postMessageToActivity(final int eventType, final String key, final int value) {
		// Builds a Message whose what field is eventType and whose bundle maps key to value.
		// Callers here pass a null key and 0. The message goes to the activity under the
		// UI_MESSAGE_DISABLEPROFILE id, with the event type inside. Nothing is sent when there is
		// no instance or no activity.
		if (instance != null) {
			Message m = new Message();
			Bundle b = new Bundle();
			m.what = eventType;
			b.putInt(key, value);
			m.setData(b);
			if (instance.activity != null) {
				((TEActivity) instance.activity).postMessage(TEActivity.UI_MESSAGE_DISABLEPROFILE, m);
			}
		}
	}

	/**
	 * Next profile.
	 * 
	 * @param profileID the profile id
	 */
	private void nextProfile(int profileID) {
		boolean playAudio = false;
		// While a group call is being received, its call record is closed with PROFILE_CHANGED.
		// Each packet count is the buffer total minus the baseline stored at segment start: a
		// buffer total of 500 received against a stored 200 logs 300.
		if (getCurrentState() == TEState.GC_REPLYABLE_RECEIVING || getCurrentState() == TEState.GC_LISTENONLY_RECEIVING) {
			if (channelOnReceived != null) {
				CDR cdr = channelOnReceived.getCdr();
				if (cdr != null) {
					GCJitterBuffer buffer = channelOnReceived.getBuffer();
					cdr.setEndTime(System.currentTimeMillis());
					if (buffer != null) {
						cdr.setLostPackets(buffer.getLostPacket() - cdr.getLostPackets());
						cdr.setReceivedPackets(buffer.getReceivedPacket() - cdr.getReceivedPackets());
						cdr.setRecoveredPackets(buffer.getRecoveredPacket() - cdr.getRecoveredPackets());
					}
					cdr.setCallState(CDRCallState.END);
					cdr.setEndCallMode(CDREndCallMode.PROFILE_CHANGED);
					CDRLoger.updateLog(cdr);
					channelOnReceived.deleteCDR();
				}
			}

		} else if (getCurrentState() == TEState.PC_RECEIVING) {
			// In PC_RECEIVING the agent is dereferenced without a check, so it must exist in that
			// state. The receiver's totals are copied whole, not as differences.
			SipCall call = privateCallAgent.getCurrCall();
			if (call != null) {
				CDR cdr = call.getCdr();
				if (cdr != null) {
					cdr.setCallState(CDRCallState.END);
					cdr.setCallType(CDRCallType.PrivateCall);
					cdr.setEndTime(System.currentTimeMillis());
					cdr.setEndCallMode(CDREndCallMode.PROFILE_CHANGED);
					RtpReceiver receiver = audioHelper.getAudioManager().getReceiver();
					if (receiver != null) {
						cdr.setReceivedPackets(receiver.getReceivedPacketCount());
						cdr.setRecoveredPackets(receiver.getRecoverdPacketCount());
						cdr.setLostPackets(receiver.getLostPacketCount());
					}
					CDRLoger.updateLog(cdr);
					call.deleteCDR();
				}
			}
		}

		// Teardown before the switch: timers, the private call, the key observer, then every
		// channel is halted and reset.
		stopAllTimers();
		stopPrivateCall();
		TEKeyButtonObserver.getInstance().stopObserver(true);
		channelManager.haltChannels(null);
		channelManager.resetAllChannels();
		// The profile's home channel becomes current only when it differs from a non-null current
		// channel. The field is then nulled directly, leaving its flags set and skipping the
		// notifications of setCurrentChannel.
		final TEChannel channelFromXML = TEChannelManager.getInstance().getHomeChannelFromCurrentProfile(-1);
		if (channelFromXML != null && currentChannel != null && !channelFromXML.equals(currentChannel))
			setCurrentChannel(channelFromXML);
		currentChannel = null;
		// A profileID of -1 means cycle to the next profile key, wrapping at the end. For keys 1,
		// 2 and 5 with profile 5 current, the index 2 becomes 3, which is not below the size 3, so
		// it wraps to 0 and profile 1 is chosen. Only cycling announces the new profile by voice.
		if (profileID == -1) {
			final int currentProfileID = TEChannelManager.getCurrentProfileID();
			playAudio = true;
			Log.te.dbg2(Log.Module.STM.name(), " Currently selected profileID is " + currentProfileID);
			int index = TEConfigurationManager.profileList.indexOfKey(currentProfileID);
			index += 1;
			if (index >= TEConfigurationManager.profileList.size()) {
				index = 0;
			}
			TEChannelManager.changeProfile(TEConfigurationManager.profileList.keyAt(index));
		} else {
			TEChannelManager.changeProfile(profileID);
		}
		// Set the speech language of the new profile.
		String profileName = WPhone.getProfile().getStr(ProfileConfigs.profileName);
		// The language is set from the newly loaded profile before the name is spoken. An empty or
		// missing name is spoken as "Profile" followed by its id.
		if (speech != null) {
			speech.setLanguage(new Locale(WPhone.getProfile().getStr(ProfileConfigs.profileLanguage)));
		}
		if (playAudio) {
			if (profileName != null && profileName.length() != 0) {
				speakText(profileName);
			} else {
				speakText("Profile " + TEChannelManager.getCurrentProfileID());
			}
		}
		// After the switch, the multicast group-call flag is cleared, the channels are rescanned
		// and the key observer restarts. The active home then takes whatever currentChannel holds
		// at that point.
		resestCallStatus();
		channelManager.scanAllChannels();
		TEKeyButtonObserver.getInstance().startObserver();
		activeHome = currentChannel;
		intentBroadcaster.broadcastProfilechange();
		Log.te.inf2(Log.Module.STM.name(), "Profile Switched. Active home is set to " + activeHome);
		postMessageToActivity(TEActivity.UI_MESSAGE_REFRESHUI, null, 0);
	}

	private void speakText(String str) {
		// Silent when the engine is missing, when the client is muted or coexisting, or when the
		// profile's audio feedback setting contains "off" in any case. QUEUE_FLUSH drops any
		// speech still pending, and the words play on the music stream.
		if (speech != null && !(isClientMuted()) && !(WPhone.getProfile().getStr(ProfileConfigs.audioFeedback).toLowerCase(Locale.ENGLISH).contains("off"))) {
			HashMap<String, String> myHashAlarm = new HashMap<String, String>();
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
			speech.speak(str, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
		}
	}

	public void haltChannelsFromUI() {
		// Runs on a new thread, so the caller returns before the channels finish halting.
		new Thread() {
			@Override
			public void run() {
				channelManager.haltChannels(null);
			}
		}.start();
	}

	public void startChannelsFromUI() {
		// Runs on a new thread, so the caller returns before scanning starts.
		new Thread() {
			@Override
			public void run() {
				channelManager.scanAllChannels();
			}
		}.start();
	}

	/**
	 * Next channel based on user input.
	 * 
	 * @param channel the channel to switch to, or null for the next channel
	 */
	private void nextChannel(TEChannel channel) {
		boolean playAudio = false;
		// A null argument asks the channel manager for the next channel and announces it by voice.
		// An explicit channel switches silently.
		if (channel == null) {
			channel = TEChannelManager.getInstance().getNextCurrentChannel();
			playAudio = true;
		}
		if (channel == null) {
			Log.te.dbg2(Log.Module.STM.name(), "No Suitable channel to change");
		} else {
			TEChannel temp_channel = getCurrentChannel();
			// Switching to the channel that is already current is only logged.
			if (temp_channel != null && channel.equals(temp_channel)) {
				Log.te.dbg2(Log.Module.STM.name(), "Channel #" + channel.getId() + " is already home.");
			} else {
				// Halt the scanning channels if only the home channel is
				// scanned.
				if (WPhone.getProfile().getBoolean(ProfileConfigs.scanOnlyHome))
					getInstance().haltChannelsFromUI();
				setCurrentChannel(channel);
				setActiveHome(channel);
				// With an alternative channel switch timeout of 0, the chosen channel is saved at
				// once as the new home. Otherwise the timer starts, and its
				// ALTERNATIVE_CHANNEL_TIMEOUT later returns to the profile's home channel.
				if (WPhone.getProfile().getInt(ProfileConfigs.alternativeChannelSwitchTimer) == 0) {
					Log.te.dbg2(Log.Module.STM.name(), "Saving the current channel as home channel due to AlternativeChannelSwitchTimeout is " + WPhone.getProfile().getInt(ProfileConfigs.alternativeChannelSwitchTimer));
					if (channelManager == null)
						channelManager = TEChannelManager.getInstance();
					channelManager.setNewHomeChannel(channel, -1);
				} else {
					startTimer(TETimerID.AlternativeChannelSwitchTimer);
				}
				// In home-only scan mode the channels were halted before the switch, and the
				// sockets are restarted once the new channel is current.
				if (WPhone.getProfile().getBoolean(ProfileConfigs.scanOnlyHome))
					channelManager.restartSockets();
				if (playAudio) {
					if (channel.getName() != null && channel.getName().length() != 0) {
						speakText(channel.getName());
					} else {
						speakText("Channel " + channel.getId());
					}
				}
				postMessageToActivity(TEActivity.UI_MESSAGE_REFRESHLIST, null, 0);
			}
		}
	}

	/**
	 * Reset call status.
	 */
	private void resestCallStatus() {
		MulticastTransport.setOnGroupCall(false);
	}

	/**
	 * Can initiate operation. if GC or PC in progress, it is not possible
	 * 
	 * @return true, if successful
	 */
	public boolean canInitiateOperation() {
		// True only when neither a hardware key nor the activity's on-screen button is held. Any
		// other activity type fails the cast.
		return !(TEKeyButtonObserver.getInstance().isButtonPressed()) && !(activity != null && ((TEActivity) activity).isButtonPressed());
	}

	/**
	 * Checks if is private call button pressed.
	 * 
	 * @return true, if is private call button pressed
	 */
	public boolean isPrivateCallButtonPressed() {
		return TEKeyButtonObserver.getInstance().isPrivateCallButtonPressed() || (activity != null && ((TEActivity) activity).isPCButtonPressed());
	}

	/**
	 * Checks if is group call button pressed.
	 * 
	 * @return true, if is group call button pressed
	 */
	public boolean isGroupCallButtonPressed() {
		return TEKeyButtonObserver.getInstance().isGroupCallButtonPressed() || (activity != null && ((TEActivity) activity).isGCButtonPressed());
	}

	/**
	 * Sets the state.
	 * 
	 * @param state the new state
	 */
	private static synchronized void setState(final TEState state) {
		// Static and synchronized on the class, like setCurrentChannel. Listeners get the value
		// read back from TEState, not the argument.
		TEState.setCurrentState(state);
		notifyStateChanges((TEState) TEState.getCurrentState());
	}

	/**
	 * Clears the event queue, keeping only the given events.
	 * 
	 * @param retainEvents the events to retain
	 */
	private void retainAndClear(final TEStateEvent... retainEvents) {
		// Rebuilds the queue with only the listed events, keeping their order and any repeats. For
		// example, MUTE, ENABLE, MUTE retained on MUTE becomes MUTE, MUTE. With no arguments, the
		// queue is emptied.
		eventQueueLocker.lock();

		final List<TEStateEvent> eventList = Arrays.asList(retainEvents);
		final Queue<TEStateEvent> tempQueue = new LinkedList<TEStateEvent>();
		if (eventList != null && !eventList.isEmpty()) {
			for (final TEStateEvent event : eventQueue) {
				if (eventList.contains(event)) {
					tempQueue.offer(event);
				}
			}
		}
		eventQueue.clear();
		// The field is replaced by a new queue. processEvent reads the field on each pass of its
		// loop, so it continues with the new queue.
		eventQueue = tempQueue;
		eventQueueLocker.unlock();
	}

	/**
	 * Removes all occurrences of the given event from the queue.
	 * 
	 * @param removeEvent the event to remove
	 */
	private void removeEvents(final TEStateEvent removeEvent) {
		eventQueueLocker.lock();

		// Queue.remove deletes only the first match, so the loop repeats until none are left.
		while (eventQueue.contains(removeEvent)) {
			eventQueue.remove(removeEvent);
		}
		eventQueueLocker.unlock();
	}

	/**
	 * Removes every occurrence of the given sequence of events from the queue.
	 * 
	 * @param removeEvents the events to removes
	 */
	private void removeEvents(final TEStateEvent... removeEvents) {
		// A single-argument call binds to the other overload, so this one is reached with two or
		// more events. The early return unlocks before leaving.
		eventQueueLocker.lock();

		if (removeEvents == null || removeEvents.length == 0 || eventQueue.isEmpty()) {
			eventQueueLocker.unlock();
			return;
		}

		final List<TEStateEvent> compareList = Arrays.asList(removeEvents);

		List<TEStateEvent> list = new ArrayList<TEStateEvent>(eventQueue);
		Log.te.dbg2(Log.Module.STM.name(), " Printing the queue " + list.toString() + ":" + compareList); //$NON-NLS-1$ //$NON-NLS-2$
		int sublistIndex;
		// Removes each contiguous run that equals the sequence, searching again from the start
		// after each removal. With the sequence PRESS, RELEASE, the queue PRESS, PRESS, RELEASE,
		// RELEASE loses its middle pair, then the new pair, and ends empty. PRESS, MUTE, RELEASE
		// stays as it is, because its events are not adjacent.
		while ((sublistIndex = Collections.indexOfSubList(list, compareList)) != -1) {
			for (int l = 0; l < compareList.size(); l++) {
				Log.te.dbg2(Log.Module.STM.name(), " Removing item " + list.get(sublistIndex)); //$NON-NLS-1$
				list.remove(sublistIndex);
			}
		}
		eventQueue.clear();
		eventQueue.addAll(list);
		Log.te.dbg2(Log.Module.STM.name(), "Events to be processed " + list.toString());
		eventQueueLocker.unlock();
	}

	/**
	 * Post an event and inserting into the eventQueue.
	 * 
	 * @param event the event
	 */
	@Override
	public void postEvent(final Object event) {
		// The event is queued under the lock, then one processEvent runnable is scheduled per
		// post. One drain can handle several events, so later runnables may find the queue empty
		// and return.
		eventQueueLocker.lock();
		if (eventQueue != null) {
			Log.te.inf2(Log.Module.STM.name(), "Queuing new event " + event);
			eventQueue.add((TEStateEvent) event);
			Log.te.dbg2(Log.Module.STM.name(), "Queue Data " + eventQueue);
		}
		eventQueueLocker.unlock();
		addRunnableMessage(new Runnable() {

			@Override
			public void run() {
				try {
					getInstance().processEvent();
				} catch (final Exception e) {
					Log.te.dbg2(Log.Module.STM.name(), "Exception found at ProcessEvent " + event + "  Message:" + e);
					Log.te.pe(e);
				}
			}
		});
	}

	/**
	 * Process all the events in the eventQueue. Changes the state depend upon the event.
	 */
	private synchronized void processEvent() {
		// Synchronized on the instance, as onTimerExpiry is, so a drain and a timer callback never
		// run at the same time. An event's data is read from its enum constant when it is
		// processed, so it is the value last set on that constant.
		int profileID;
		boolean isNetworkConnected;
		TEChannel channel;
		TEChannel gcReceiveChannel;
		if (eventQueue == null || eventQueue.isEmpty()) {
			return;
		}
		while (!eventQueue.isEmpty()) {
			eventQueueLocker.lock();
			// The lock covers only the poll. Each handler runs unlocked, so other threads can post
			// while a long handler runs.
			final TEStateEvent event = eventQueue.poll();
			eventQueueLocker.unlock();
			Log.te.inf2(Log.Module.STM.name(), "Processing event " + event + "  Current State : " + getCurrentState());
			switch (event) {
			case SERVICE_INIT:
			case ACTIVITY_INIT:
				// Initialization proceeds only when the state is null, on first start or after a
				// configuration reload, or when it is CLIENT_DISABLED. Otherwise return ends the
				// drain with any remaining events left queued.
				if (getCurrentState() != null && getCurrentState() != TEState.CLIENT_DISABLED) {
					return;
				}
				boolean success = false;
				// Set directly, so listeners are not told about this DISABLED step.
				TEState.setCurrentState(TEState.DISABLED);
				// Objects are built only on the first init. On a repeated init, success stays
				// false, so neither enableService nor disableService runs below.
				if (!initialized) {
					success = initTEObjects();
					postMessageToActivity(TEActivity.UI_MESSAGE_CREATEUI, null, 0);
				}
				// When the client is disabled in the configuration, the state becomes
				// CLIENT_DISABLED, the wifi lock is released and the service stops itself.
				// initialized stays false.
				if (WPhone.getProfile().getBoolean(ApplicationConfigs.disablePTTClient)) {
					setState(TEState.CLIENT_DISABLED);
					WPlatform.releaseWifiLock();
					if (service != null) {
						Log.te.inf2(Log.Module.STM.name(), "Stopping Service");
						if (intentBroadcaster != null) {
							intentBroadcaster.unregisterCoexistingIntents();
						}
						service.stopService(new Intent(service, SystemService.class));
					}
					return;
				}
				if (success) {
					if (WPhone.getProfile().getBoolean(ApplicationConfigs.enable)) {
						enableService();
					} else {
						disableService();
						WPlatform.releaseWifiLock();
					}
				}
				// Events posted before init finished are dropped, apart from configuration file
				// changes.
				retainAndClear(TEStateEvent.CONFIGURATION_XML_CHANGED);
				initialized = true;
				break;
			case ENABLE:
				// Before init, all queued events are dropped and init is requested instead. The
				// ENABLE itself is not kept.
				if (!initialized) {
					eventQueueLocker.lock();
					eventQueue.clear();
					eventQueueLocker.unlock();
					postEvent(TEStateEvent.SERVICE_INIT);
					return;
				}
				// The enabled flag is saved to the profile and written to the configuration before
				// the service is enabled. DISABLE below disables first, then saves.
				WPhone.getProfile().setParam(ApplicationConfigs.enable, "true");
				TEConfigurationManager.getInstance().saveApplicationConfiguration("enable", "true");
				TEConfigurationManager.getInstance().writeConfig();
				enableService();
				break;
			case DISABLE:
				disableService();
				WPlatform.releaseWifiLock();
				WPhone.getProfile().setParam(ApplicationConfigs.enable, "false");
				TEConfigurationManager.getInstance().saveApplicationConfiguration("enable", "false");
				TEConfigurationManager.getInstance().writeConfig();
				break;
			case WIFI_STATE_CHANGED:
				// The data is the connection state as a Boolean. On connect, the SIP agent is
				// stopped so that enableService starts a fresh one. On loss, nowifi runs unless
				// the state is already NOWIFI or DISABLED.
				isNetworkConnected = (Boolean) event.getData();
				if (isNetworkConnected) {
					if (TEState.NOWIFI == TEState.getCurrentState() && audioHelper != null) {
						audioHelper.stopAllTones();
					}
					stopSIPServer();
					enableService();
				} else if (TEState.NOWIFI != TEState.getCurrentState() && TEState.DISABLED != TEState.getCurrentState()) {
					nowifi();
				}
				break;
			case CONFIGURATION_XML_CHANGED:
				// The file observer records which file changed. A null type does nothing.
				FILE_TYPE type = TEFileObserver.pollEvent();
				if (type != null) {
					// CDR file: the call log is reset with the directory watch paused, so the
					// reset itself is not reported as a change.
					if (FILE_TYPE.CDR_FILE == type) {
						if (pttDirObserver != null) {
							Log.te.inf2(Log.Module.STM.name(), " Stopping CDR file observer!!");
							pttDirObserver.stopWatching();
						}
						CDRLoger.getInstance().resetLog();
						if (pttDirObserver != null) {
							Log.te.inf2(Log.Module.STM.name(), " Starting CDR file observer!!");
							pttDirObserver.startWatching();
						}
					} else if (FILE_TYPE.LOG_FILE == type) {
						// Log file: the log stream is reopened at the configured level, again with
						// the directory watch paused.
						if (pttDirObserver != null) {
							Log.te.inf2(Log.Module.STM.name(), " Stopping log file observer!!");
							pttDirObserver.stopWatching();
						}

						WPhone.removeStream();
						final int log_level = WPhone.logLevelString2Int(WPhone.getProfile().getStr(ApplicationConfigs.logLevel));
						WPhone.initLogging(log_level);
						if (pttDirObserver != null) {
							Log.te.inf2(Log.Module.STM.name(), " Starting log file observer!!");
							pttDirObserver.startWatching();
						}
					}

					// Configuration file: disables the service and clears the configuration,
					// channels, observers and button flags. initialized becomes false and the
					// state null, so the SERVICE_INIT posted here passes the init guard and
					// reloads everything.
					if (FILE_TYPE.CONFIG_FILE == type) {
						disableService();
						if (service != null) {
							((SystemService) service).showToast(WPhone.context.getResources().getString(R.string.toast_config_change));
						}
						stopFileObserver();
						TEConfigurationManager.clearConfig();
						channelManager.clearChannels();
						postMessageToActivity(TEActivity.UI_MESSAGE_CONFIG_CHANGE, null, 0);
						if (observers != null) {
							synchronized (observers) {
								observers.clear();
							}
						}
						if (activity != null) {
							((TEActivity) activity).resetButtonPressFlag();
						}
						TEKeyButtonObserver.getInstance().resetButtonPressFlag();
						initialized = false;
						TEState.setCurrentState(null);
						postEvent(TEStateEvent.SERVICE_INIT);
					}

				}
				break;
			case PROFILE_SWITCH_REQUEST:
				// Profile switches are ignored while disabled, while transmitting or while a
				// private call is being set up. The data is a profile id, or -1 to cycle.
				if (getCurrentState() == TEState.DISABLED || getCurrentState() == TEState.GC_SENDING || getCurrentState() == TEState.PC_INITIATING || getCurrentState() == TEState.PC_SENDING) {
					break;
				}
				profileID = (Integer) event.getData();
				// After the switch the state is IDLE, unless the switch left the machine without
				// wifi.
				nextProfile(profileID);
				if (getCurrentState() != TEState.NOWIFI) {
					setState(TEState.IDLE);
				}
				break;
			case ALTERNATIVE_CHANNEL_SWITCH_REQUEST:
				if (getCurrentState() == TEState.DISABLED || getCurrentState() == TEState.GC_SENDING || getCurrentState() == TEState.PC_INITIATING || getCurrentState() == TEState.PC_SENDING) {
					break;
				}
				channel = (TEChannel) event.getData();
				// Scan-type channels never become current. A null data value selects the next
				// channel.
				if (channel == null || channel.getChannelType() != ChannelType.scan)
					nextChannel(channel);
				break;
			case GC_KEY_PRESSED:
				// Refused, in this order: already transmitting, muted (with a toast), coexisting,
				// no wifi (with a bonk tone), disabled.
				if (getCurrentState() == TEState.GC_SENDING)
					break;

				if (isClientMuted) {
					if (service != null) {
						((SystemService) service).showToast("Client is muted!! Unmute it before initiating a Call");
					}
					break;
				}
				if (isCoexisting)
					break;

				if (getCurrentState() == TEState.NOWIFI && audioHelper != null) {
					audioHelper.playTone(TONE_TYPE.BONK_TONE, true);
					break;
				}
				if (getCurrentState() == TEState.DISABLED) {
					break;
				}
				if (currentChannel == null) {
					// With no current channel, the profile's home is used directly, bypassing
					// setCurrentChannel and its flags.
					currentChannel = TEChannelManager.getInstance().getHomeChannelFromCurrentProfile(-1);
					activeHome = currentChannel;
					Log.te.dbg2(Log.Module.STM.name(), "Active home is set to " + activeHome);
				}

				// Hang up if active with
				// Private call
				lastPeerIP = "";
				// Pressing the group key ends any private call first. Its record is closed as a
				// pause ended by the device.
				if (audioHelper != null) {
					audioHelper.stopAllTones();
				}
				if (privateCallAgent != null) {
					SipCall pcCall = privateCallAgent.getCurrCall();
					if (pcCall != null) {
						CDR cdr = pcCall.getCdr();
						if (cdr != null) {
							cdr.setCallState(CDRCallState.PAUSE);
							cdr.setCallType(CDRCallType.PrivateCall);
							cdr.setEndTime(System.currentTimeMillis());
							cdr.setEndCallMode(CDREndCallMode.TERMINATE_BY_DEVICE);
							RtpReceiver receiver = audioHelper.getAudioManager().getReceiver();
							if (receiver != null) {
								cdr.setReceivedPackets(receiver.getReceivedPacketCount());
								cdr.setRecoveredPackets(receiver.getRecoverdPacketCount());
								cdr.setLostPackets(receiver.getLostPacketCount());
							}
							CDRLoger.updateLog(cdr);
							pcCall.deleteCDR();
						}
					}
					if (pcCall != null) {
						pcCall.endCall();
						pcCall.terminate();
					}
				}
				// Hang up if active with
				// Group call

				if (getCurrentState() == TEState.GC_REPLYABLE_RECEIVING || (currentChannel != null && currentChannel.isOnCallReceived())) {
					if (audioHelper != null) {
						audioHelper.playTone(TONE_TYPE.BONK_TONE, true);
					}
					break;
				} else {
					if (audioHelper != null) {
						audioHelper.stopGroupCall();
						audioHelper.resetAudioResource();
					}
				}
				// Hang and floor timers are stopped, and stale timeouts and switch requests are
				// removed from the queue, so they cannot act on the new transmission.
				stopTimer(TETimerID.GCFloorHoldTimer);
				stopTimer(TETimerID.GCHangTimer);
				stopTimer(TETimerID.PCHangTimer);
				stopTimer(TETimerID.GroupCallTimer);
				removeEvents(TEStateEvent.GC_HANG_TIMEOUT);
				removeEvents(TEStateEvent.GC_MAX_FLOOR_HOLD_TIMEOUT);
				removeEvents(TEStateEvent.ALTERNATIVE_CHANNEL_SWITCH_REQUEST);
				removeEvents(TEStateEvent.PROFILE_SWITCH_REQUEST);
				if (audioHelper == null)
					audioHelper = PhoneAudioHelper.getInstance();
				// Only a successful start stops group receiving, enters GC_SENDING, starts the
				// floor hold timer and opens a transmit record, creating the record when the
				// channel has none.
				if (audioHelper.makeGroupCall(currentChannel)) {
					TEChannelManager.getInstance().stopGCCallReceive();
					setState(TEState.GC_SENDING);
					startTimer(TETimerID.GCFloorHoldTimer);
					CDR cdr = currentChannel.getCdr();
					if (cdr == null) {
						currentChannel.createCDR();
						cdr = currentChannel.getCdr();
					}
					if (cdr != null) {
						cdr.setStartTime(System.currentTimeMillis());
						cdr.setCallDirection(CDRCallDirection.TRANSMIT);
						cdr.setCallState(CDRCallState.START);
						cdr.setCallType(CDRCallType.GroupCall);
						cdr.setChannelID(currentChannel.getId());
						// The port is the channel's own: with ipBasePort 5000, channel 1 gives 5000
						// and channel 3 gives 5002. The destination IP field holds the channel id
						// as a string, not an address.
						cdr.setPort(currentChannel.getId() - 1 + WPhone.getProfile().getInt(ApplicationConfigs.ipBasePort));
						cdr.setStartCallMode(CDRStartCallMode.PLAYED);
						cdr.setProfileID(TEChannelManager.getCurrentProfileID());
						cdr.setSourceIP(NetworkObserver.getInstance().getLocalIP());
						cdr.setDestinationIP("" + currentChannel.getId());
						currentChannel.setCdr(cdr);
					}
				}
				break;
			case GC_KEY_RELEASED:
				if (audioHelper != null)
					audioHelper.stopAllTones();
				if (currentChannel != null) {
					// The initiated flag is cleared first. Without wifi, nothing else happens.
					currentChannel.setOnCallInitiated(false);
				}
				if (getCurrentState() == TEState.NOWIFI) {
					break;
				}
				// Ends the transmission in GC_SENDING, and also in GC_IDLE or IDLE. currentChannel
				// must be non-null here. The sender's packet count is stored in the record's
				// received field, then the state moves to GC_IDLE with the hang timer running.
				if (getCurrentState() == TEState.GC_SENDING || getCurrentState() == TEState.GC_IDLE || getCurrentState() == TEState.IDLE) {
					stopTimer(TETimerID.GCFloorHoldTimer);
					if (audioHelper != null)
						audioHelper.stopGroupCall();
					CDR cdr = currentChannel.getCdr();
					if (cdr != null) {
						cdr.setEndCallMode(CDREndCallMode.NORMAL);
						cdr.setCallState(CDRCallState.END);
						cdr.setReceivedPackets(RtpSender.getSendPacketNumber());
						cdr.setEndTime(System.currentTimeMillis());
						CDRLoger.updateLog(cdr);
						currentChannel.deleteCDR();
					}
					setState(TEState.GC_IDLE);
					startTimer(TETimerID.GCHangTimer);
				}
				// Queued press and release pairs that are adjacent are removed, so quick repeated
				// presses do not replay.
				removeEvents(TEStateEvent.GC_KEY_PRESSED, TEStateEvent.GC_KEY_RELEASED);
				break;
			case GC_SEND_TERMINATE:
				if (audioHelper != null)
					audioHelper.stopGroupCall();
				if (currentChannel != null) {
					currentChannel.setOnCallInitiated(false);
				}
				// The transmission was preempted. Its record closes as PREEMPTED, and that is also
				// given as the missed reason. currentChannel must be non-null.
				CDR cdr = currentChannel.getCdr();
				if (cdr != null) {
					cdr.setReceivedPackets(RtpSender.getSendPacketNumber());
					cdr.setEndCallMode(CDREndCallMode.PREEMPTED);
					cdr.setCallState(CDRCallState.END);
					cdr.setEndTime(System.currentTimeMillis());
					cdr.setMissedCallReason(CDREndCallMode.PREEMPTED);
					CDRLoger.updateLog(cdr);
					currentChannel.deleteCDR();
				}
				// A bonk plays only if the user is still holding the group key.
				if (isGroupCallButtonPressed() && audioHelper != null) {
					audioHelper.playTone(TONE_TYPE.BONK_TONE, true);
				}
				stopTimer(TETimerID.GCFloorHoldTimer);
				startTimer(TETimerID.GCHangTimer);
				setState(TEState.GC_IDLE);
				break;
			case PC_KEY_RELEASED:
				if (audioHelper != null)
					audioHelper.stopAllTones();
				stopTimer(TETimerID.PvtFloorHoldTimer);
				// Releasing the key while sending pauses the call record without deleting it, so
				// the call's record continues. stopPrivateCall then runs and the hang timer
				// starts. This path runs only when audioHelper exists.
				if (getCurrentState() == TEState.PC_SENDING) {
					// End private call
					if (audioHelper != null) {
						if (audioHelper.getAudioManager() != null) {
							audioHelper.getAudioManager().setAudioMode(PhoneAudioManager.INACTIVE);
							audioHelper.getAudioManager().setAudioActive(false);
						}
						if (privateCallAgent != null) {
							SipCall currentPrivateCall = privateCallAgent.getCurrCall();
							if (currentPrivateCall != null) {
								CDR cdrp = currentPrivateCall.getCdr();
								if (cdrp != null) {
									cdrp.setCallState(CDRCallState.PAUSE);
									cdrp.setEndTime(System.currentTimeMillis());
									cdrp.setReceivedPackets(RtpSender.getSendPacketNumber());
									cdrp.setEndCallMode(CDREndCallMode.NORMAL);
									CDRLoger.updateLog(cdrp);
								}
							}
						}
						stopPrivateCall();
						startTimer(TETimerID.PCHangTimer);
						setState(TEState.PC_IDLE);
					}

				}
				// Releasing before the call connects returns to IDLE.
				if (getCurrentState() == TEState.PC_INITIATING) {
					stopTimer(TETimerID.PCHangTimer);
					stopTimer(TETimerID.PvtFloorHoldTimer);
					setState(TEState.IDLE);
				}
				removeEvents(TEStateEvent.PC_KEY_PRESSED, TEStateEvent.PC_KEY_RELEASED);
				break;
			case PC_KEY_PRESSED:
				// Ignored while transmitting or disabled. Muted, coexisting, no wifi and private
				// receiving are refused below.
				if (getCurrentState() == TEState.PC_SENDING || getCurrentState() == TEState.DISABLED || getCurrentState() == TEState.GC_SENDING)
					break;

				if (isClientMuted) {
					if (service != null) {
						((SystemService) service).showToast("Client is muted!! Unmute it before initiating a Call");
					}
					break;
				}
				if (isCoexisting)
					break;

				if (getCurrentState() == TEState.NOWIFI || getCurrentState() == TEState.PC_RECEIVING) {
					if (audioHelper != null) {
						audioHelper.playTone(TONE_TYPE.BONK_TONE, true);
					}
					break;
				}
				// Private calls start only while the service is enabled and the profile allows
				// them.
				if (serviceEnabled) {
					if (WPhone.getProfile().getBoolean(ProfileConfigs.disablePrivateCall)) {
						break;
					}
					if (getCurrentState() != TEState.PC_SENDING && getCurrentState() != TEState.GC_SENDING && getCurrentState() != TEState.DISABLED) {
						stopTimer(TETimerID.PrivateCallTimer);
						stopTimer(TETimerID.PCHangTimer);

						if (privateCallAgent != null) {
							SipCall call = privateCallAgent.getCurrCall();
							TeCallStates teCallState = privateCallAgent.getCurrentCallState();
							Log.te.inf2(Log.Module.STM.name(), " Initiating private call with lastpeerIP : " + lastPeerIP + " currentReceivingIP : " + TEChannelManager.getCurrentGCReceivingIP() + " te_state : " + teCallState);
							// An inactive session with an existing call re-invites that call
							// instead of dialing an address.
							if (teCallState == TeCallStates.INACTIVE) {
								if (call != null) {
									Log.te.dbg("privateButtonPressed...call=" + call.id(), Log.Module.STM.name());
									privateCallAgent.makeCall(call);
									setState(TEState.PC_INITIATING);
									break;
								} else {
									Log.te.err("privateCallAgent.getCurrCall()=null with state=INACTIVE", Log.Module.STM.name());
									break;
								}
							} else if (((teCallState == TeCallStates.NEW || teCallState == TeCallStates.ENDED || teCallState == TeCallStates.INVITING || teCallState == TeCallStates.DEACTIVATING) && !lastPeerIP.equalsIgnoreCase("")) == false) {
								if (audioHelper != null) {
									audioHelper.stopAllTones();
									audioHelper.playTone(TONE_TYPE.BONK_TONE, true);
								}
								break;
							}

							// Calling the peer who is transmitting on a group channel right now is
							// refused with a bonk.
							if ((TEChannelManager.getCurrentGCReceivingIP().length() > 0) && (lastPeerIP.equalsIgnoreCase(TEChannelManager.getCurrentGCReceivingIP()))) {
								if (audioHelper != null) {
									audioHelper.stopAllTones();
									audioHelper.playTone(TONE_TYPE.BONK_TONE, true);
								}
								break;
							}

							try {
								// The state becomes PC_INITIATING only if makeCall does not throw.
								// A failure is logged and leaves the state unchanged.
								privateCallAgent.makeCall(lastPeerIP);
								setState(TEState.PC_INITIATING);
							} catch (Exception e) {
								Log.te.pe(e);
							}

						}
					}
				}
				break;
			case GC_RECV_EOT:
				// With no key held and a group call being received, the floor release tone marks
				// its end. Otherwise, if this device had started a call on the current channel, it
				// goes back to GC_SENDING and stops here.
				if (getInstance().canInitiateOperation() && (getCurrentState() == TEState.GC_LISTENONLY_RECEIVING || getCurrentState() == TEState.GC_REPLYABLE_RECEIVING)) {
					if (audioHelper != null) {
						audioHelper.playTone(TONE_TYPE.FLOOR_RELEASE_TONE, false);
					}
				} else {
					if (currentChannel != null && currentChannel.isOnCallInitiated()) {
						setState(TEState.GC_SENDING);
						break;
					}
				}
				if (getCurrentState() == TEState.GC_LISTENONLY_RECEIVING || getCurrentState() == TEState.GC_REPLYABLE_RECEIVING) {
					stopTimer(TETimerID.GroupCallTimer);
				}
				// After a replyable call, the sender's address becomes lastPeerIP for a private
				// reply. The state goes to GC_IDLE with the hang timer, and the channel switch
				// happens later, on hang timeout.
				if (channelOnReceived != null && channelOnReceived.isReplyable()) {
					lastPeerIP = channelOnReceived.getPreviousCallIP();
					Log.te.inf2(Log.Module.STM.name(), " Last peer ip set to " + lastPeerIP);
					if (getCurrentState() == TEState.GC_LISTENONLY_RECEIVING || getCurrentState() == TEState.GC_REPLYABLE_RECEIVING) {
						setState(TEState.GC_IDLE);
						startTimer(TETimerID.GCHangTimer);
					}
					break;
				}
				// After a listen-only call, the current channel returns to the active home while
				// the alternative channel timer is still running. Otherwise it returns to the
				// profile's home, and the active home follows. With a timeout of 0, it returns
				// straight to the active home.
				if (WPhone.getProfile().getInt(ProfileConfigs.alternativeChannelSwitchTimer) != 0) {
					if (alternativeChannelSwitchTimer != null && !alternativeChannelSwitchTimer.isTimerExpired()) {
						setCurrentChannel(getActiveHome());
					} else {
						setCurrentChannel(channelManager.getHomeChannelFromCurrentProfile(-1));
						if (getCurrentChannel() != getActiveHome())
							setActiveHome(getCurrentChannel());
					}
					if (WPhone.getProfile().getBoolean(ProfileConfigs.scanOnlyHome))
						if (getCurrentState() == TEState.GC_LISTENONLY_RECEIVING || getCurrentState() == TEState.GC_REPLYABLE_RECEIVING) {
							channelManager.restartSockets();
						}
				} else {
					setCurrentChannel(getActiveHome());
				}
				if (getCurrentState() == TEState.GC_LISTENONLY_RECEIVING || getCurrentState() == TEState.GC_REPLYABLE_RECEIVING) {
					setState(TEState.IDLE);
				}
				break;
			case GC_RECV_NEW_CHANNEL:
				gcReceiveChannel = (TEChannel) event.getData();
				// A new group call is taken only outside private calls and this device's own
				// transmission. Otherwise group receiving is stopped.
				if (getCurrentState() != TEState.PC_RECEIVING && getCurrentState() != TEState.PC_INITIATING && getCurrentState() != TEState.PC_SENDING && getCurrentState() != TEState.GC_SENDING) {
					// A replyable channel becomes the current channel. If not replyable, listen only.

					if (gcReceiveChannel.isReplyable()) {
						setCurrentChannel(gcReceiveChannel);
						setState(TEState.GC_REPLYABLE_RECEIVING);
					} else {
						setState(TEState.GC_LISTENONLY_RECEIVING);
					}
					stopTimer(TETimerID.GCHangTimer);
					stopTimer(TETimerID.PCHangTimer);
					stopTimer(TETimerID.GCFloorHoldTimer);
					stopTimer(TETimerID.PvtFloorHoldTimer);
				} else {
					channelManager.stopGCCallReceive();
				}
				break;
			case PC_PEER_END:
				// The private call is stopped in every state, but the remaining cleanup runs only
				// in private-call states.
				stopPrivateCall();
				if (getCurrentState() == TEState.NOWIFI || getCurrentState() == TEState.IDLE || getCurrentState() == TEState.DISABLED || getCurrentState() == TEState.GC_SENDING || getCurrentState() == TEState.GC_LISTENONLY_RECEIVING || getCurrentState() == TEState.GC_REPLYABLE_RECEIVING) {
					break;
				}
				if (audioHelper != null) {
					audioHelper.resetAudioResource();
					audioHelper.playTone(TONE_TYPE.CALL_DROP_TONE, false);
				}
				if (privateCallAgent != null) {
					// The current call is dereferenced, so one must exist whenever the agent does.
					// The record closes as ended by the peer.
					SipCall call = privateCallAgent.getCurrCall();
					cdr = call.getCdr();
					if (cdr != null) {
						cdr.setCallState(CDRCallState.END);
						cdr.setCallType(CDRCallType.PrivateCall);
						cdr.setEndTime(System.currentTimeMillis());
						cdr.setEndCallMode(CDREndCallMode.TERMINATE_BY_PEER);
						cdr.setReceivedPackets(RtpSender.getSendPacketNumber());
						CDRLoger.updateLog(cdr);
						call.deleteCDR();
					}
				}
				channelManager.scanAllChannels();
				setState(TEState.IDLE);
				break;
			case PC_RECEIVING:
				if (getCurrentState() == TEState.GC_LISTENONLY_RECEIVING || getCurrentState() == TEState.GC_REPLYABLE_RECEIVING)
					channelManager.stopGCCallReceive();
				stopTimer(TETimerID.PCHangTimer);
				stopTimer(TETimerID.GCHangTimer);
				// While transmitting, an incoming private call is rejected by stopping it.
				if (getCurrentState() == TEState.GC_SENDING) {
					stopPrivateCall();
					break;
				}
				setState(TEState.PC_RECEIVING);
				// onGCHangTimeout moves the channel back home and rescans, but leaves the state at
				// PC_RECEIVING, because that state is excluded from its reset to IDLE.
				onGCHangTimeout();
				break;
			case PC_SEND_ESTABLISHED:
				// A connection that completes after wifi was lost is dropped with a bonk.
				if (getCurrentState() == TEState.NOWIFI && audioHelper != null) {
					audioHelper.playTone(TONE_TYPE.BONK_TONE, true);
					stopPrivateCall();
					break;
				}
				stopTimer(TETimerID.PrivateCallTimer);
				// If the private call key is still held, the call goes to PC_SENDING, with the
				// floor hold timer when one is configured. A release before connection ends the
				// call, and returns to IDLE if it was still initiating.
				if ((activity != null && ((TEActivity) activity).isPCButtonPressed()) || TEKeyButtonObserver.getInstance().isPrivateCallButtonPressed()) {
					// Start timer PvtFloorHoldTimer if a floor hold timeout is configured.
					if (WPhone.getProfile().getInt(ApplicationConfigs.pcFloorHoldTimer) != 0)
						startTimer(TETimerID.PvtFloorHoldTimer);
					setState(TEState.PC_SENDING);
					// Make sure, no receiving in progress
					channelManager.stopGCCallReceive();
				} else {
					// Terminate preemptively
					stopPrivateCall();
					if (getCurrentState() == TEState.PC_INITIATING) {
						channelManager.scanAllChannels();
						setState(TEState.IDLE);
					}
				}
				break;
			case PC_PEER_INACTIVE:
				// The peer stopped talking, so the call waits in PC_IDLE with the hang timer,
				// except in the listed states.
				if (getCurrentState() == TEState.NOWIFI || getCurrentState() == TEState.DISABLED || getCurrentState() == TEState.GC_SENDING || getCurrentState() == TEState.GC_LISTENONLY_RECEIVING || getCurrentState() == TEState.GC_REPLYABLE_RECEIVING) {
					break;
				}
				// Start Timer - PcHangTimer
				startTimer(TETimerID.PCHangTimer);
				setState(TEState.PC_IDLE);
				break;
			case GC_HANG_TIMEOUT:
				stopTimer(TETimerID.GCHangTimer);
				// The reply window is over, so the remembered peer is cleared. If a new group call
				// started meanwhile, return ends the drain and leaves the remaining events queued.
				lastPeerIP = "";
				if (getCurrentState() == TEState.GC_REPLYABLE_RECEIVING || getCurrentState() == TEState.GC_LISTENONLY_RECEIVING) {
					return;
				}
				onGCHangTimeout();
				break;
			case PC_HANG_TIMEOUT:
				lastPeerIP = "";
				if (privateCallAgent != null) {
					SipCall pcCall = privateCallAgent.getCurrCall();
					TeCallStates teCallState = privateCallAgent.getCurrentCallState();

					// An outgoing active call is put on hold, and any other call is ended. During
					// group activity the state stays as it is.
					if ((pcCall != null) && (teCallState == TeCallStates.ACTIVE_OUT)) {
						privateCallAgent.holdCall(pcCall);
					} else {
						privateCallAgent.endCall(privateCallAgent.getCurrCall());
					}
				}
				if (getCurrentState() == TEState.GC_LISTENONLY_RECEIVING || getCurrentState() == TEState.GC_REPLYABLE_RECEIVING || getCurrentState() == TEState.GC_SENDING) {
					break;
				}
				if (audioHelper != null) {
					audioHelper.resetAudioResource();
					audioHelper.playTone(TONE_TYPE.CALL_DROP_TONE, false);
				}
				channelManager.scanAllChannels();
				setState(TEState.IDLE);
				break;
			case GC_MAX_FLOOR_HOLD_TIMEOUT:
				// Only a transmission in progress is cut off. Its record closes as
				// MAX_FLOOR_TIMEOUT, the channel flags are cleared, a bonk plays, and the state
				// moves to GC_IDLE with the hang timer. The floor timer is cleared in every state.
				if (getCurrentState() == TEState.GC_SENDING) {
					if (audioHelper != null)
						audioHelper.stopGroupCall();
					CDR cdrTimeOut = getCurrentChannel().getCdr();
					if (cdrTimeOut != null) {
						cdrTimeOut.setEndTime(System.currentTimeMillis());
						cdrTimeOut.setReceivedPackets(RtpSender.getSendPacketNumber());
						cdrTimeOut.setCallState(CDRCallState.END);
						cdrTimeOut.setEndCallMode(CDREndCallMode.MAX_FLOOR_TIMEOUT);
						CDRLoger.updateLog(cdrTimeOut);
						getCurrentChannel().deleteCDR();
					}
					if (currentChannel != null) {
						currentChannel.setOnCallReceived(false);
						currentChannel.setOnCallInitiated(false);
					}
					if (audioHelper != null) {
						audioHelper.playTone(TONE_TYPE.BONK_TONE, true);
					}
					channelManager.scanAllChannels();
					setState(TEState.GC_IDLE);
					startTimer(TETimerID.GCHangTimer);
				}
				stopTimer(TETimerID.GCFloorHoldTimer);
				break;
			case PC_MAX_FLOOR_HOLD_TIMEOUT:
				// The agent is dereferenced after the null check above, so it must exist when this
				// timeout fires. The call is held and its record paused.
				if (privateCallAgent != null) {
					privateCallAgent.holdCall(privateCallAgent.getCurrCall());
				}
				if (audioHelper != null && audioHelper.getAudioManager() != null) {
					audioHelper.getAudioManager().setAudioMode(PhoneAudioManager.INACTIVE);
				}
				SipCall call = privateCallAgent.getCurrCall();
				if (call != null) {
					CDR cdrpc = call.getCdr();
					if (cdrpc != null) {
						cdrpc.setCallState(CDRCallState.PAUSE);
						cdrpc.setCallType(CDRCallType.PrivateCall);
						cdrpc.setEndTime(System.currentTimeMillis());
						cdrpc.setEndCallMode(CDREndCallMode.NORMAL);
						cdrpc.setReceivedPackets(RtpSender.getSendPacketNumber());
						CDRLoger.updateLog(cdrpc);
						call.deleteCDR();
					}
				}
				lastPeerIP = "";
				if (audioHelper != null) {
					audioHelper.playTone(TONE_TYPE.BONK_TONE, true);
				}
				stopTimer(TETimerID.PvtFloorHoldTimer);
				stopTimer(TETimerID.PrivateCallTimer);
				startTimer(TETimerID.PCHangTimer);
				setState(TEState.PC_IDLE);
				break;
			case ALTERNATIVE_CHANNEL_TIMEOUT:
				final TEState state = getCurrentState();
				// The return to the home channel is skipped during group activity and when
				// disabled. return ends the drain with any remaining events queued.
				if (state == TEState.GC_SENDING || state == TEState.GC_REPLYABLE_RECEIVING || state == TEState.GC_LISTENONLY_RECEIVING || state == TEState.GC_IDLE || state == TEState.DISABLED) {
					return;
				}
				// Returns to the profile's home channel and makes it the active home, restarting
				// the sockets in home-only scan mode.
				setCurrentChannel(channelManager.getHomeChannelFromCurrentProfile(-1));
				setActiveHome(currentChannel);
				if (WPhone.getProfile().getBoolean(ProfileConfigs.scanOnlyHome))
					channelManager.restartSockets();
				postMessageToActivity(TEActivity.UI_MESSAGE_REFRESHLIST, null, 0);
				stopTimer(TETimerID.AlternativeChannelSwitchTimer);
				break;
			case VOICECALL_COEXIST:
				// The data is the coexistence flag as a Boolean. Entering coexistence ends every
				// call, and records are logged in both directions. The change is broadcast, with
				// the COEXIST key and the ENABLE flag, under two action names.
				isCoexisting = (Boolean) event.getData();
				Log.te.dbg2("TECOEX", "VOICECALL_COEXIST : " + isCoexisting);
				if (isCoexisting) {
					endCalls();
				}
				logOnMuteAndCoex(CDREndCallMode.VOICE_COEX);
				if (getCurrentState() != TEState.DISABLED)
					TENotificationManager.postNotificationForChannelChange();
				Bundle extra = new Bundle();
				extra.putString("COEXIST", "");
				extra.putBoolean("ENABLE", isCoexisting);
				TEIntentManager.broadCastIntent("com.motorolasolutions.ptt.ACTION_CHANGED", extra);
				TEIntentManager.broadCastIntent("com.symbol.ptt.ACTION_CHANGED", extra);
				break;
			case MUTE:
				boolean isMuted = (Boolean) event.getData();
				// Mute changes that arrive while sending are dropped, not deferred.
				if (getCurrentState() == TEState.GC_SENDING || getCurrentState() == TEState.PC_SENDING) {
					break;
				}
				setClientMuted(isMuted);
				// Muting ends calls and starts the mute timer, whose expiry posts MUTE with false
				// so the client unmutes itself. Unmuting stops that timer.
				if (isMuted) {
					endCalls();
					startTimer(TETimerID.MuteTimer);
				} else {
					stopTimer(TETimerID.MuteTimer);
				}
				logOnMuteAndCoex(CDREndCallMode.MUTED);
				break;
			case BATTERY_SWAP:

				// The data is true on swap entry and false on exit. Entry remembers whether the
				// service was enabled and disables it without the unavailable tone. Exit
				// re-enables it only if it was enabled. Both directions are ignored while the
				// client is disabled.
				batterySwapEntry = (Boolean) event.getData();
				final boolean disablePttClient = WPhone.getProfile().getBoolean(ApplicationConfigs.disablePTTClient);
				if (disablePttClient) { /* ignore event if disable mode */
					break;
				}

				if (batterySwapEntry == true) {
					previousPTTState = WPhone.getProfile().getBoolean(ApplicationConfigs.enable);
					if (previousPTTState == true) {
						disableService();
					}
					WPlatform.lockWakeup(false);
				} else {
					if (previousPTTState == true) {
						enableService();
					}
					WPlatform.lockWakeup(true);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Logs the call records when the client is muted or unmuted, or enters or leaves coexistence.
	 */
	private void logOnMuteAndCoex(CDREndCallMode mode) {
		CDR cdr = null;
		// flag is the new mute or coexistence value, so true means the client is entering that
		// condition.
		boolean flag = false;
		if (mode == CDREndCallMode.MUTED) {
			flag = isClientMuted;
		} else {
			flag = isCoexisting;
		}
		switch (getCurrentState()) {
		case GC_REPLYABLE_RECEIVING:
		case GC_LISTENONLY_RECEIVING:
			// The received channel must be set in these states; onChannelGroupCall sets it before
			// the receive event is posted.
			cdr = channelOnReceived.getCdr();
			JitterBuffer buffer = channelOnReceived.getBuffer();
			if (cdr != null) {
				if (buffer != null) {
					cdr.setReceivedPackets(buffer.getReceivedPacket() - cdr.getReceivedPackets());
					cdr.setRecoveredPackets(buffer.getRecoveredPacket() - cdr.getRecoveredPackets());
					cdr.setLostPackets(buffer.getLostPacket() - cdr.getLostPackets());
				}
				// Entering closes the current segment as PAUSE and reopens it as MISSED, with the
				// mode as the reason. Leaving closes it as RESUME and reopens it as PLAYED. Worked
				// case: a stored 200 with a buffer total of 500 logs 300.
				if (flag) {
					cdr.setEndCallMode(mode);
					cdr.setCallState(CDRCallState.PAUSE);
					cdr.setEndTime(System.currentTimeMillis());
					cdr.setMissedCallReason(CDREndCallMode.NA);
					CDRLoger.updateLog(cdr);
					cdr.setStartTime(System.currentTimeMillis());
					cdr.setStartCallMode(CDRStartCallMode.MISSED);
					cdr.setMissedCallReason(mode);
				} else {
					cdr.setEndCallMode(mode);
					cdr.setCallState(CDRCallState.RESUME);
					cdr.setEndTime(System.currentTimeMillis());
					CDRLoger.updateLog(cdr);
					cdr.setStartTime(System.currentTimeMillis());
					cdr.setStartCallMode(CDRStartCallMode.PLAYED);
					cdr.setMissedCallReason(CDREndCallMode.NA);
				}
				// The reopened segment counts from the buffer's totals now, as a new baseline.
				if (buffer != null) {
					cdr.setReceivedPackets(buffer.getReceivedPacket());
					cdr.setRecoveredPackets(buffer.getRecoveredPacket());
					cdr.setLostPackets(buffer.getLostPacket());
				}
			}
			break;
		case GC_SENDING:
			// A transmission or private call record is closed only on entering. On leaving, only
			// the packet count is refreshed.
			cdr = getCurrentChannel().getCdr();
			if (cdr != null) {
				cdr.setReceivedPackets(RtpSender.getSendPacketNumber());
				if (flag) {
					cdr.setCallState(CDRCallState.END);
					cdr.setEndCallMode(mode);
					cdr.setEndTime(System.currentTimeMillis());
					CDRLoger.updateLog(cdr);
					getCurrentChannel().deleteCDR();
				}
			}
			break;
		case PC_SENDING:
		case PC_INITIATING:
			if (privateCallAgent != null) {
				SipCall call = privateCallAgent.getCurrCall();
				if (call != null) {
					cdr = call.getCdr();
					if (cdr != null) {
						cdr.setReceivedPackets(RtpSender.getSendPacketNumber());
						if (flag) {
							cdr.setCallState(CDRCallState.END);
							cdr.setEndCallMode(mode);
							cdr.setEndTime(System.currentTimeMillis());
							CDRLoger.updateLog(cdr);
							call.deleteCDR();
						}
					}
				}
			}
			break;
		case PC_RECEIVING:
			if (privateCallAgent != null) {
				SipCall call = privateCallAgent.getCurrCall();
				if (call != null) {
					cdr = call.getCdr();
					if (cdr != null) {
						// Private receive records take the receiver's running totals instead of
						// differences.
						RtpReceiver receiver = audioHelper.getAudioManager().getReceiver();
						if (receiver != null) {
							cdr.setReceivedPackets(receiver.getReceivedPacketCount());
							cdr.setRecoveredPackets(receiver.getRecoverdPacketCount());
							cdr.setLostPackets(receiver.getLostPacketCount());
						}
						if (flag) {
							cdr.setCallState(CDRCallState.END);
							cdr.setEndCallMode(mode);
							cdr.setEndTime(System.currentTimeMillis());
							CDRLoger.updateLog(cdr);
							call.deleteCDR();
						}
					}
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Time out action for gcHang timeout.
	 */
	private void onGCHangTimeout() {
		// Chooses the channel to return to. A nonzero setting with the alternative timer still
		// running returns to the active home. A stopped timer, whose field stopTimer sets to null,
		// or an expired one returns to the profile's home. A 0 setting returns to the active home.
		if (WPhone.getProfile().getInt(ProfileConfigs.alternativeChannelSwitchTimer) != 0) {
			if (alternativeChannelSwitchTimer != null && !alternativeChannelSwitchTimer.isTimerExpired()) {
				setCurrentChannel(getActiveHome());
			} else {
				setCurrentChannel(channelManager.getHomeChannelFromCurrentProfile(-1));
				if (getCurrentChannel() != getActiveHome())
					setActiveHome(getCurrentChannel());
			}
			if (WPhone.getProfile().getBoolean(ProfileConfigs.scanOnlyHome))
				channelManager.restartSockets();
		} else {
			setCurrentChannel(getActiveHome());
		}
		// The state is read before the channels are reset and rescanned. IDLE and the drop tone
		// apply only outside sending and private-call states.
		TEState te_state = getCurrentState();
		channelManager.resetAllChannels();
		channelManager.scanAllChannels();
		if (te_state != TEState.PC_SENDING && te_state != TEState.GC_SENDING && te_state != TEState.PC_INITIATING && te_state != TEState.PC_RECEIVING && te_state != TEState.PC_IDLE) {
			setState(TEState.IDLE);
			if (audioHelper != null) {
				audioHelper.playTone(TONE_TYPE.CALL_DROP_TONE, false);
			}
		}
	}

	/**
	 * End group/private calls.
	 */
	private void endCalls() {
		// Ends a transmission first. Because that moves the state to GC_IDLE, the private-call
		// check below then skips it.
		if (getCurrentState() == TEState.GC_SENDING) {
			if (audioHelper != null)
				audioHelper.stopGroupCall();
			if (currentChannel != null) {
				currentChannel.setOnCallInitiated(false);
			}
			startTimer(TETimerID.GCHangTimer);
			setState(TEState.GC_IDLE);
		}
		if (getCurrentState() == TEState.PC_SENDING || getCurrentState() == TEState.PC_RECEIVING || getCurrentState() == TEState.PC_IDLE) {
			setState(TEState.PC_IDLE);
			if (privateCallAgent != null) {
				SipCall pcCall = privateCallAgent.getCurrCall();
				if (pcCall != null) {
					pcCall.endCall();
					pcCall.terminate();
				}
			}
		}
		// Uses the singleton, so tones stop even when audioHelper has not been set yet.
		PhoneAudioHelper.getInstance().stopAllTones();
	}

	/**
	 * Helper function to terminate private call based on the state.
	 */
	private void stopPrivateCall() {
		// Clears the floor and hang timers and the remembered peer, so stopping never leaves a
		// redial or a timeout pending.
		stopTimer(TETimerID.PvtFloorHoldTimer);
		stopTimer(TETimerID.PCHangTimer);
		lastPeerIP = "";
		if (privateCallAgent != null) {
			SipCall pcCall = privateCallAgent.getCurrCall();
			TeCallStates teCallState = privateCallAgent.getCurrentCallState();

			// An outgoing active call is held, not ended. An incoming active call is ended and the
			// method returns. Any other call is ended.
			if ((pcCall != null) && (teCallState == TeCallStates.ACTIVE_OUT)) {
				privateCallAgent.holdCall(pcCall);
			} else if (pcCall != null && teCallState == TeCallStates.ACTIVE_IN) {
				privateCallAgent.endCall(privateCallAgent.getCurrCall());
				return;
			} else {
				privateCallAgent.endCall(privateCallAgent.getCurrCall());
			}
			// If the call is then in INVITING, it is ended once more.
			if (privateCallAgent.getCurrentCallState() == TeCallStates.INVITING) {
				privateCallAgent.endCall(privateCallAgent.getCurrCall());
			}
		}
	}

	/**
	 * Reset audio & notification, socket and service variable. Sets the
	 * State to NoWifi.
	 */
	private void nowifi() {
		// Clearing serviceEnabled makes enableService play the service-available tone when wifi
		// returns.
		serviceEnabled = false;
		// The record of the call in progress closes with NO_WIFI. Private calls are paused instead
		// of ended, and group receive counts are differences against the stored baseline.
		if (getCurrentState() == TEState.GC_SENDING) {

			CDR cdr = getCurrentChannel().getCdr();
			if (cdr != null) {
				cdr.setEndTime(System.currentTimeMillis());
				cdr.setReceivedPackets(RtpSender.getSendPacketNumber());
				cdr.setCallState(CDRCallState.END);
				cdr.setEndCallMode(CDREndCallMode.NO_WIFI);
				CDRLoger.updateLog(cdr);
				getCurrentChannel().deleteCDR();
			}
		} else if (getCurrentState() == TEState.GC_REPLYABLE_RECEIVING || getCurrentState() == TEState.GC_LISTENONLY_RECEIVING) {

			CDR cdr = channelOnReceived.getCdr();
			if (cdr != null) {
				GCJitterBuffer buffer = channelOnReceived.getBuffer();
				cdr.setEndTime(System.currentTimeMillis());
				if (buffer != null) {
					cdr.setLostPackets(buffer.getLostPacket() - cdr.getLostPackets());
					cdr.setReceivedPackets(buffer.getReceivedPacket() - cdr.getReceivedPackets());
					cdr.setRecoveredPackets(buffer.getRecoveredPacket() - cdr.getRecoveredPackets());
				}
				cdr.setCallState(CDRCallState.END);
				cdr.setEndCallMode(CDREndCallMode.NO_WIFI);
				CDRLoger.updateLog(cdr);
				channelOnReceived.deleteCDR();
			}
		} else if (getCurrentState() == TEState.PC_SENDING) {
			SipCall call = privateCallAgent.getCurrCall();
			if (call != null) {
				CDR cdr = call.getCdr();
				if (cdr != null) {
					cdr.setCallState(CDRCallState.PAUSE);
					cdr.setCallType(CDRCallType.PrivateCall);
					cdr.setEndTime(System.currentTimeMillis());
					cdr.setEndCallMode(CDREndCallMode.NO_WIFI);
					cdr.setReceivedPackets(RtpSender.getSendPacketNumber());
					CDRLoger.updateLog(cdr);
					call.deleteCDR();
				}
			}
		} else if (getCurrentState() == TEState.PC_RECEIVING) {
			SipCall call = privateCallAgent.getCurrCall();
			if (call != null) {
				CDR cdr = call.getCdr();
				if (cdr != null) {
					cdr.setCallState(CDRCallState.PAUSE);
					cdr.setCallType(CDRCallType.PrivateCall);
					cdr.setEndTime(System.currentTimeMillis());
					cdr.setEndCallMode(CDREndCallMode.NO_WIFI);
					RtpReceiver receiver = audioHelper.getAudioManager().getReceiver();
					if (receiver != null) {
						cdr.setReceivedPackets(receiver.getReceivedPacketCount());
						cdr.setRecoveredPackets(receiver.getRecoverdPacketCount());
						cdr.setLostPackets(receiver.getLostPacketCount());
					}
					CDRLoger.updateLog(cdr);
					call.deleteCDR();
				}
			}
		}
		// Channels halt and the SIP agent stops in every case, so the reconnect path builds a
		// fresh agent.
		if (channelManager != null) {
			channelManager.haltChannels(null);
		}
		stopSIPServer();
		if (audioHelper != null)
			audioHelper.stopGroupCall();
		channelOnReceived = null;
		prevReceivedChannel = null;
		// Flag, timer and tone cleanup runs only when profiles are loaded. The unavailable tone is
		// skipped when disabled, and a bonk replaces it while a key is held.
		if (TEConfigurationManager.profileList.size() > 0) {
			if (currentChannel != null) {
				currentChannel.setOnCallInitiated(false);
				currentChannel.setOnCallReceived(false);
			}
			stopAllTimers();
			if (audioHelper != null) {
				audioHelper.resetAudioResource();
				if (getCurrentState() != TEState.DISABLED) {
					audioHelper.stopAllTones();
					audioHelper.playTone(TONE_TYPE.SERVICE_UNAVAILABLE_TONE, false);
				}
				if ((activity != null && ((TEActivity) activity).isButtonPressed()) || TEKeyButtonObserver.getInstance().isButtonPressed()) {
					audioHelper.stopAllTones();
					audioHelper.playTone(TONE_TYPE.BONK_TONE, true);
				}
			}
		}
		// NOWIFI is set last, so the checks above still see the state from before the loss.
		setState(TEState.NOWIFI);
	}

	/**
	 * Ends the running calls, halts the channels, stops the observers and
	 * timers and sets the state to DISABLED.
	 */
	private void disableService() {
		serviceEnabled = false;
		CDR cdr;
		// A group or private receive in progress is logged as SERVICE_DISABLED before teardown.
		if (getCurrentState() == TEState.GC_REPLYABLE_RECEIVING || getCurrentState() == TEState.GC_LISTENONLY_RECEIVING) {

			cdr = channelOnReceived.getCdr();
			if (cdr != null) {
				GCJitterBuffer buffer = channelOnReceived.getBuffer();
				cdr.setEndTime(System.currentTimeMillis());
				if (buffer != null) {
					cdr.setLostPackets(buffer.getLostPacket() - cdr.getLostPackets());
					cdr.setReceivedPackets(buffer.getReceivedPacket() - cdr.getReceivedPackets());
					cdr.setRecoveredPackets(buffer.getRecoveredPacket() - cdr.getRecoveredPackets());
				}
				cdr.setCallState(CDRCallState.END);
				cdr.setEndCallMode(CDREndCallMode.SERVICE_DISABLED);
				CDRLoger.updateLog(cdr);
				channelOnReceived.deleteCDR();
			}
		} else if (getCurrentState() == TEState.PC_RECEIVING) {
			SipCall call = privateCallAgent.getCurrCall();
			if (call != null) {
				cdr = call.getCdr();
				if (cdr != null) {
					cdr.setCallState(CDRCallState.PAUSE);
					cdr.setCallType(CDRCallType.PrivateCall);
					cdr.setEndTime(System.currentTimeMillis());
					cdr.setEndCallMode(CDREndCallMode.SERVICE_DISABLED);
					RtpReceiver receiver = audioHelper.getAudioManager().getReceiver();
					if (receiver != null) {
						cdr.setReceivedPackets(receiver.getReceivedPacketCount());
						cdr.setRecoveredPackets(receiver.getRecoverdPacketCount());
						cdr.setLostPackets(receiver.getLostPacketCount());
					}
					CDRLoger.updateLog(cdr);
					call.deleteCDR();
				}
			}
		}
		// Observers stop before the channels halt.
		stopObservers();
		if (TEConfigurationManager.profileList.size() > 0) {
			if (channelManager != null) {
				channelManager.haltChannels(null);
			}
			if (audioHelper != null) {
				audioHelper.stopGroupCall();
				audioHelper.stopAllTones();
				audioHelper.resetAudioResource();
			}
			if (currentChannel != null) {
				currentChannel.setOnCallInitiated(false);
				currentChannel.setOnCallReceived(false);
				currentChannel.setCurrentChannel(false);
			}
			if (channelManager != null) {
				// The profile's home becomes current with its flag set directly, skipping
				// setCurrentChannel's notifications, and the active home is cleared.
				currentChannel = channelManager.getHomeChannelFromCurrentProfile(-1);
				if (currentChannel != null)
					currentChannel.setCurrentChannel(true);
			}
			activeHome = null;
			Log.te.inf2(Log.Module.STM.name(), "disableService: Active home is set to " + activeHome);
		}
		channelOnReceived = null;
		prevReceivedChannel = null;
		stopSIPServer();
		resestCallStatus();
		stopAllTimers();
		// The unavailable tone plays only when leaving an active state, and never during a battery
		// swap.
		if (TEState.getCurrentState() != TEState.NOWIFI && TEState.getCurrentState() != TEState.DISABLED && audioHelper != null) {
			if (!batterySwapEntry) {
				audioHelper.playTone(TONE_TYPE.SERVICE_UNAVAILABLE_TONE, false);
			}
		}
		// Every queued event except MUTE is dropped, so mute requests survive the disable.
		retainAndClear(TEStateEvent.MUTE);
		// CLIENT_DISABLED is kept; any other state becomes DISABLED.
		if (TEState.getCurrentState() == TEState.CLIENT_DISABLED) {
			setState(TEState.CLIENT_DISABLED);
		} else
			setState(TEState.DISABLED);
	}

	/**
	 * Sets the service enabled. Checks for the network connectivity.
	 */
	private void enableService() {
		// Observers start before the network check, so they run even when the state ends up
		// NOWIFI.
		startObservers();
		if (NetworkObserver.isNetworkConnected()) {
			WPlatform.grabWifiLock();
			// The available tone plays only on a change from disabled to enabled.
			if (!serviceEnabled && audioHelper != null)
				audioHelper.playTone(TONE_TYPE.SERVICE_AVAILABLE_TONE, false);
			serviceEnabled = true;
			startSIPServer();
			channelManager.scanAllChannels();
			// The channels are scanned, and the profile's home becomes both the current channel
			// and the active home.
			setCurrentChannel(TEChannelManager.getInstance().getHomeChannelFromCurrentProfile(-1));
			setActiveHome(getCurrentChannel());
			setState(TEState.IDLE);
		} else {
			setState(TEState.NOWIFI);
		}
	}

	/**
	 * Inits the te objects. 1) Intialize channels from configuration.xml. 2)
	 * Register observers. 3) Check for and retain home channel. 4) Initilize
	 * notification and audioHelper manager. 5) Start file observers. 6)
	 * Reset the TTS language.
	 * 
	 * @return true, if successful
	 */
	private boolean initTEObjects() {
		// A failed load deletes the configuration and tries once more.
		boolean succeeded = TEConfigurationManager.getInstance().loadConfiguration();
		if (!succeeded) {
			android.util.Log.d(Log.Module.CMG.name(), "Failed to loadConfiguration at initTEObjects");
			if (service != null) {
				((SystemService) service).showToast("Error in default XML Configuration!! Please rectify the configuration manually!");
			}
			TEConfigurationManager.deleteConfiguration(true);
			succeeded = TEConfigurationManager.getInstance().loadConfiguration();
		}
		if (succeeded) {
			if (service == null) {
				startService();
			}
			// The error text and the invalid flag are reset before creating channels, so they
			// describe only this attempt.
			if (TEChannel.errorString != null) {// remove all data from StringBuilder
				TEChannel.errorString.delete(0, TEChannel.errorString.length());
			}
			TEChannel.invalidValues = false;
			if (!channelManager.createTEChannels(WPhone.context)) {
				// Channels that fail without invalid values cause the configuration to be deleted
				// and this method to run again. Invalid values are instead reported in a toast and
				// the configuration is rewritten.
				if (!TEChannel.invalidValues) {
					Log.te.err(Log.Module.STM.name(), " Error in Configuration!! ");
					if (service != null) {
						((SystemService) service).showToast("Error in XML Configuration!! Regenerating default XML");
					}
					TEConfigurationManager.deleteConfiguration(true);
					succeeded = initTEObjects();
					return succeeded;
				} else {
					if (service != null) {
						((SystemService) service).showToast(TEChannel.errorString + ". Hence Rectifying XML!!");
					}
					TEConfigurationManager.getInstance().writeConfig();
				}
			}
			// A disabled client returns false before the file observers are created below.
			if (WPhone.getProfile().getBoolean(ApplicationConfigs.disablePTTClient)) {
				setState(TEState.CLIENT_DISABLED);
				return false;
			}
			currentChannel = channelManager.getHomeChannelFromCurrentProfile(-1);
			activeHome = currentChannel;
			Log.te.inf2(Log.Module.STM.name(), "initTEObjects: Active home is set to " + activeHome);
			if (notificationManager == null) {
				notificationManager = new TENotificationManager(WPhone.context);
			}
			audioHelper = PhoneAudioHelper.getInstance();
			audioHelper.stopAllTones();
			intentBroadcaster = TEIntentManager.getInstance();
			BatterySwapObserver.getInstance().startObserver();
			if (observers == null) {
				observers = new ArrayList<ResourceObserver>();
			}
			// Each call adds the four built-in observers. The configuration-change path clears the
			// list before the next init, so they are not added twice there.
			if (observers != null) {
				synchronized (observers) {
					observers.add(TEKeyButtonObserver.getInstance());
					observers.add(SDCardObserver.getInstance());
					observers.add(NetworkObserver.getInstance());
					observers.add(CoexistanceObserver.getInstance());
				}
			}
			if (speech != null) {
				Log.te.dbg2(Log.Module.STM.name(), "Resetting the language for text to speech : " + WPhone.getProfile().getStr(ProfileConfigs.profileLanguage));
				speech.setLanguage(new Locale(WPhone.getProfile().getStr(ProfileConfigs.profileLanguage)));
			}
		} else if (service != null) {
			((SystemService) service).showToast("Error in default XML Configuration!! Please rectify the configuration manually!");
		}
		// File observers are built once: the configuration file is watched for attribute changes
		// and the log directory for deletions.
		if (configFileObserver == null) {
			configFileObserver = new TEFileObserver(TEConfigurationManager.getConfigFileName(), android.os.FileObserver.ATTRIB, FILE_TYPE.CONFIG_FILE);
		}
		if (pttDirObserver == null) {
			String path = Environment.getExternalStorageDirectory() + File.separator + WPhone.getProfile().getStr(ApplicationConfigs.logDir) + File.separator;
			pttDirObserver = new TEFileObserver(path, android.os.FileObserver.DELETE, FILE_TYPE.LOG_FILE);
		}
		startFileObserver();
		return succeeded;
	}

	/**
	 * Stops all the call and channel switch timers.
	 */
	private void stopAllTimers() {
		// The mute timer is left running, so an automatic unmute still happens across disables,
		// wifi loss and profile changes.
		Log.te.inf2(Log.Module.STM.name(), " Stopping all the timers.");

		stopTimer(TETimerID.AlternativeChannelSwitchTimer);
		stopTimer(TETimerID.GCFloorHoldTimer);
		stopTimer(TETimerID.GCHangTimer);
		stopTimer(TETimerID.GroupCallTimer);
		stopTimer(TETimerID.PCHangTimer);
		stopTimer(TETimerID.PrivateCallTimer);
		stopTimer(TETimerID.PvtFloorHoldTimer);
	}

	/**
	 * Gets the current state.
	 * 
	 * @return the current state
	 */
	public static TEState getCurrentState() {
		return (TEState) TEState.getCurrentState();
	}

	/**
	 * Check if the client is muted or not. This API returns only the client mute status but not the coex status. To
	 * make and receive calls, one needs to take care of both mute and coex status.
	 * 
	 * @return true, if is muted
	 */
	public static boolean isMuted() {
		return isClientMuted;
	}

	/**
	 * Check if the client is coexisting or not. This API returns only the coex status but not the mute status. To make
	 * and receive calls, one needs to take care of both mute and coex status.
	 * 
	 * @return true, if is coexisting
	 */
	public static boolean isCoexist() {
		return isCoexisting;
	}

	/**
	 * Checks if is client muted or in coexisting state.
	 * 
	 * @return true, if is client muted or in coex state.
	 */
	public static boolean isClientMuted() {
		// Combines mute and coexistence; speakText uses this to go silent in either case.
		return isClientMuted || isCoexisting;
	}

	/**
	 * End current private call.
	 */
	public void endCurrentPrivateCall() {
		// The state becomes PC_IDLE at once on the caller's thread. The record and the call
		// teardown run later, through addRunnableMessage.
		setState(TEState.PC_IDLE);
		addRunnableMessage(new Runnable() {
			@Override
			public void run() {
				if (privateCallAgent != null) {
					SipCall pcCall = privateCallAgent.getCurrCall();
					if (pcCall != null) {
						CDR cdr = pcCall.getCdr();
						if (cdr != null) {
							cdr.setCallState(CDRCallState.PAUSE);
							cdr.setCallType(CDRCallType.PrivateCall);
							cdr.setEndTime(System.currentTimeMillis());
							cdr.setEndCallMode(CDREndCallMode.TIMEDOUT);
							RtpReceiver receiver = audioHelper.getAudioManager().getReceiver();
							if (receiver != null) {
								cdr.setReceivedPackets(receiver.getReceivedPacketCount());
								cdr.setRecoveredPackets(receiver.getRecoverdPacketCount());
								cdr.setLostPackets(receiver.getLostPacketCount());
							}
							CDRLoger.updateLog(cdr);
							pcCall.deleteCDR();
						}
					}
					if (pcCall != null) {
						pcCall.endCall();
						pcCall.terminate();
					}
				}
			}
		});
	}

	/**
	 * Sets the client muted.
	 * 
	 * @param isClientMuted the new client muted
	 */
	private static void setClientMuted(final boolean isClientMuted) {
		// Updates the flag, refreshes the notification unless disabled, and updates the mute icon.
		TEStateMachine.isClientMuted = isClientMuted;
		if (getCurrentState() != TEState.DISABLED)
			TENotificationManager.postNotificationForChannelChange();
		postMessageToActivity(TEActivity.UI_MESSAGE_MUTE_ICON_UPDATE, null, 0);
	}

	/**
	 * Checks if is pPT client muted.
	 * 
	 * @return true, if is pTT client muted
	 */
	public boolean isClientMutedFromUI() {
		return isClientMuted;
	}

	/**
	 * Checks if is coexisting.
	 * 
	 * @return true, if is coexisting
	 */
	public boolean isCoexisting() {
		return isCoexisting;
	}

	/**
	 * Checks if is enable call statistics.
	 * 
	 * @return true, if is enable call statistics
	 */
	public static boolean isEnableCallStatistics() {
		return enableCallStatistics;
	}

	/**
	 * Sets the enable call statistics.
	 * 
	 * @param enableCallStatistics the new enable call statistics
	 */
	public static void setEnableCallStatistics(final boolean enableCallStatistics) {
		TEStateMachine.enableCallStatistics = enableCallStatistics;
	}

	/**
	 * On Channel Group Call Callback. Notifies the activity and the notification of a channel change and posts a
	 * GC_RECV_NEW_CHANNEL event.
	 * 
	 * @param channel the channel
	 */
	@Override
	public void onChannelGroupCall(TEChannel channel) {
		// The list refresh and the notification happen only when the received channel changes.
		if (channelOnReceived == null || !channel.equals(channelOnReceived)) {
			postMessageToActivity(TEActivity.UI_MESSAGE_REFRESHLIST, null, 0);
			channelOnReceived = channel;
			TENotificationManager.postNotificationForChannelChange();
		}
		channelOnReceived = channel;
		// GC_RECV_NEW_CHANNEL is posted for a different channel, or for the same channel once the
		// machine is idle again. onGroupCallReceiveEnd clears prevReceivedChannel, so a later call
		// on the same channel posts again.
		if (prevReceivedChannel == null || !prevReceivedChannel.equals(channel) || getCurrentState() == TEState.IDLE || getCurrentState() == TEState.GC_IDLE) {
			final TEStateEvent event = TEStateEvent.GC_RECV_NEW_CHANNEL;
			event.setData(channel);
			postEvent(event);
		}
		prevReceivedChannel = channel;
	}

	/**
	 * On group call receive end. Event to show that group call receive ended.
	 */
	public void onGroupCallReceiveEnd() {
		// Clears the previous received channel and the manager's receive data. channelOnReceived
		// is kept, because the queued GC_RECV_EOT still reads it.
		postMessageToActivity(TEActivity.UI_MESSAGE_REFRESHLIST, null, 0);
		prevReceivedChannel = null;
		channelManager.resetData();
		prevReceivedChannel = null;
	}

	/**
	 * On Channel Group Call receive Ended.
	 */
	@Override
	public void onChannelGroupCallReceiveEnd() {
		final TEStateEvent event = TEStateEvent.GC_RECV_EOT;
		postEvent(event);
		onGroupCallReceiveEnd();
	}

	/**
	 * Call back on timer expiry.
	 * 
	 * @param id the id
	 */
	@Override
	public synchronized void onTimerExpiry(final TETimerID id) {
		// Synchronized on the instance like processEvent, so an expiry waits for a drain in
		// progress. Each timer maps to one event.
		Log.te.inf2(Log.Module.TIM.name(), " --------- Timer expired  " + id + " Current State " + getCurrentState() + " ----------");
		switch (id) {
		case GroupCallTimer:
			// GC_RECV_TIMEOUT has no case in processEvent and falls to its default branch.
			postEvent(TEStateEvent.GC_RECV_TIMEOUT);
			break;
		case GCFloorHoldTimer:
			postEvent(TEStateEvent.GC_MAX_FLOOR_HOLD_TIMEOUT);
			break;
		case PvtFloorHoldTimer:
			postEvent(TEStateEvent.PC_MAX_FLOOR_HOLD_TIMEOUT);
			break;
		case AlternativeChannelSwitchTimer:
			postEvent(TEStateEvent.ALTERNATIVE_CHANNEL_TIMEOUT);
			break;
		case GCHangTimer:
			postEvent(TEStateEvent.GC_HANG_TIMEOUT);
			break;
		case PCHangTimer:
			postEvent(TEStateEvent.PC_HANG_TIMEOUT);
			break;
		case MuteTimer:
			final TEStateEvent event = TEStateEvent.MUTE;
			// Mute expiry posts MUTE with false, which unmutes the client.
			event.setData(false);
			postEvent(event);
			break;
		default:
			break;
		}
	}

	/**
	 * Stops a timer.
	 * 
	 * @param timerID the timer id
	 */
	public void stopTimer(final TETimerID timerID) {
		Log.te.inf2(Log.Module.TIM.name(), " --------- Stopping timer: " + timerID + ", Current State : " + getCurrentState() + " ----------");
		// Each branch cancels its timer and nulls the field, so the next start builds a new
		// TETimer. A timer that never started is skipped.
		switch (timerID) {
		case GroupCallTimer:
			if (gcReceiveTimer != null)
				gcReceiveTimer.stopTimer();
			gcReceiveTimer = null;
			break;
		case PrivateCallTimer:
			if (pcReceiveTimer != null)
				pcReceiveTimer.stopTimer();
			pcReceiveTimer = null;
			break;
		case GCFloorHoldTimer:
			if (gcFloorHoldTimer != null)
				gcFloorHoldTimer.stopTimer();
			gcFloorHoldTimer = null;
			break;
		case PvtFloorHoldTimer:
			if (pcFloorHoldTimer != null)
				pcFloorHoldTimer.stopTimer();
			pcFloorHoldTimer = null;
			break;
		case AlternativeChannelSwitchTimer:
			if (alternativeChannelSwitchTimer != null)
				alternativeChannelSwitchTimer.stopTimer();
			alternativeChannelSwitchTimer = null;
			break;
		case GCHangTimer:
			if (gcHangTimer != null)
				gcHangTimer.stopTimer();
			gcHangTimer = null;
			break;
		case PCHangTimer:
			if (pcHangTimer != null)
				pcHangTimer.stopTimer();
			pcHangTimer = null;
			break;
		case MuteTimer:
			if (muteTimer != null)
				muteTimer.stopTimer();
			muteTimer = null;
			break;
		default:
			break;
		}
	}

	/**
	 * Schedules the timer with the given id.
	 * 
	 * @param timerID - TimerID of the actual message
	 */
	public void startTimer(final TETimerID timerID) {
		// An existing timer is rescheduled, not replaced.
		Log.te.inf2(Log.Module.TIM.name(), " --------  Timer scheduled  " + timerID + " Current State " + getCurrentState() + " -------");
		long timeout;
		switch (timerID) {
		case GroupCallTimer:
			if (null == gcReceiveTimer) {
				gcReceiveTimer = new TETimer(TETimerID.GroupCallTimer);
			}
			// Group and private receive timers use the fixed value 2000 rather than a profile
			// setting.
			gcReceiveTimer.scheduleTimer(2000, this);
			break;
		case PrivateCallTimer:
			if (null == pcReceiveTimer) {
				pcReceiveTimer = new TETimer(TETimerID.PrivateCallTimer);
			}
			pcReceiveTimer.scheduleTimer(2000, this);
			break;
		case GCFloorHoldTimer:
			if (null == gcFloorHoldTimer) {
				gcFloorHoldTimer = new TETimer(TETimerID.GCFloorHoldTimer);
			}
			timeout = WPhone.getProfile().getInt(ApplicationConfigs.gcFloorHoldTimer);
			// A floor hold setting of 0 creates the timer but never schedules it.
			if (timeout != 0) {
				gcFloorHoldTimer.scheduleTimer(timeout, this);
			}
			break;
		case PvtFloorHoldTimer:
			if (null == pcFloorHoldTimer) {
				pcFloorHoldTimer = new TETimer(TETimerID.PvtFloorHoldTimer);
			}
			timeout = WPhone.getProfile().getInt(ApplicationConfigs.pcFloorHoldTimer);
			if (timeout != 0) {
				pcFloorHoldTimer.scheduleTimer(timeout, this);
			}
			break;
		case AlternativeChannelSwitchTimer:
			timeout = WPhone.getProfile().getInt(ProfileConfigs.alternativeChannelSwitchTimer);
			// A setting of 0 leaves the field null, and the channel return logic treats null as
			// expired.
			if (timeout == 0) {
				break;
			}
			if (null == alternativeChannelSwitchTimer) {
				alternativeChannelSwitchTimer = new TETimer(TETimerID.AlternativeChannelSwitchTimer);
			}
			alternativeChannelSwitchTimer.scheduleTimer(timeout, this);
			break;
		case GCHangTimer:
			if (null == gcHangTimer) {
				gcHangTimer = new TETimer(TETimerID.GCHangTimer);
			}
			// Hang timers are scheduled with whatever value is configured, including 0.
			gcHangTimer.scheduleTimer(WPhone.getProfile().getInt(ApplicationConfigs.gcHangTimer), this);
			break;
		case PCHangTimer:
			if (null == pcHangTimer) {
				pcHangTimer = new TETimer(TETimerID.PCHangTimer);
			}
			// Starting the private hang timer also refreshes the channel notification.
			TENotificationManager.postNotificationForChannelChange();
			pcHangTimer.scheduleTimer(WPhone.getProfile().getInt(ApplicationConfigs.pcHangTimer), this);
			break;
		case MuteTimer:
			if (null == muteTimer) {
				muteTimer = new TETimer(TETimerID.MuteTimer);
			}
			timeout = WPhone.getProfile().getInt(ApplicationConfigs.muteExitTimer);
			// A mute exit time of 0 or above 8640000 leaves mute on until it is changed
			// explicitly.
			if (timeout == 0 || timeout > 8640000) {
				break;
			}
			muteTimer.scheduleTimer(timeout, this);
			break;
		default:
			break;
		}
	}

	/**
	 * On call state changed.
	 * 
	 * @param call the call
	 */
	private void onCallStateChanged(SipCall call) {
		if (privateCallAgent == null) {
			Log.te.wrn("In onCallStateChanged(), privateCallAgent == null!", Log.Module.STM.name());
			return;
		}
		// Turns the agent's session state into queued events: an incoming active call, unless
		// transmitting, posts PC_RECEIVING. DEACTIVATING or INACTIVE posts PC_PEER_INACTIVE,
		// except while initiating or without wifi. ENDED or ENDING posts PC_PEER_END, except
		// without wifi.
		if (call != null && privateCallAgent.getCurrCall() != null) {

			Log.te.dbg("SIP onCallStateChanged, SipCallState: " + call.getCallState() + "   " + privateCallAgent.getCurrentCallState(), Log.Module.STM.name());
			synchronized (tePvtLocker) {
				if (call.getCallState() == SipCall.SipCallStates.ACTIVE && privateCallAgent.getCurrentCallState() == TeCallStates.ACTIVE_IN && getCurrentState() != TEState.GC_SENDING) {
					postEvent(TEStateEvent.PC_RECEIVING);
				} else if (privateCallAgent.getCurrentCallState() == TeCallStates.DEACTIVATING || privateCallAgent.getCurrentCallState() == TeCallStates.INACTIVE) {
					if (getCurrentState() != TEState.PC_INITIATING && getCurrentState() != TEState.NOWIFI) {
						postEvent(TEStateEvent.PC_PEER_INACTIVE);
					}
				} else if (privateCallAgent.getCurrentCallState() == TeCallStates.ENDED || privateCallAgent.getCurrentCallState() == TeCallStates.ENDING) {
					if (getCurrentState() != TEState.NOWIFI) {
						postEvent(TEStateEvent.PC_PEER_END);
					}
				}
				onTEPrvtCallState(call);
				if (call.getCallState() == SipCall.SipCallStates.ENDED) {
					Log.te.dbg("onCallStateChanged pc call ended", Log.Module.STM.name());

					// When the SIP call has ended, audio stops only if nothing is being sent, no
					// key is held and no group call is playing.
					if (audioHelper.getAudioManager().isAudioActive() && getCurrentState() != TEState.PC_SENDING && canInitiateOperation() && getCurrentState() != TEState.GC_LISTENONLY_RECEIVING && getCurrentState() != TEState.GC_REPLYABLE_RECEIVING) {
						audioHelper.getAudioManager().stopAudio();
					}
				}
			}
		} else {
			Log.te.err("Invalid call status !!! currentPrivateCallState=" + privateCallAgent.getCurrentCallState(), Log.Module.STM.name());
		}

	}

	/**
	 * On call established.
	 * 
	 * @param sipCall the sip call
	 */
	@Override
	public void onCallEstablished(SipCall sipCall) {
		if (privateCallAgent == null) {
			Log.te.wrn("privateCallAgent==null!", Log.Module.STM.name());
			return;
		}
		Log.te.dbg("-----onCallEstablished() state=" + privateCallAgent.getCurrentCallState(), Log.Module.STM + "----");
		// Runs the state mapping first, so its events are queued ahead of PC_SEND_ESTABLISHED.
		onCallStateChanged(sipCall);
		// An outgoing call opens its record as started and played. Any other established state
		// gets a bonk.
		if (privateCallAgent.getCurrentCallState() == TeCallStates.ACTIVE_OUT) {
			postEvent(TEStateEvent.PC_SEND_ESTABLISHED);
			CDR cdr = privateCallAgent.getCurrCall().getCdr();
			if (cdr != null) {
				cdr.setCallState(CDRCallState.START);
				cdr.setStartTime(System.currentTimeMillis());
				cdr.setStartCallMode(CDRStartCallMode.PLAYED);
				privateCallAgent.getCurrCall().setCdr(cdr);
			}
		} else {
			audioHelper.playTone(TONE_TYPE.BONK_TONE, true);
		}
	}

	/**
	 * On call ended.
	 * 
	 * @param sipCall the sip call
	 */
	@Override
	public void onCallEnded(SipCall sipCall) {
		Log.te.inf2("onCallEnded: Current State : " + getCurrentState(), Log.Module.STM.name());
		// A call that ends while the private key is held silences private audio and plays a bonk.
		if (isPrivateCallButtonPressed()) {
			audioHelper.getAudioManager().setAudioMode(PhoneAudioManager.INACTIVE);
			audioHelper.getAudioManager().setAudioActive(false);
			audioHelper.stopAllTones();
			audioHelper.playTone(TONE_TYPE.BONK_TONE, true);
		}
		// PC_PEER_END is posted from PC_IDLE or PC_RECEIVING when no group key is held.
		// onCallStateChanged may post a second one. That one finds IDLE and stops after
		// stopPrivateCall.
		if ((getCurrentState() == TEState.PC_IDLE || getCurrentState() == TEState.PC_RECEIVING) && !(activity != null && ((TEActivity) activity).isGCButtonPressed()) && !TEKeyButtonObserver.getInstance().isGroupCallButtonPressed()) {
			postEvent(TEStateEvent.PC_PEER_END);
		}
		onCallStateChanged(sipCall);
	}

	/**
	 * On call failure.
	 * 
	 * @param sipCall the sip call
	 */
	@Override
	public void onCallFailure(SipCall sipCall) {
		Log.te.inf2("onCallFailure", Log.Module.STM.name());
		onCallStateChanged(sipCall);
		// The agent and its current call must still exist when this deferred runnable runs.
		addRunnableMessage(new Runnable() {
			@Override
			public void run() {
				privateCallAgent.getCurrCall().endCall();
			}
		});
	}

	/**
	 * On call park failure.
	 * 
	 * @param call the sip call
	 * @param errMessage the error message
	 */
	@Override
	public void onCallParkFailure(SipCall call, String errMessage) {
		Log.te.inf2("onCallParkFailure", Log.Module.STM.name());
		onCallStateChanged(call);
	}

	/**
	 * On call parked.
	 * 
	 * @param call the sip call
	 * @param extension the extension
	 */
	@Override
	public void onCallParked(SipCall call, String extension) {
		Log.te.inf2("onCallParked.", Log.Module.STM.name());
		onCallStateChanged(call);
	}

	/**
	 * On call replaced.
	 * 
	 * @param oldCall the replaced call
	 * @param newCall the new call
	 */
	@Override
	public void onCallReplaced(SipCall oldCall, SipCall newCall) {
		Log.te.inf2("onCallReplaced", Log.Module.STM.name());
		onCallStateChanged(oldCall);
	}

	/**
	 * On call suspended.
	 * 
	 * @param sipCall the sip call
	 */
	@Override
	public void onCallSuspended(SipCall sipCall) {
		Log.te.inf2("onCallSuspended", Log.Module.STM.name());
		onCallStateChanged(sipCall);
	}

	/**
	 * Left empty. onCallStateChanged calls it on each state change, inside the tePvtLocker block.
	 */
	@Override
	public void onTEPrvtCallState(SipCall currentPrivateCall) {

	}

	@Override
	public void onCallCreated(SipCall call) {
		// The call must be non-null, because it is logged through toString before any check.
		Log.te.inf2("onCallCreated " + call.toString(), Log.Module.STM.name());
		onCallStateChanged(call);
	}

	@Override
	public void onCallStatusChanged(SipCall sipCall) {
		Log.te.inf2("onCallStatusChanged", Log.Module.STM.name());
		onCallStateChanged(sipCall);
	}
}

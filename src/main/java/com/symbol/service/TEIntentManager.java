/*
 * Connects the PTT service's state machine to other apps through broadcast intents. The
 * constructor of the singleton registers it as a state listener on TEStateMachine and registers
 * two receivers through WPhone: one for request intents, which arrive under two equivalent action
 * names, and one for remote configuration-change intents. Each request is checked against the
 * current TEState and is either posted to the state machine as a TEStateEvent or answered with an
 * error broadcast. State changes that come back through onStateChange become call and service
 * status broadcasts. Every outgoing intent goes out twice, once under each action-name family, and
 * WPhone.context must be set before the first getInstance call.
 */
package com.symbol.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;

import com.symbol.channels.Channel;
import com.symbol.channels.TEChannel;
import com.symbol.channels.TEChannelManager;
import com.symbol.channels.TEConfigurationManager;
import com.symbol.wsm.android.te.ua.StateChangeListener;
import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateEvent;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;

import java.io.File;
import java.util.ArrayList;

public class TEIntentManager implements StateChangeListener {
    /**
     * Each request, error and state-changed action has two names. The receiver listens for both
     * request names, and every reply is broadcast under both names.
     */
    static final String requestAction_moto = "com.motorolasolutions.ptt.ACTION_REQUEST";
    static final String requestAction_symbol = "com.symbol.ptt.ACTION_REQUEST";
    static final String errorAction_moto = "com.motorolasolutions.ptt.ACTION_REQUEST_ERROR";
    static final String errorAction_symbol = "com.symbol.ptt.ACTION_REQUEST_ERROR";
    public static final String stateChangedAction_moto = "com.motorolasolutions.ptt.ACTION_CHANGED";
    public static final String stateChangedAction_symbol = "com.symbol.ptt.ACTION_CHANGED";
    /**
     * Bundle key that holds the error reason string on error broadcasts.
     */
    static final String errorMsg = "ERROR_MESSSAGE";
    /**
     * Action for remote configuration pushes. The intent's "path" extra names the new
     * configuration file.
     */
    static final String configChangeAction = "com.symbol.ptt.CONFIG_REMOTE_CHANGE";

    // Singleton.
    static TEIntentManager instance = null;
    /**
     * Taken once at construction. The request handlers post their events to it.
     */
    TEStateMachine stateMachine = null;
    /**
     * Kept so that unregisterCoexistingIntents can remove it. It is null while no request receiver
     * is registered.
     */
    BroadcastReceiver mcoexIntentsListener = null;
    private BroadcastReceiver mdmIntentListener;

    // To store the last state seen. So that any duplicate state notification
    // will be ignored.
    TEState prevState = null;

    /**
     * Registers as state listener before the two receivers are created. Registering the receivers
     * dereferences WPhone.context, so the context must already be non-null.
     */
    private TEIntentManager(){
        stateMachine = TEStateMachine.getInstance();
        if (stateMachine != null) {
            stateMachine.registerStateChangeListeners(this);
        }
        registerForCoexistingIntents();
        registerForMDMIntents();
    }

    /**
     * Creates the receiver for configChangeAction. onReceive runs on the main thread, so the file
     * checks and TEConfigurationManager.updateNewFile run in an AsyncTask instead. The intent's
     * "path" string is passed to the task as params[0].
     */
    private void registerForMDMIntents() {
        mdmIntentListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
            Log.te.dbg2(Log.Module.TEI.name(), "Received intent from Airwatch!!!");
            android.util.Log.d("PTT." + Log.Module.TEI.name(), "Received intent from Airwatch!!!");
                new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        // When the "path" extra is missing, this value is null and the intent is
                        // dropped without touching the configuration.
                        if (params[0] == null) {
                            android.util.Log.d("PTT." + Log.Module.TEI.name(), "Ignoring the intent without a path !!!");
                            return null;
                        }
                        File fileToBeUpdated = new File((String)params[0]);
                        android.util.Log.d(Log.Module.TEI.name(), "file to be updated !! " + fileToBeUpdated.getAbsolutePath());
                        // Only a file that exists and can be read goes to the configuration
                        // manager. Otherwise the reason is logged and the intent is ignored.
                        if(fileToBeUpdated.exists() && fileToBeUpdated.canRead())
                            TEConfigurationManager.getInstance().updateNewFile(fileToBeUpdated);
                        else {
                            if (!fileToBeUpdated.exists())
                                android.util.Log.d("PTT." + Log.Module.TEI.name(), "file doesnt exist !! " + fileToBeUpdated.getAbsolutePath());
                            else if (!fileToBeUpdated.canRead())
                                android.util.Log.d("PTT." + Log.Module.TEI.name(), "file Cannot be read !! " + fileToBeUpdated.getAbsolutePath());
                            android.util.Log.d("PTT." + Log.Module.TEI.name(), "Ignoring the intent and the file !!!" + fileToBeUpdated.getAbsolutePath());
                        }
                        return null;
                    }
                }.execute(intent.getStringExtra("path"));
            }
        };
        IntentFilter mdmIntentFilter = new IntentFilter(configChangeAction);
        WPhone.registerIntentReceivers(mdmIntentListener, mdmIntentFilter);
    }

    /**
     * Creates the single instance lazily on the first call. That first call also does all the
     * listener and receiver registration.
     */
    public static TEIntentManager getInstance(){
        if(instance == null){
            instance = new TEIntentManager();
        }

        return instance;
    }


    /**
     * Removes any earlier request receiver before creating a new one, so repeated registration
     * never leaves two receivers handling the same intent.
     */
    private void registerForCoexistingIntents() {
        unregisterCoexistingIntents();
        mcoexIntentsListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                instance.processReceivedIntents(context, intent);
            }
        };
        IntentFilter coexIntentFilter = new IntentFilter(requestAction_moto);
        coexIntentFilter.addAction(requestAction_symbol);
        WPhone.registerIntentReceivers(mcoexIntentsListener, coexIntentFilter);
    }

    /**
     * Does nothing when no receiver is registered. Clearing the field afterwards stops a second
     * call from unregistering the same receiver again.
     */
    public void unregisterCoexistingIntents() {
        if(null != mcoexIntentsListener) {
            WPhone.unRegisterIntentReceivers(mcoexIntentsListener);
            mcoexIntentsListener = null;
        }
    }

    /**
     * Synchronized, so requests are handled one at a time. It validates the intent and answers
     * every request with SERVICE_DISABLED while the state is CLIENT_DISABLED. It then handles the
     * SERVICE, COEXIST, SWITCH_PROFILE and SWITCH_CHANNEL extras in that order, and one intent may
     * carry several of them.
     */
    private synchronized void processReceivedIntents(Context context,
                                                     android.content.Intent intent){
        if(null == intent || null == intent.getAction()) {
            Log.te.err2(Log.Module.TEI.name(), "Received intent is null");
            return;
        }

        String intent_action = intent.getAction();
        // An empty action string is rejected the same way as a missing action.
        if(null == intent_action || intent_action.length() == 0){
            Log.te.err2(Log.Module.TEI.name(), "Received intent action is null");
            return;
        }

        // Send error if the client is disabled.
        if(TEState.getCurrentState() == TEState.CLIENT_DISABLED){
            // The error reply reuses the request's own extras with ERROR_MESSSAGE added, so the
            // sender can see which request was refused.
            Bundle extra = intent.getExtras();
            if(null == extra)
                extra = new Bundle();
            extra.putString(errorMsg, "SERVICE_DISABLED");
            broadCastIntent(errorAction_moto, extra);
            broadCastIntent(errorAction_symbol, extra);
            return;
        }

        Log.te.inf2(Log.Module.TEI.name(), "Received intent is "+ intent.getAction() + " : "+intent.getExtras());

        // Process the requests;
        if(intent_action.equals(requestAction_moto) || intent_action.equals(requestAction_symbol)){
            // Process the SERVICE Intent.
            if(intent.hasExtra("SERVICE")){
                // ENABLE defaults to true, so a SERVICE extra without ENABLE counts as an enable
                // request. A disable request returns here, and any other extras in the same intent
                // are ignored.
                boolean b = intent.getBooleanExtra("ENABLE", true);
                receivedEnableRequest(b);
                if(!b)
                    return; // No more action required to be taken.
            }

            if(intent.hasExtra("COEXIST")){
                // Here ENABLE defaults to false. This is the same ENABLE extra that SERVICE reads,
                // so an intent carrying both SERVICE and COEXIST with ENABLE=true enables the
                // service and requests coexisting.
                boolean b = intent.getBooleanExtra("ENABLE",false);
                Log.te.inf2(Log.Module.TEI.name(), "Received COEXIST intent with exra: "+ b);
                receivedCoexistRequest(b);
            }

            if(intent.hasExtra("SWITCH_PROFILE")){
                // A missing PROFILE_ID gives -1. The profile check rejects it unless the profile
                // list holds the key -1.
                int profileID = intent.getIntExtra("PROFILE_ID", -1);
                receivedSwitchProfileRequest(profileID);
            }

            if(intent.hasExtra("SWITCH_CHANNEL")){
                int cid = intent.getIntExtra("CHANNEL_ID", -1);
                receivedSwitchChannelRequest(cid);
            }
        }
    }


    /**
     * Enable is posted only from DISABLED, and any other state answers SERVICE_ENABLED. Disable is
     * posted from any state except DISABLED, which answers SERVICE_DISABLED.
     */
    private void receivedEnableRequest(boolean b){
        TEState state = (TEState)TEState.getCurrentState();
        if(b){ // Want to Enable the Service.
            if(state == TEState.DISABLED){
                stateMachine.postEvent(TEStateEvent.ENABLE);
            }
            else{
                broadcastErrorIntent("SERVICE", "SERVICE_ENABLED");
            }
        }
        else{ // Want to disable the service.
            if(state == TEState.DISABLED){
                broadcastErrorIntent("SERVICE", "SERVICE_DISABLED");
            }
            else
                stateMachine.postEvent(TEStateEvent.DISABLE);
        }
    }

    /**
     * A request that matches the current coexist flag is refused with an error naming the current
     * mode. Otherwise VOICECALL_COEXIST is posted carrying the requested flag. For example, b=true
     * while already coexisting broadcasts SERVICE_COEXISTING.
     */
    private void receivedCoexistRequest(boolean b){
        if(TEStateMachine.getInstance().isCoexisting() == b){
            broadcastErrorIntent("COEXIST", b? "SERVICE_COEXISTING" : "SERVICE_NOT_COEXISTING");
        }
        else{
            Log.te.dbg2(Log.Module.STM.name(), "COEX Intent Received : "+b);
            // The event is a shared constant, so the data set here stays on it until the next
            // setData. That is why the data is set just before posting.
            TEStateEvent event = TEStateEvent.VOICECALL_COEXIST;
            event.setData(b);
            stateMachine.postEvent(event);
        }
    }

    /**
     * The checks run in order: DISABLED, then a sending or initiating call state, then whether
     * profileID is a key in TEConfigurationManager.profileList. Receiving states do not count as
     * busy. Only a request that passes all three checks posts PROFILE_SWITCH_REQUEST with the id
     * as its data.
     */
    private void receivedSwitchProfileRequest(int profileID){
        // Reject while disabled or busy with a call.
        TEState state = (TEState)TEState.getCurrentState();
        if(state == TEState.DISABLED){
            broadcastErrorIntent("SWITCH_PROFILE", "SERVICE_DISABLED");
        }
        else if(state == TEState.GC_SENDING || state == TEState.PC_INITIATING || state == TEState.PC_SENDING){
            broadcastErrorIntent("SWITCH_PROFILE", "SERVICE_BUSY");
        }
        // Check if the profile exists.
        else if(TEConfigurationManager.profileList.indexOfKey(profileID) < 0){
            broadcastErrorIntent("SWITCH_PROFILE", "INVALID_PROFILE_ID");
        }
        else{
            TEStateEvent event = TEStateEvent.PROFILE_SWITCH_REQUEST;
            event.setData(profileID);
            stateMachine.postEvent(event);
        }
    }

    /**
     * Uses the same state checks as the profile switch. A cid equal to the active home channel's
     * id only re-broadcasts the channel-changed notice. Otherwise cid is looked up in the current
     * profile's channel list: a scan channel is refused, and any other match posts
     * ALTERNATIVE_CHANNEL_SWITCH_REQUEST carrying that TEChannel.
     */
    private void receivedSwitchChannelRequest(int cid) {
        // Reject while disabled or busy with a call.
        TEState state = (TEState)TEState.getCurrentState();
        if(state == TEState.DISABLED){
            broadcastErrorIntent("SWITCH_CHANNEL", "SERVICE_DISABLED");
        }
        else if(state == TEState.GC_SENDING || state == TEState.PC_INITIATING || state == TEState.PC_SENDING){
            broadcastErrorIntent("SWITCH_CHANNEL", "SERVICE_BUSY");
        }
        else {
            TEChannel homeChannel = TEStateMachine.getInstance().getActiveHome();
            if(homeChannel != null && cid == homeChannel.getId()){
                Log.te.dbg2(Log.Module.TEI.name(), "Received channel switch request for same channel");
                // Same channel: just report the current channel again.
                broadcastChannelChange();
            }
            else{
                // Search through the list of channels and see if cid exists.
                ArrayList<TEChannel> channelList = TEChannelManager.getInstance().getChannelList(TEChannelManager.getCurrentProfileID());
                // Stays false when the list is null or no id matches, and that leads to
                // INVALID_CHANNEL_FOR_PROFILE.
                boolean validChannel = false;
                if(channelList != null){
                    for (TEChannel iter : channelList) {
                        if(iter.getId() == cid){
                            // A scan channel returns at once, so no switch is posted and the
                            // invalid-for-profile error is not sent as well.
                            if(iter.getChannelType() == Channel.ChannelType.scan){
                                broadcastErrorIntent("SWITCH_CHANNEL", "INVALID_CHANNEL_TYPE");
                                return;
                            }
                            else
                                validChannel = true;
                            Log.te.dbg2(Log.Module.TEI.name(), "Found channel in channel list");
                            TEStateEvent event = TEStateEvent.ALTERNATIVE_CHANNEL_SWITCH_REQUEST;
                            event.setData(iter);
                            stateMachine.postEvent(event);
                        }
                    }
                }
                if(validChannel == false)
                    broadcastErrorIntent("SWITCH_CHANNEL", "INVALID_CHANNEL_FOR_PROFILE");
            }
        }
    }

    /**
     * An error broadcast carries the request name as a key with an empty value, plus the reason
     * under ERROR_MESSSAGE. For example, it holds SWITCH_PROFILE="" and
     * ERROR_MESSSAGE=INVALID_PROFILE_ID, and it is sent under both error actions.
     */
    private void broadcastErrorIntent(String mainExtra, String errorMessage){
        Bundle extra = new Bundle();
        extra.putString(mainExtra, "");
        extra.putString(errorMsg, errorMessage);
        broadCastIntent(errorAction_moto, extra);
        broadCastIntent(errorAction_symbol, extra);
    }

    /**
     * Static so that other classes can send PTT broadcasts. A null bundle sends just the action,
     * and WPhone.context must be set.
     */
    public static void broadCastIntent(String intentName, Bundle extras){
        Intent intent = new Intent(intentName);
        if(null != extras) {
            intent.putExtras(extras);
        }

        WPhone.context.sendBroadcast(intent);
        Log.te.dbg2(Log.Module.TEI.name(), "Broadcasting Intent from PTT "+intentName +" : "+extras);
    }

    /**
     * Announces the private-call key status under two action names, each with a boolean "enabled"
     * extra.
     */
    public static void broadCastPvtCallKeyStatus(boolean status) {
        Log.te.inf("Sending Intent to RKES, enabled = "+status, "TES");
        Intent intent = new Intent("com.motorolasolutions.software.teamexpress");
        intent.putExtra("enabled", status);
        WPhone.context.sendBroadcast(intent);
        Intent intent1 = new Intent("com.symbol.software.teamexpress");
        intent1.putExtra("enabled", status);
        WPhone.context.sendBroadcast(intent1);
    }


    /**
     * CHANNEL_ID is left out when there is no active home channel, so receivers must treat it as
     * optional.
     */
    public void broadcastChannelChange(){
        Bundle extra = new Bundle();
        extra.putString("CHANNEL_CHANGED", "");
        TEChannel homeChannel = TEStateMachine.getInstance().getActiveHome();
        if(homeChannel != null)
            extra.putInt("CHANNEL_ID", homeChannel.getId());
        broadCastIntent(stateChangedAction_moto, extra);
        broadCastIntent(stateChangedAction_symbol, extra);
    }

    /**
     * Always carries PROFILE_ID. It carries CHANNEL_ID only when a home channel is active.
     */
    public void broadcastProfilechange() {
        Bundle extra = new Bundle();
        extra.putString("PROFILE_CHANGED", "");
        extra.putInt("PROFILE_ID", TEChannelManager.getCurrentProfileID());
        TEChannel homeChannel = TEStateMachine.getInstance().getActiveHome();
        if(homeChannel != null)
            extra.putInt("CHANNEL_ID", homeChannel.getId());
        broadCastIntent(stateChangedAction_moto, extra);
        broadCastIntent(stateChangedAction_symbol, extra);
    }

    /**
     * Synchronized, and guarded by prevState so that a repeated state produces no broadcast. The
     * new state together with prevState decides whether to report a call START, a call END, or a
     * SERVICE notice.
     */
    @Override
    public synchronized void onStateChange(TEState state) {

        if(prevState == state){
            Log.te.dbg2(Log.Module.TEI.name(), "Ignoring same state change " + prevState + " => "+ state);
            return;
        }

        Log.te.inf2(Log.Module.TEI.name(), "onStateChange processed: "+prevState +" = > "+state + " Is Client Muted ? " + TEStateMachine.getInstance().isClientMutedFromUI() + " Is Coexisting ? " + TEStateMachine.getInstance().isCoexisting());
        Bundle extra = new Bundle();
        switch(state){
            // Entering NOWIFI reports END for whatever call prevState shows. The private and group
            // checks are separate if statements, but prevState holds only one state, so at most
            // one pair of keys is set.
            case NOWIFI:
                if(prevState == TEState.PC_SENDING){
                    extra.putString("PRIVATE_CALL_SENDING", "");
                    extra.putString("CALLSTATE", "END");
                }
                else if(prevState == TEState.PC_RECEIVING){
                    extra.putString("PRIVATE_CALL_RECEIVED", "");
                    extra.putString("CALLSTATE", "END");
                }
                if(prevState == TEState.GC_SENDING){
                    extra.putString("GROUP_CALL_SENDING", "");
                    extra.putString("CALLSTATE", "END");
                }
                else if(prevState == TEState.GC_REPLYABLE_RECEIVING ||
                        prevState == TEState.GC_LISTENONLY_RECEIVING){
                    extra.putString("GROUP_CALL_RECEIVED", "");
                    extra.putString("CALLSTATE", "END");
                }
                break;
            case IDLE:
                // Reaching IDLE reports END after an outgoing private call or a listen-only group
                // call. Coming from DISABLED, or from null on the first notification, announces
                // the service as enabled with the current profile and, if there is one, the home
                // channel. Any other previous state broadcasts nothing.
                if(prevState == TEState.PC_SENDING){
                    extra.putString("PRIVATE_CALL_SENDING", "");
                    extra.putString("CALLSTATE", "END");
                }
                else if(prevState == TEState.GC_LISTENONLY_RECEIVING){
                    extra.putString("GROUP_CALL_RECEIVED", "");
                    extra.putString("CALLSTATE", "END");
                }
                else if(prevState == TEState.DISABLED ||
                        prevState == null){ // first time when the app starts.
                    extra.putString("SERVICE", "");
                    extra.putBoolean("ENABLE", true);
                    extra.putInt("PROFILE_ID", TEChannelManager.getCurrentProfileID());
                    TEChannel homeChannel = TEStateMachine.getInstance().getActiveHome();
                    if(homeChannel != null)
                        extra.putInt("CHANNEL_ID", homeChannel.getId());
                }
                break;

            case DISABLED:
                extra.putString("SERVICE", "");
                extra.putBoolean("ENABLE", false);
                break;

            case GC_REPLYABLE_RECEIVING:
            case GC_LISTENONLY_RECEIVING:
                // Moving between the two group-receiving states leaves extra empty, so no second
                // START is sent.
                if(prevState == TEState.GC_REPLYABLE_RECEIVING ||
                        prevState == TEState.GC_LISTENONLY_RECEIVING)
                    // from listen only to replyable receiving no need for change in intent,
                    // it will just be overwritten. Ignore sending intent
                    break;
                extra.putString("GROUP_CALL_RECEIVED", "");
                extra.putString("CALLSTATE", "START");
                break;

            case GC_SENDING:
                // Going from a received private call to group sending needs two broadcasts. The
                // private END is sent at once and the bundle is replaced, so the group START below
                // goes out on its own instead of mixing keys with the END.
                if(prevState == TEState.PC_RECEIVING){
                    extra.putString("PRIVATE_CALL_RECEIVED", "");
                    extra.putString("CALLSTATE", "END");
                    // Send the private call end intent first
                    broadCastIntent(stateChangedAction_moto, extra);
                    broadCastIntent(stateChangedAction_symbol, extra);

                    // Reset the extras
                    extra = new Bundle();
                }
                extra.putString("GROUP_CALL_SENDING", "");
                extra.putString("CALLSTATE", "START");
                break;

            // Only GC_SENDING and GC_REPLYABLE_RECEIVING end a call here. Coming from listen-only
            // receiving sends nothing.
            case GC_IDLE:
                if(prevState == TEState.GC_SENDING){
                    extra.putString("GROUP_CALL_SENDING", "");
                    extra.putString("CALLSTATE", "END");
                }
                else if(prevState == TEState.GC_REPLYABLE_RECEIVING){
                    extra.putString("GROUP_CALL_RECEIVED", "");
                    extra.putString("CALLSTATE", "END");
                }
                break;

            case PC_SENDING:
                extra.putString("PRIVATE_CALL_SENDING", "");
                extra.putString("CALLSTATE", "START");
                break;

            case PC_RECEIVING:
                extra.putString("PRIVATE_CALL_RECEIVED", "");
                extra.putString("CALLSTATE", "START");
                break;

            case PC_IDLE:
                if(prevState == TEState.PC_SENDING){
                    extra.putString("PRIVATE_CALL_SENDING", "");
                    extra.putString("CALLSTATE", "END");
                }
                else if(prevState == TEState.PC_RECEIVING){
                    extra.putString("PRIVATE_CALL_RECEIVED", "");
                    extra.putString("CALLSTATE", "END");
                }
                break;

            default: // Ignore all other states.
                break;
        }

        // States that set no keys broadcast nothing.
        if(!extra.isEmpty()){
            broadCastIntent(stateChangedAction_moto, extra);
            broadCastIntent(stateChangedAction_symbol, extra);
        }
        // Recorded even when nothing was broadcast, so the next transition is judged against this
        // state.
        prevState = state;
    }
}

/*
 * Manages call audio for the phone service. initAudio stops any previous session and sets the UDP
 * socket's traffic class. It then starts an RTP receiver feeding an AudioOutput, an RTP sender
 * reading an AudioInput, or both, depending on direction. Short clips, ringback tones and audio
 * files play through MediaPlayer or ToneGenerator on the stream picked by the speaker flag. Most
 * state is static, so the AudioManager, Vibrator, writer thread, speaker flag and clip MediaPlayer
 * are shared by all instances. The writer thread must be started before outputs are built, since
 * they receive its reference.
 */
package com.symbol.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Vibrator;

import com.symbol.cec.android.media.AudioInput;
import com.symbol.cec.android.media.AudioOutput;
import com.symbol.cec.android.media.AudioTrackWriter;
import com.symbol.channels.TEConfiguration;
import com.symbol.wsm.android.audio.AudioBase;
import com.symbol.wsm.android.audio.AudioOutputInterface;
import com.symbol.wsm.android.audio.PhoneAudioHelper;
import com.symbol.wsm.android.audio.PhoneAudioManager;
import com.symbol.wsm.android.audio.RtpReceiver;
import com.symbol.wsm.android.audio.RtpSender;
import com.symbol.wsm.android.sip.call.SipCall;
import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;
import com.symbol.wsm.android.tools.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class TEAudioManager extends PhoneAudioManager {

    /**
     * Selects the MediaPlayer-based clip methods over the SoundPool ones in initClips, playClip
     * and stopClip; it starts true and nothing here reassigns it.
     */
    private static boolean useAltSoundPlay = true;

    static AudioManager am = null;
    static Vibrator vm = null;
    /**
     * Speaker flag shared by all instances, true by default; it picks STREAM_MUSIC or
     * STREAM_VOICE_CALL for volume reads and for playback.
     */
    static boolean bSpeakerOn = true;
    /**
     * Vibrator pattern: start at once, vibrate 300 ms, pause 200 ms; callers pass repeat index -1
     * so it runs once.
     */
    static final long[] vibratePattern = new long[] { 0, 300, 200 };

    /**
     * Writer thread shared by every AudioOutput built here; initWriterThread creates it lazily and
     * stopWriterThread clears it.
     */
    protected static AudioTrackWriter writerThread = null;

    /**
     * SoundPool stream of a looping clip, or -1 when none; a one-shot play sets it back to -1 at
     * once, so stopClip ignores that clip.
     */
    static int streamID = -1;
    static int clipID = -1;

    private static SoundPool mSoundPool1 = null;
    private static SoundPool mSoundPool2 = null;
    /**
     * Resource id of the clip held in mp, or -1; stopClip_Alt stops a clip only when the id
     * matches, or for index 0.
     */
    private static int clipPlaying = -1;
    /**
     * Clip player shared by all instances; while it is non-null, playClip_Alt skips new clips
     * until destroyMediaPlayer clears it.
     */
    private static MediaPlayer mp = null;

    /**
     * Player for playAudioFile, separate from the clip player; its completion listener sets it
     * back to null.
     */
    MediaPlayer player;

    SipCall sipCall = null;
    /**
     * Created on the first ringback(true) and kept until ringback(false) releases it.
     */
    ToneGenerator ringbackPlayer = null;

    private Object mediaplayerLock = new Object();

    public TEAudioManager(Log log){
        super (log);
        log.dbg("Initializing TEAudioManager", Log.Module.AMR.name());
        // The AudioManager and Vibrator are static, so each new instance replaces them with fresh
        // handles from the application context.
        am = (AudioManager) WPhone.context.getSystemService(Context.AUDIO_SERVICE);
        vm = (Vibrator) WPhone.context.getSystemService(Context.VIBRATOR_SERVICE);
        log.dbg("Initializing TEAudioManager initClips", Log.Module.AMR.name());
        // In MediaPlayer mode mSoundPool1 stays null, so initClips runs on every construction, and
        // initClips_Alt does nothing.
        if( mSoundPool1 == null)
        {
            initClips();
        }
        log.dbg("Initializing TEAudioManager completed", Log.Module.AMR.name());
    }

    public void startWriterThread() {
        initWriterThread();
    }

    /**
     * Synchronized on the class and guarded by the null check, so repeated calls start at most one
     * writer thread.
     */
    private synchronized static void initWriterThread(){
        if(writerThread == null) {
            Log.te.dbg("Initializing AudioManager starting writer thread", Log.Module.AMR.name());
            writerThread = new AudioTrackWriter(am);
            writerThread.start();
        }
    }

    /**
     * Sets up one RTP session on the socket and returns true, or false only when the socket is
     * null. direction picks the streams: negative starts only the receiver, positive only the
     * sender, zero both. The previous session is stopped first, so a second call replaces the
     * streams instead of adding to them.
     */
    public synchronized boolean initAudio(boolean te, int audio_codec, int frames, int direction, DatagramSocket socket, String remote_addr, int remote_port,
            DatagramPacket rtpProxyControlMsg, SipCall _sipCall)
    {
        boolean ret = false;
        stopAudio();
        if (socket == null) {
            log.wrn("initAudio() socket is null!", Log.Module.AMR.name());
            ret = false;
        } else {

            log.dbg("initAudio audio_codec="+ audio_codec + " remote=" + remote_addr +":" + remote_port +
                    ":" + socket.getLocalPort(), Log.Module.AMR.name());
            sipCall=_sipCall;

            // The profile's DSCP value becomes the socket's traffic class; a SocketException is
            // logged and setup continues with the old value.
            try {
                int value=socket.getTrafficClass();
                log.dbg("socket.getTrafficClass() value=" + value, Log.Module.AMR.name());
                value=WPhone.getProfile().getInt(TEConfiguration.ApplicationConfigs.dscp);
                socket.setTrafficClass(value);
                log.dbg("socket.setTrafficClass() value=" + value, Log.Module.AMR.name());
            } catch (SocketException e) {
                log.err("SocketException: Cannot set TOS value e=" + e.toString(), Log.Module.AMR.name());
                Log.te.pe(e);
            }

            teMode = te;
            this.socket = socket;
            // Volumes are sampled once here as 0..1 ratios of the current stream levels.
            voice_volume=getCurrentVoiceVolume();
            ringer_volume = getCurrentRingerVolume();
            dir = direction;

            if (dir <= 0)
            {
                log.println("New audio receiver on "+this.socket.getLocalPort()+" codec="+audio_codec, Log.INF);
                // Passes the shared writer thread, which is null unless startWriterThread ran
                // earlier.
                audio_output = new AudioOutput(writerThread,WPhone.context,audio_codec,  voice_volume, te);
                receiver = new RtpReceiver(audio_output, socket, te, this, log);
                receiver.setLocalIp(socket.getLocalAddress().getHostAddress());
                receiver.setRtpProxyControlMsg(rtpProxyControlMsg);
                receiver.start();
            }

            if (dir >= 0)
            {
                log.println("New audio sender audio_codec="+audio_codec+" to "+remote_addr+":"+remote_port,Log.INF);

                payload_type = audio_codec;
                int frame_size=160;

                // codec 18 uses a frame size derived from the frame count
                if(payload_type != AudioBase.G729_CODEC) {
                    frame_size = 160;
                    frame_time = 160;
                }
                else if (audio_codec == AudioBase.G729_CODEC)
                {
                    // Example: frames=2 gives frame_size 20 and frame_time 160, and frames=4 gives
                    // 40 and 320; every other codec keeps 160 and 160.
                    frame_size = 10 * frames;
                    frame_time = 160 * frames / 2;
                }
                audio_input = new AudioInput(am,audio_codec,frame_size);
                sender=new RtpSender(te, audio_input,payload_type, frame_size,frame_time,socket,remote_addr,remote_port, log);
                sender.start();
            }

            // The mode flags are set only after the streams have started; setInCallMode does
            // nothing in this class.
            setTeMode(true);
            setInCallMode(true);
            setAudioActive(true);
            ret = true;
        }

        return ret;
    }

    /**
     * Empty here, so initAudio's call to it changes no system audio mode.
     */
    protected void setInCallMode(boolean inCall){
        return ;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public void halt() {
        log.inf("TEAudioManager halt", Log.Module.AMR.name());
        stopAudio();
    }

    /**
     * Stops and drops the shared writer thread; outputs built afterwards get a null writer until
     * startWriterThread runs again.
     */
    public static void stopWriterThread() {
        if(writerThread != null) {
            writerThread.halt();
            writerThread = null;
        }
    }

    public void initClips() {
        if (useAltSoundPlay){
            initClips_Alt();
        }
        else{
            synchronized (this){
                mSoundPool1 = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
                mSoundPool2 = new SoundPool(1, AudioManager.STREAM_VOICE_CALL,0);
            }
        }
    }

    /**
     * Plays a raw resource clip once or looped. In vibrate mode it only vibrates; in silent mode
     * or at zero music volume it does nothing.
     */
    public void playClip(int resid, boolean loop)
    {
        if (useAltSoundPlay){
            playClip_Alt(resid, loop);
        }
        else{
            synchronized (this){
                // Only one looping clip at a time: a new clip is ignored while streamID holds a
                // looping stream.
                if( streamID == -1 ){
                    int rm = am.getRingerMode();
                    if (rm == AudioManager.RINGER_MODE_VIBRATE) {
                        log.inf2("SIPA", "Start vibrating");
                        vm.vibrate(vibratePattern, -1);
                    }
                    if (rm == AudioManager.RINGER_MODE_NORMAL) {
                        if (am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                            // SoundPool loop count: -1 repeats until stopped, 0 plays once.
                            int val = -1;
                            if (loop)
                                val = -1;
                            else
                                val = 0;
                            float volume = getCurrentVoiceVolume();
                            if (bSpeakerOn) {
                                // Each call loads the resource into the pool again before playing,
                                // and the pool follows the speaker flag.
                                streamID = mSoundPool1.play(mSoundPool1.load(WPhone.context, resid, 1), volume, volume, 0, val, 1.0f);
                            } else {
                                streamID = mSoundPool2.play(mSoundPool2.load(WPhone.context, resid, 1), volume, volume, 0, val, 1.0f);
                            }
                            if (loop == false) {
                                streamID = -1;
                            }
                        } else
                            streamID = -1;
                    }
                }
            }
        }
    }

    /**
     * Stops the looping stream on both pools, since the one that played it is not recorded, and
     * cancels vibration; clipid matters only in MediaPlayer mode.
     */
    public synchronized void stopClip(int clipid)
    {
        if (useAltSoundPlay){
            stopClip_Alt(clipid);
        }
        else{
            if( streamID != -1 ) {
                log.dbg("stopClip().", Log.Module.AMR.name());
                mSoundPool1.stop(streamID);
                mSoundPool2.stop(streamID);
                streamID = -1;
                if( vm != null )
                    vm.cancel();
            }
        }
    }

    /**
     * true starts the ringback tone, reusing any existing generator; false stops and frees it, and
     * does nothing if none exists. Volume is fixed when the generator is created: 100 in normal
     * ringer mode, 0 otherwise, so a ringer-mode change applies only after a stop.
     */
    public synchronized void ringback(boolean ringback){
        if (ringback){
            log.dbg2(Log.Module.AMR.name(), "Start ringback ");
            if (ringbackPlayer == null){
                if(am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                    ringbackPlayer = new ToneGenerator (TEAudioManager.outputStreamType(), 100);
                else
                    ringbackPlayer = new ToneGenerator (TEAudioManager.outputStreamType(), 0);
                log.dbg2(Log.Module.AMR.name(),"Created ringbackPlayer mode=" + am.getRingerMode() + ", stream=" + TEAudioManager.outputStreamType());
            }
            ringbackPlayer.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        }else {
            if (!ringback && ringbackPlayer != null){
                log.dbg2(Log.Module.AMR.name(), "Stop ringback ");
                ringbackPlayer.stopTone();
                ringbackPlayer.release();
                ringbackPlayer = null;
            }
        }
    }

    protected boolean isSpeakerOn()
    {
        return bSpeakerOn;
    }

    /**
     * Mute is never reported; this always returns false.
     */
    protected boolean getCurrentMute()
    {
        return false;
    }

    /**
     * Only stores the flag. A running output follows it after updateCurrentSpeaker, and new
     * players pick it up through outputStreamType.
     */
    public void setSpeakerOn(boolean flag)
    {
        bSpeakerOn = flag;
    }

    /**
     * Builds a separate full-volume TE-mode output that is not stored in audio_output, so
     * updateCurrentSpeaker will not reach it and the caller owns it.
     */
    public AudioOutputInterface buildTEAudioOutput(){
        log.dbg("Creating PTT Audio output Interface...", Log.Module.AMR.name());
        AudioOutput ao = new AudioOutput(writerThread,WPhone.context,AudioBase.G729_CODEC, 1.0, true);
        ao.setSpeakerMode(bSpeakerOn);
        ao.init();
        setAudioActive(true);
        return ao;
    }

    public void updateCurrentSpeaker(){
        log.dbg("updateCurrentSpeaker to " + bSpeakerOn, Log.Module.AMR.name());
        if (audio_output != null){
            audio_output.setSpeakerMode(bSpeakerOn);
        }
    }

    /**
     * Acts only while a private call is being received: it silences audio, replaces any tones with
     * the floor-release tone and ends the private call. Other states are left alone.
     */
    public void endCall(){
        if(TEStateMachine.getCurrentState() == TEState.PC_RECEIVING){
            setAudioMode(INACTIVE);
            setAudioActive(false);
            PhoneAudioHelper.getInstance().stopAllTones();
            PhoneAudioHelper.getInstance().playTone(PhoneAudioHelper.TONE_TYPE.FLOOR_RELEASE_TONE, false);
            TEStateMachine.getInstance().endCurrentPrivateCall();
        }
    }


    /**
     * @brief Does the current call need to be monitored
     *
     * @return true if the audio mode is SENDRECV and a SipCall is available.
     */
    public boolean needToMonitorCall(){
        return ((mode == SENDRECV) && (sipCall != null));
    }

    /**
     * This method returns current voice volume as a ratio of current and max voice volume
     * @return the voice volume ratio
     */
    public float getCurrentVoiceVolume(){
        // Example: level 5 of max 15 gives 0.333; the float cast keeps integer division from
        // truncating it to 0.
        float ret;
        if(bSpeakerOn) {
            ret = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        else{
            ret = (float) am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) / am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        }
        Log.te.dbg("current voice volume = " + ret + " isSpeakerMode=" + bSpeakerOn, Log.Module.AMR.name());
        return ret;
    }

    /**
     * This method returns current Ringer volume as a ratio of current and max ringer volume
     * @return the ringer volume ratio
     */
    public float getCurrentRingerVolume(){
        // Same ratio as the voice volume, but always from the ring stream, whatever the speaker
        // flag.
        float ret = (float) am.getStreamVolume(AudioManager.STREAM_RING) /
                am.getStreamMaxVolume(AudioManager.STREAM_RING);
        Log.te.dbg("current ringer volume = " + ret + " isSpeakerMode=" + bSpeakerOn, Log.Module.AMR.name());
        return ret;
    }


    /**
     * Nothing to prepare in MediaPlayer mode, because playClip_Alt creates a player for each clip.
     */
    public void initClips_Alt() {
    }

    /**
     * Looped clips return at once and play until stopClip_Alt. One-shot clips block the caller in
     * wait() until destroyMediaPlayer, run from the completion listener, calls notifyAll. wait
     * releases the monitor so that the callback can enter. If mp is already set, the request is
     * dropped without notice.
     */
    public void playClip_Alt(int resid, boolean loop) {
        log.dbg("playClip index=" + resid + ", loop=" + loop, Log.Module.AMR.name());
        synchronized(this){
            if (mp == null)
            {
                int rm = am.getRingerMode();
                if (rm == AudioManager.RINGER_MODE_VIBRATE) {
                    log.dbg("Start vibrating", Log.Module.AMR.name());
                    if( vm != null )
                        vm.vibrate(vibratePattern, -1);
                }
                if (rm == AudioManager.RINGER_MODE_NORMAL && am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)
                {
                    float volume = getCurrentVoiceVolume();
                    // create returns an already prepared player, or null on failure, which is
                    // handled below.
                    mp = MediaPlayer.create(WPhone.context, resid);
                    if (mp == null){
                        clipPlaying = -1;
                        log.err("can't get MediaPlayer with clip index=" + resid + ", loop=" + loop, Log.Module.AMR.name());
                    }
                    else{
                        clipPlaying = resid;
                        mp.setVolume(volume,volume);
                        mp.setAudioStreamType(outputStreamType());
                        if (loop) {
                            mp.setLooping(true);
                            mp.start();
                        } else {
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                                public void onCompletion(MediaPlayer player) {
                                    destroyMediaPlayer();
                                }
                            });
                            mp.start();
                            // block until the clip has completed
                            try{
                                // Waits on this instance; only the notifyAll in destroyMediaPlayer
                                // wakes it.
                                this.wait();
                            }
                            catch(InterruptedException e){
                                e.printStackTrace();
                            }
                            log.dbg2(Log.Module.AMR.name(), "Started to play the tone !!!" );
                        }
                    }
                }
                else
                {
                    log.dbg("Not playing Clip due to silent mode, index=" + resid + ", loop=" + loop, Log.Module.AMR.name());
                }
            }
        }
    }

    /**
     * notifyAll comes first so that a blocked one-shot playClip_Alt caller is woken. It then polls
     * isPlaying up to 10 times with 20 ms waits, about 200 ms in all, and resets once playback
     * stops. release runs either way, and mp is cleared so a new clip can play.
     */
    private void destroyMediaPlayer(){
        synchronized(this){
            notifyAll();
            log.dbg("Destroying Mediaplayer", Log.Module.AMR.name());

            if (mp != null){
                mp.stop();
                int cnt;
                for (cnt = 10; cnt > 0; cnt--){
                    if(!mp.isPlaying()){
                        mp.reset();
                        break;
                    }
                    try{
                        // wait(20), unlike sleep, releases the monitor between polls.
                        this.wait(20);
                    }
                    catch(InterruptedException e){
                        log.dbg("waiting for stop playing clip 2", Log.Module.AMR.name());
                    }
                }
                if (cnt <= 0){
                    log.err("MediaPlayer didn't stop successfully", Log.Module.AMR.name());
                }
                mp.release();
                mp = null;
            }
        }
    }

    /**
     * index 0 matches whatever clip is playing; any other index must equal clipPlaying. The check
     * runs under the lock, and destroyMediaPlayer runs after the lock is left and takes the lock
     * itself.
     */
    public void stopClip_Alt(int index) {
        synchronized(this){
            if (mp == null){
                log.dbg("no tone is playing. can't stopClip() index="+index, Log.Module.AMR.name());
                return ;
            }

            if ((index == clipPlaying) || (index == 0)){
                log.dbg("stopClip() index=" + index , Log.Module.AMR.name());
            }
            else{
                log.dbg("can't stop clip index=" + index, Log.Module.AMR.name());
                return;
            }
        }

        destroyMediaPlayer();
        // Cleared after teardown; any vibration started by a vibrate-mode clip is then cancelled.
        clipPlaying = -1;
        if (vm != null)
            vm.cancel();
    }

    /**
     * STREAM_MUSIC is used when the speaker is on, and STREAM_VOICE_CALL otherwise.
     */
    public static int outputStreamType(){
        int streamType = AudioManager.STREAM_MUSIC;
        if(!bSpeakerOn)
            streamType = AudioManager.STREAM_VOICE_CALL;
        return streamType;
    }

    /**
     * Plays a file path on the speaker-selected stream and ignores a path that does not exist. Any
     * earlier player is stopped and freed first, so only one file plays at a time. Setup failures
     * are logged and rethrown as TEAudioManagerException with the same message.
     */
    public void playAudioFile(String file) throws TEAudioManagerException{
        File f = new File(file);
        if (f.exists()){
            if (player != null){
                player.stop();
                player.release();
                player = null;
            }
            if (player == null){
                player = new MediaPlayer();
            }
            try{
                player.setDataSource(file);
                player.setAudioStreamType(outputStreamType());

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The completion listener releases the player and clears the field, so the
                        // next call creates a fresh player.
                        player.stop();
                        player.reset();
                        player.release();
                        player = null;
                    }

                });
                // prepare is synchronous and may throw IOException for unreadable data, which is
                // wrapped below.
                player.prepare();
                player.start();

            }catch(IllegalArgumentException e){
                Log.te.pe(e);
                e.printStackTrace();
                throw new TEAudioManagerException(e.getMessage());
            }catch(SecurityException e){
                Log.te.pe(e);
                e.printStackTrace();
                throw new TEAudioManagerException(e.getMessage());
            }catch(IllegalStateException e){
                Log.te.pe(e);
                e.printStackTrace();
                throw new TEAudioManagerException(e.getMessage());

            }catch(IOException e){
                Log.te.pe(e);
                e.printStackTrace();
                throw new TEAudioManagerException(e.getMessage());

            }
        }

    }

}

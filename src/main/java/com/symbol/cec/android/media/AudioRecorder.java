/*
 * Captures microphone audio at 8000 Hz, 16-bit mono on a dedicated thread. Each block is encoded
 * as G.729, or as G.711 A-law or u-law, and the encoded frames are buffered for a consumer that
 * pulls them in groups through read. Callers drive the thread with startRecording, stopRecording
 * and haltRecorder. Each of these posts a command on recorderSignalQueue and blocks until the
 * matching reply arrives on recorderSignalAckQueue. While recording, run posts RECORDER_READ_DONE
 * back to itself after every block, so caller commands are taken between blocks. Each frame goes
 * into queue, and RTP_PACKET_READY on rtpSignalQueue wakes read to copy out the frames.
 */
package com.symbol.cec.android.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.symbol.channels.TEConfiguration;
import com.symbol.service.TEAudioManager;
import com.symbol.service.WPhone;
import com.symbol.wsm.LibNetVox;
import com.symbol.wsm.android.audio.AudioBase;
import com.symbol.wsm.android.audio.G711;
import com.symbol.wsm.android.audio.G711Ulaw;
import com.symbol.wsm.android.audio.G729;
import com.symbol.wsm.android.tools.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * run creates, drives and releases the AudioRecord and makes all codec calls. The public control
 * methods reach it only through the queues, apart from checking whether recorder is null.
 */
public class AudioRecorder extends Thread {

    /**
     * Holds encoded frames waiting for read, oldest first. An entry is 10 bytes for G.729 or 160
     * bytes for G.711, and run caps the queue at RECORDER_QUEUE_MAX entries by dropping the
     * oldest.
     */
    LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
    /**
     * Carries commands to the run thread: RECORDER_START, RECORDER_STOP and RECORDER_SHUTDOWN from
     * callers, plus RECORDER_READ_DONE, which run posts to itself to keep capturing.
     */
    LinkedBlockingQueue<Integer> recorderSignalQueue = new LinkedBlockingQueue<Integer>();
    /**
     * Carries replies from run to a waiting control method. A waiter that takes a reply it does
     * not expect puts it back and sleeps 50 ms before polling again.
     */
    LinkedBlockingQueue<Integer> recorderSignalAckQueue = new LinkedBlockingQueue<Integer>();
    /**
     * Wakes read. RTP_PACKET_READY is posted after a frame is queued while at least framesPerRead
     * frames wait. RTP_STOP is posted when recording stops, so a blocked read returns 0.
     */
    LinkedBlockingQueue<Integer> rtpSignalQueue = new LinkedBlockingQueue<Integer>();
    /**
     * Set by _resetRecorder and cleared by _releaseRecorder, both called from run here. It is null
     * whenever no capture session is open, and stopRecording and read test that.
     */
    AudioRecord     recorder = null;
    /**
     * Compared with AudioBase.G729_CODEC and AudioBase.ALAW_CODEC; any other value takes the u-law
     * path.
     */
    int             codec = 0;
    /**
     * May be null, in which case audio focus is neither requested nor abandoned.
     */
    AudioManager    am = null;
    /**
     * Number of encoded frames that makes up one packet: the constructor's frame_size divided by
     * the encoded frame length. It is also the queue size at which RTP_PACKET_READY starts being
     * posted.
     */
    int             framesPerRead = 0;
    /**
     * Passed to both LibNetVox noise-reduction calls together with each block.
     */
    float           volume = 1.0f;

    /**
     * Bound on queue. At 10 ms per G.729 frame, 800 frames hold 8 s of audio; at 20 ms per G.711
     * frame they hold 16 s.
     */
    static final int RECORDER_QUEUE_MAX       = 800;
    /**
     * The command codes (0 to 3), reply codes (20s, 30s, 40s) and RTP codes (10, 11) are all
     * distinct, so a waiter can tell its own reply from any other value on a shared queue.
     */
    static final int RECORDER_START           = 0;
    static final int RECORDER_STOP            = 1;
    static final int RECORDER_SHUTDOWN        = 2;
    static final int RECORDER_READ_DONE       = 3;
    static final int RECORDER_START_ACK_OK    = 20;
    static final int RECORDER_START_ACK_FAIL  = 21;
    static final int RECORDER_STOP_ACK_OK     = 30;
    static final int RECORDER_STOP_ACK_FAIL   = 31;
    static final int RECORDER_SHUTDOWN_ACK_OK = 40;
    static final int RECORDER_SHUTDOWN_ACK_FAIL = 41;
    /**
     * These two values travel only on rtpSignalQueue and are consumed by read.
     */
    static final int RTP_PACKET_READY         = 10;
    static final int RTP_STOP                 = 11;

    /**
     * Number of samples at the start of a G.729 session whose input is replaced from
     * naturalSilenceData; used when teFlag is true. At 80 samples per 10 ms block, 1600 covers 20
     * blocks, or 200 ms.
     */
    static final int PERMIT_TONE_OVERLAP_SAMPLES_TO_DROP_PC = 1600;
    /**
     * Counts down per captured block once a start succeeds. It is static, so all instances share
     * it.
     */
    private static int permitToneOverlapSamplesToDrop = 0;
    /**
     * When true and am is set, _startRecorder requests transient audio focus and _stopRecorder
     * abandons it. The field is private and no method here assigns it, so focus handling stays on.
     */
    private static boolean bUseAudioFocus = true;
    /**
     * Used when teFlag is false. It has the same value as the other constant, so either setting
     * gives 1600.
     */
    static final int PERMIT_TONE_OVERLAP_SAMPLES_TO_DROP_GC = 1600;

    /**
     * Static, so constructing another AudioRecorder changes the value that every instance uses on
     * its next start.
     */
    private static boolean teFlag = false;

    /**
     * Derives framesPerRead from frame_size. For example, frame_size 20 with G.729 gives 2 (two
     * 10-byte frames), and frame_size 320 with G.711 also gives 2 (two 160-byte frames). A
     * frame_size smaller than one frame gives 0, so RTP_PACKET_READY is then posted after every
     * frame.
     */
    public AudioRecorder(boolean te_flag, int _codec, AudioManager _am, int frame_size) {
        teFlag = te_flag;
        codec = _codec;
        am = _am;
        if (codec == AudioBase.G729_CODEC)
            framesPerRead = frame_size/10;
        else
            framesPerRead = frame_size/160;
    }

    /**
     * Sends RECORDER_START and blocks until run replies. Returns true only for
     * RECORDER_START_ACK_OK. Returns false on a failure reply, or if this thread is interrupted
     * while waiting.
     */
    public boolean startRecording() {
        Log.sip.dbg("startRecording()", "AI_RCD");
        boolean ret = false;
        int signal = -1;

        // Clearing first drops frames, stale replies and any pending RECORDER_READ_DONE from an
        // earlier session, so the first start reply seen belongs to this call.
        queue.clear();
        recorderSignalQueue.clear();
        recorderSignalAckQueue.clear();
        rtpSignalQueue.clear();
        recorderSignalQueue.offer(RECORDER_START);
        while (true) {
            try {
                // A poll with Long.MAX_VALUE ms has no practical timeout. If the recorder thread
                // is not running, this call does not return.
                signal = recorderSignalAckQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                if (signal == RECORDER_START_ACK_OK)
                    break;
                else if (signal == RECORDER_START_ACK_FAIL)
                    break;
                else
                    recorderSignalAckQueue.offer(signal);
                // Reached only after an unrelated reply was put back. The pause keeps this loop
                // from taking that same reply again at once.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.sip.err("startRecording() exception!" + e.toString(), "AI_RCD");
                return ret;
            }
        }
        Log.sip.dbg("startRecording() is done! signal="+signal, "AI_RCD");
        return (signal == RECORDER_START_ACK_OK)? true : false;
    }

    /**
     * Sends RECORDER_STOP only when a recorder exists; with none, it returns false at once without
     * signalling run. Returns true for RECORDER_STOP_ACK_OK, which run sends after stopping and
     * releasing the recorder whatever those steps returned.
     */
    public boolean stopRecording() {
        Log.sip.dbg("stopRecording()", "AI_RCD");
        boolean ret = false;
        int signal = -1;
        if (recorder != null) {
            recorderSignalQueue.offer(RECORDER_STOP);
            while (true) {
                try {
                    // Uses the same waiting scheme as startRecording: an unrelated reply is put
                    // back and the loop retries after 50 ms.
                    signal = recorderSignalAckQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                    if (signal == RECORDER_STOP_ACK_OK)
                        break;
                    else if (signal == RECORDER_STOP_ACK_FAIL)
                        break;
                    else
                        recorderSignalAckQueue.offer(signal);
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.sip.err("stopRecording() exception!" + e.toString(), "AI_RCD");
                    return ret;
                }
            }
            Log.sip.dbg("stopRecording() is done! signal="+signal, "AI_RCD");
            return (signal == RECORDER_STOP_ACK_OK)? true : false;
        } else {
            Log.sip.dbg("recorder is null in stopRecording.", "AI_RCD");
        }
        return ret;
    }

    /**
     * Sends RECORDER_SHUTDOWN, which ends run, and waits for RECORDER_SHUTDOWN_ACK_OK. Unlike
     * stopRecording, it signals even when no recorder exists, because the thread has to leave its
     * loop either way.
     */
    public boolean haltRecorder() {        
        Log.sip.dbg("haltRecorder()", "AI_RCD");
        boolean ret = false;
        int signal = -1;
        if (recorder == null) {
            Log.sip.dbg("recorder is null in haltRecorder.", "AI_RCD");
        }
        // run posts the shutdown reply only after leaving its loop, so a true result means the
        // thread body has finished its work.
        recorderSignalQueue.offer(RECORDER_SHUTDOWN);
        while (true) {
            try {
                signal = recorderSignalAckQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                if (signal == RECORDER_SHUTDOWN_ACK_OK)
                    break;
                else if (signal == RECORDER_SHUTDOWN_ACK_FAIL)
                    break;
                else
                    recorderSignalAckQueue.offer(signal);
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.sip.err("haltRecorder() exception!" + e.toString(), "AI_RCD");
                return ret;
            }
        }
        
        // The thread has already left its loop, so nothing consumes these queues any more.
        // Clearing them here discards leftover frames and signals.
        queue.clear();
        recorderSignalQueue.clear();
        recorderSignalAckQueue.clear();
        rtpSignalQueue.clear();

        Log.sip.dbg("haltRecorder() is done! signal="+signal, "AI_RCD");
        return (signal == RECORDER_SHUTDOWN_ACK_OK)? true : false;
    }

    /**
     * Blocks until enough frames are buffered or recording stops, then copies the frames back to
     * back into buf from off and returns the byte count. With G.729 and size 20, frames is 2,
     * buf[off..off+19] is filled and 20 is returned. With G.711 and size 320, two 160-byte frames
     * are copied and 320 is returned. Returns 0 on RTP_STOP, and returns 0 after a 100 ms pause
     * when no recorder exists.
     */
    public int read(byte[] buf, int off, int size) {
        int ret = 0;
        if (recorder != null) {
            int signal = 0;   
                 
            int frames;
            // frames comes from size, not from framesPerRead. The count a caller asks for can
            // therefore differ from the count that triggers RTP_PACKET_READY.
            if (codec == AudioBase.G729_CODEC)
                frames = size/10;
            else
                frames = size/160;

            while (true) {
                try {
                    // If the poll throws, signal keeps its previous value and the loop acts on
                    // that value again.
                    signal = rtpSignalQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    Log.sip.wrn(e.toString(), "AI_RCD");
                }

                if (signal == RTP_PACKET_READY) {
                    // A RTP_PACKET_READY can arrive while fewer frames than this call needs are
                    // buffered. The loop then waits for the next signal instead of copying a
                    // partial group.
                    if (queue.size() >= frames) {
                        byte[] data;
                        for(int i=0; i<frames; i++) {
                            data = queue.poll();
                            // A stop between the size check and here empties the queue. Then
                            // nothing is copied and 0 is returned, as after RTP_STOP.
                            if (data == null) {
                                frames = 0;
                                break;
                            }
                            // Each frame lands at off plus i times its length. buf must hold off
                            // plus frames times the frame length, or arraycopy throws.
                            System.arraycopy(data, 0, buf, off + (i * data.length), data.length);
                        }
                        // The result counts only the frames actually copied, so it is 0 when the
                        // queue emptied during the copy.
                        if (codec == AudioBase.G729_CODEC)
                            ret = 10 * frames;
                        else
                            ret = 160 * frames;
                        break;
                    }
                } else if (signal == RTP_STOP)
                    break;
            }
                        
        } else {
            // With no recorder, this returns 0 after a short sleep, so a caller that loops keeps
            // polling until run has created one.
            Log.sip.dbg("waiting for recorder ready ...", "AI_RCD");
            try {
                Thread.sleep(100);
            } catch(InterruptedException e) {
                Log.sip.err("read() exception!" + e.toString(), "AI_RCD");
            }
        }
        return ret;
    }

    /**
     * Releases any existing recorder, then builds a new AudioRecord on the microphone at 8000 Hz,
     * mono, 16-bit PCM, with the platform's minimum buffer size. Returns false and leaves recorder
     * null when the size query reports ERROR_BAD_VALUE or the new object is not in
     * STATE_INITIALIZED.
     */
    boolean  _resetRecorder() {
        boolean ret = true;
        if(recorder != null) {
            Log.sip.dbg("need to release recorder.", "AI_RCD");
            _releaseRecorder();
        }

        int buffer_size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (buffer_size == AudioRecord.ERROR_BAD_VALUE) {
            Log.sip.err("getMinBufferSize()=ERROR_BAD_VALUE", "AI_RCD");
            ret = false;
        } else {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
            if (recorder == null) {
                Log.sip.err("Cannot initialize AudioRecord! - recorder=null", "AI_RCD");
                ret = false;
            } else {
                Log.sip.dbg("_resetRecorder() MinBufferSize=" + buffer_size, "AI_RCD");
                // A constructed AudioRecord can still fail to get the device, and its state is the
                // sign of that. Such an object is released and dropped so later calls see null.
                if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    recorder.release();
                    recorder = null;
                    Log.sip.err("Cannot initialize AudioRecord!", "AI_RCD");
                    ret = false;
                }
            }
        }
        return ret;
    }

    /**
     * Stops the recorder through _stopRecorder, releases it and sets it to null. Returns true only
     * when there was a recorder to release.
     */
    boolean _releaseRecorder() {
        boolean ret = false;
        if(recorder == null) {
            Log.sip.dbg("recorder is null in _releaseRecorder().", "AI_RCD");
        } else {
            // Stopping first also abandons audio focus. When run has already called _stopRecorder,
            // this second call abandons focus again and finds the recorder not recording.
            _stopRecorder();
            recorder.release();
            recorder = null;
            ret = true;
        }
        return ret;
    }
    
    /**
     * Abandons audio focus and, if the recorder is recording, stops it and polls its state every
     * 20 ms. The counter breaks on its 20th increment before sleeping, so the wait is at most 19
     * sleeps, about 380 ms. Returns true only if the recorder reached RECORDSTATE_STOPPED; a
     * recorder that was not recording gives false.
     */
    boolean _stopRecorder() {
        boolean ret = false;
        if(recorder == null) {
            Log.sip.dbg("recorder is null in _stopRecorder().", "AI_RCD");
        } else {
            if (am != null && bUseAudioFocus)
            {
                am.abandonAudioFocus(afChangeListener);
            }

            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                try {
                    // An IllegalStateException here is only logged; the state poll below decides
                    // the result.
                    recorder.stop();
                } catch(IllegalStateException e) {
                    Log.sip.err("_stopRecorder() " + e.toString(), "AI_RCD");
                }
                // Wait until the recorder has stopped
                int cnt = 0;
                while (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                    if (++cnt >= 20)
                        break;
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                        Log.sip.err("_stopRecorder() exception!" + e.toString(), "AI_RCD");
                        // An interrupted sleep returns false at once, without checking the state
                        // again.
                        return false;
                    }
                    Log.sip.dbg("Wait for stopped state. " + recorder.getRecordingState(), "AI_RCD");
                }

                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED)
                    ret = true;
            }
        }
        return ret;
    }

    /**
     * Requests transient audio focus on the stream type from TEAudioManager.outputStreamType(),
     * then starts capture. It polls the recording state like _stopRecorder, up to 19 sleeps of 20
     * ms. Returns true only once the recorder reports RECORDSTATE_RECORDING.
     */
    boolean _startRecorder() {
        boolean ret = false;
        if(recorder == null) {
            Log.sip.wrn("recorder is null in _startRecorder().", "AI_RCD");
        } else {
        
            if (am != null && bUseAudioFocus) {
                // request focus
                int result = am.requestAudioFocus(afChangeListener,
                                                TEAudioManager.outputStreamType(),
                                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                // A refused focus request is only logged, and capture is still started.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    Log.sip.dbg("granted audio focus", "AI_RCD");
                else
                    Log.sip.wrn("can't grant audio focus ret="+result, "AI_RCD");
            }

            // As in _stopRecorder, an IllegalStateException is logged and the state poll below
            // decides the outcome.
            try {
                recorder.startRecording();
            } catch(IllegalStateException e) {
                Log.sip.err("_startRecorder() " + e.toString(), "AI_RCD");
            }

            // Wait until the recorder has started
            int cnt = 0;
            while(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                if (++cnt >= 20)
                    break;
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                    Log.sip.err("_startRecorder() exception!" + e.toString(), "AI_RCD");
                    return false;
                }
                Log.sip.dbg("Wait for recording state. " + recorder.getRecordingState(), "AI_RCD");
            }
            
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                ret = true;
        }

        return ret;
    }

    /**
     * Byte offset into naturalSilenceData. It is reset to 0 on each start, advances 160 bytes per
     * replaced G.729 block and wraps at 3200. It is static, so all instances share it.
     */
    static int  naturalSilenceCurrentIndex = 0;
    /**
     * Read in 160-byte slices starting at naturalSilenceCurrentIndex. Each slice is copied over a
     * G.729 input block while permitToneOverlapSamplesToDrop is positive.
     */
    static byte naturalSilenceData[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14, 3, 20, 3, 4, 2, 112, -1, 56, 0, -112, 0, 69, 0, 63, 0, 39, 0, -105, 0, 78,
        0, 124, 0, 103, 0, 87, 0, 62, 0, 39, 0, 19, 0, -7, -1, -30, -1, -43, -1, -65, -1, -77, -1, -96, -1, -111, -1, -121,
        -1, 127, -1, -125, -1, 121, -1, 117, -1, -124, -1, -125, -1, -124, -1, -114, -1, -109, -1, -98, -1, -90, -1, -76, -1, -63,
        -1, -53, -1, -41, -1, -37, -1, -26, -1, -14, -1, -8, -1, 7, 0, 15, 0, 7, 0, 24, 0, 38, 0, 34, 0, 41, 0, 45, 0, 49, 0,
        48, 0, 52, 0, 58, 0, 46, 0, 45, 0, 57, 0, 45, 0, 45, 0, 41, 0, 36, 0, 45, 0, 33, 0, 33, 0, 32, 0, 23, 0, 21, 0, 29, 0,
        23, 0, 12, 0, 12, 0, 1, 0, 8, 0, 8, 0, 3, 0, -1, -1, -1, -1, 0, 0, -13, -1, 6, 0, -4, -1, -13, -1, -7, -1, -18, -1, -5,
        -1, -8, -1, -9, -1, -12, -1, -14, -1, -10, -1, -24, -1, -12, -1, -8, -1, -24, -1, -14, -1, -10, -1, -11, -1, -14, -1, -8, -1,
        -8, -1, -23, -1, -6, -1, -9, -1, -18, -1, -1, -1, -7, -1, -8, -1, -6, -1, -7, -1, -7, -1, -13, -1, 3, 0, -5, -1,
        -12, -1, -4, -1, -12, -1, 3, 0, 2, 0, -12, -1, -4, -1, -4, -1, -10, -1, -7, -1, 0, 0, -10, -1, -6, -1, -8, -1, -9, -1,
        2, 0, -12, -1, -3, -1, -3, -1, -7, -1, 3, 0, -6, -1, -9, -1, -5, -1, -13, -1, -11, -1, 4, 0, -13, -1, -13, -1, -1, -1,
        -11, -1, -8, -1, -10, -1, -4, -1, -12, -1, -14, -1, -11, -1, -10, -1, 0, 0, -14, -1, -5, -1, -5, -1, -10, -1, 0, 0,
        -14, -1, 3, 0, -12, -1, -13, -1, 11, 0, -8, -1, 0, 0, -2, -1, -5, -1, -7, -1, -9, -1, 5, 0, -13, -1, -8, -1,
        -5, -1, -13, -1, -2, -1, -6, -1, 0, 0, -2, -1, -8, -1, -3, -1, -9, -1, -6, -1, -6, -1, -11, -1, -1, -1, -11, -1,
        -6, -1, -5, -1, -12, -1, -6, -1, -9, -1, -4, -1, -4, -1, -6, -1, -11, -1, -9, -1, -8, -1, -8, -1, -7, -1,
        -12, -1, -4, -1, -11, -1, -7, -1, -4, -1, -13, -1, 0, 0, -10, -1, -7, -1, 0, 0, -15, -1, 6, 0, -5, -1,
        -3, -1, 1, 0, -9, -1, 0, 0, -17, -1, 2, 0, -5, -1, -12, -1, 6, 0, -13, -1, -13, -1, -11, -1, -1, -1,
        -3, -1, -6, -1, -3, -1, -15, -1, 0, 0, -7, -1, -9, -1, -1, -1, -9, -1, -6, -1, -14, -1, 0, 0,
        -10, -1, -18, -1, -1, -1, -6, -1, -6, -1, -10, -1, 3, 0, -6, -1, -7, -1, 2, 0, -13, -1, 1, 0,
        -8, -1, -8, -1, 0, 0, -14, -1, 0, 0, -9, -1, -9, -1, 0, 0, -14, -1, 0, 0, -9, -1, -9, -1, 0, 0, -15, -1,
        0, 0, -9, -1, -8, -1, 3, 0, -10, -1, -1, -1, -12, -1, -12, -1, -1, -1, -8, -1, -5, -1, -13, -1, -9, -1, -4, -1,
        -13, -1, 1, 0, 7, 0, -15, -1, -1, -1, 4, 0, -16, -1, -3, -1, -1, -1, -9, -1, -6, -1, -10, -1, -1, -1, -3, -1,
        -5, -1, -4, -1, -6, -1, 1, 0, -6, -1, -10, -1, -5, -1, -11, -1, -11, -1, -7, -1, -9, -1, -7, -1, -2, -1,
        -5, -1, -15, -1, -3, -1, 0, 0, -12, -1, 6, 0, -5, -1, -13, -1, 3, 0, -8, -1, -7, -1, -9, -1, -2, -1, -3, -1,
        -16, -1, -1, -1, -9, -1, -8, -1, 0, 0, -12, -1, 0, 0, -5, -1, -2, -1, -2, -1, -10, -1, 0, 0, -15,
        -1, -4, -1, 4, 0, -12, -1, -3, -1, -12, -1, -8, -1, -1, -1, -18, -1, -2, -1, 4, 0, -14, -1, -3, -1,
        -3, -1, -15, -1, -6, -1, -7, -1, 1, 0, 2, 0, -9, -1, -3, -1, -13, -1, -4, -1, -1, -1, -11, -1, -4, -1,
        -8, -1, -6, -1, 4, 0, -9, -1, -16, -1, 7, 0, -7, -1, -11, -1, -5, -1, -15, -1, -2, -1, -8, -1,
        0, 0, 0, 0, -12, -1, 2, 0, -3, -1, -1, -1, -11, -1, -9, -1, 7, 0, -12, -1,
        -9, -1, -5, -1, -4, -1, 1, 0, -8, -1, -4, -1, -6, -1, -4, -1, -3, -1, -7, -1, 0, 0, -5, -1,
        -6, -1, -2, -1, -6, -1, -3, -1, -4, -1, -2, -1, 3, 0, -9, -1, -8, -1, 1, 0, -11, -1,
        -9, -1, 4, 0, -1, -1, -3, -1, -3, -1, -11, -1, -6, -1, 0, 0, -3, -1, -12, -1,
        -5, -1, 3, 0, -16, -1, -5, -1, -2, -1, -13, -1, -1, -1, -13, -1, -1, -1, 8, 0,
        -12, -1, -6, -1, -10, -1, -15, -1, -8, -1, -7, -1, -5, -1, -4, -1, -4, -1, -5, -1, -9, -1,
        -4, -1, -8, -1, -15, -1, -1, -1, -5, -1, -9, -1, 4, 0, -3, -1, -3, -1, -8, -1,
        -11, -1, -3, -1, -12, -1, -1, -1, 7, 0, -10, -1, -10, -1, 1, 0, 2, 0, -2, -1,
        -8, -1, -9, -1, -6, -1, -11, -1, -7, -1, -3, -1, -12, -1, -4, -1, -7, -1, -12, -1,
        -2, -1, -8, -1, -6, -1, -10, -1, -9, -1, 4, 0, -8, -1, -8, -1, -5, -1,
        -4, -1, -3, -1, -10, -1, -2, -1, -7, -1, -8, -1, -6, -1, 1, 0, -8, -1, -17, -1, 5, 0,
        -9, -1, -7, -1, 2, 0, -8, -1, -7, -1, -5, -1, 4, 0, -8, -1, -9, -1, 4, 0, -10, -1,
        -6, -1, 3, 0, -9, -1, -1, -1, 0, 0, -4, -1, -3, -1, -14, -1, -3, -1, -2, -1, -8, -1, -5, -1,
        -12, -1, -1, -1, -11, -1, -8, -1, -7, -1, -14, -1, 7, 0, -13, -1, -7, -1, -2, -1, -8, -1,
        4, 0, -14, -1, 0, 0, -6, -1, -12, -1, -5, -1, -16, -1, 1, 0, -3, -1, -12, -1,
        -3, -1, -7, -1, -4, -1, -4, -1, -6, -1, -3, -1, -6, -1, -3, -1, -6, -1, -5, -1, -6, -1,
        -14, -1, -10, -1, -6, -1, -5, -1, -8, -1, -3, -1, 0, 0, -9, -1, -8, -1, -9, -1, -4, -1,
        -3, -1, -13, -1, -4, -1, -5, -1, -1, -1, -3, -1, -12, -1, 1, 0, -8, -1, -11, -1, -1, -1,
        -12, -1, -12, -1, 2, 0, -8, -1, -12, -1, 0, 0, -5, -1, -9, -1, 1, 0, 2, 0, -5, -1,
        -2, -1, -9, -1, -5, -1, -2, -1, -7, -1, 5, 0, -9, -1, -12, -1, -3, -1, -12, -1,
        -7, -1, -1, -1, -3, -1, -3, -1, -11, -1, -7, -1, -2, -1, -14, -1, -4, -1, 0, 0, -15, -1,
        -3, -1, -10, -1, -16, -1, -5, -1, -2, -1, 1, 0, -5, -1, -6, -1, -13, -1, -5, -1, -1, -1,
        -9, -1, 0, 0, -12, -1, -10, -1, -5, -1, -10, -1, -3, -1, -9, -1, -8, -1, -5, -1, -5, -1,
        -1, -1, -16, -1, -2, -1, 4, 0, -12, -1, -2, -1, -10, -1, -6, -1, -8, -1, -2, -1, -1, -1, -13, -1, 3, 0, -17, -1,
        -54, -1, 32, -1, -24, -3, 71, -3, 46, -3, 29, -3, 47, -3, 72, -3, -117, -3, -65, -3, -3, -3, 113, -2, -51, -2, 94, -1, -55,
        -1, 40, 0, -78, 0, -82, 0, -113, 0, 73, 1, 66, 2, 78, 2, -128, 2, -59, 2, -109, 2, -88, 2, 125, 2,
        103, 2, -121, 2, 89, 2, 30, 2, 10, 2, -22, 1, -94, 1, 98, 1, 54, 1, 42, 1, -26, 0, -95, 0,
        -62, 0, -114, 0, 71, 0, 43, 0, -5, -1, -24, -1, -49, -1, -59, -1, -104, -1, -121, -1, -98, -1, 107, -1, 99, -1,
        92, -1, 57, -1, 61, -1, 57, -1, 72, -1, 100, -1, 118, -1, -115, -1, 121, -1, 79, -1, 117, -1, -90, -1,
        -83, -1, -105, -1, -103, -1, -69, -1, -119, -1, -128, -1, -98, -1, -106, -1, -97, -1, -116, -1, -101, -1,
        -54, -1, -44, -1, -33, -1, -62, -1, -85, -1, -30, -1, -52, -1, -79, -1, -33, -1, -21, -1, -19, -1, -18, -1,
        19, 0, 35, 0, 16, 0, 12, 0, -12, -1, 27, 0, 30, 0, 30, 0, 64, 0, 20, 0, 18, 0, 0, 0,
        -37, -1, -25, -1, -45, -1, -35, -1, -13, -1, -12, -1, 0, 0, -23, -1, -37, -1, -28, -1, -14, -1, -16, -1,
        -25, -1, -13, -1, -24, -1, -57, -1, -70, -1, -63, -1, -55, -1, -20, -1, -4, -1, -29, -1, -42, -1, -11, -1,
        -10, -1, -60, -1, -20, -1, 4, 0, -15, -1, -9, -1, -38, -1, 1, 0, 3, 0, -21, -1, 3, 0, -6, -1,
        36, 0, 46, 0, 25, 0, 19, 0, 5, 0, 35, 0, 27, 0, 23, 0, 33, 0, 19, 0, 15, 0, -12, -1,
        11, 0, 27, 0, -9, -1, -8, -1, -8, -1, -37, -1, -28, -1, -35, -1, -54, -1, -14, -1, -28, -1, -42, -1, -14, -1,
        -46, -1, -27, -1, -10, -1, -30, -1, 15, 0, -1, -1, -37, -1, -22, -1, -2, -1, 20, 0, -1, -1, 17, 0, 66, 0,
        32, 0, -9, -1, 14, 0, 2, 0, -68, -1, -58, -1, -9, -1, -14, -1, -14, -1, -27, -1, -61, -1, -23, -1, 6, 0,
        -31, -1, -25, -1, -18, -1, -22, -1, -7, -1, -19, -1, -18, -1, -10, -1, -28, -1, -1, -1, 35, 0, 22, 0,
        5, 0, 6, 0, 18, 0, 23, 0, 54, 0, 43, 0, -4, -1, 29, 0, 12, 0, -13, -1, 26, 0, 3, 0,
        -60, -1, -56, -1, -17, -1, -11, -1, -60, -1, -77, -1, -1, -1, 4, 0, -5, -1, -7, -1, -52, -1, -43, -1, -26, -1,
        34, 0, 41, 0, -6, -1, 23, 0, 42, 0, 48, 0, 37, 0, 45, 0, 55, 0, 17, 0, 9, 0, 22, 0,
        23, 0, -8, -1, -39, -1, -38, -1, -45, -1, -36, -1, -49, -1, -66, -1, -37, -1, -51, -1, -60, -1, -49, -1,
        -53, -1, -47, -1, -55, -1, -44, -1, -26, -1, -21, -1, -7, -1, 5, 0, -17, -1, -28, -1, 30, 0, 55, 0,
        66, 0, 57, 0, 43, 0, 37, 0, -16, -1, 22, 0, 9, 0, -29, -1, 27, 0, 0, 0, -21, -1,
        5, 0, -26, -1, -44, -1, -65, -1, -49, -1, 31, 0, 7, 0, -34, -1, -20, -1, 3, 0,
        29, 0, 4, 0, 7, 0, 10, 0, 10, 0, 66, 0, 77, 0, 19, 0, -5, -1, 45, 0,
        36, 0, -2, -1, 53, 0, 57, 0, 3, 0, 30, 0, 38, 0, 10, 0, -33, -1, -50, -1,
        -39, -1, -53, -1, -39, -1, -57, -1, -54, -1, -52, -1, -92, -1, -56, -1, -45, -1, -54, -1, -34, -1,
        -18, -1, 10, 0, -3, -1, -8, -1, -28, -1, -37, -1, -36, -1, -73, -1, -12, -1, 9, 0, -33, -1,
        -29, -1, -20, -1, 33, 0, 2, 0, -12, -1, 73, 0, 27, 0, 1, 0, 73, 0, 82, 0, 47, 0,
        22, 0, 57, 0, 50, 0, 14, 0, 26, 0, 20, 0, 33, 0, -4, -1, -17, -1, 32, 0, -25, -1, -16, -1,
        34, 0, 0, 0, -24, -1, -29, -1, -1, -1, -17, -1, -44, -1, -45, -1, -51, -1, -43, -1, -33, -1, -17, -1,
        -27, -1, -44, -1, -58, -1, -69, -1, -57, -1, -16, -1, 21, 0, -9, -1, -47, -1, -6, -1, 34, 0, 7, 0,
        -7, -1, -18, -1, -31, -1, 4, 0, 24, 0, 25, 0, -1, -1, 11, 0, 40, 0, -10, -1, -11, -1, 4, 0, -17, -1, -16, -1, -27, -1,
        -6, -1, 0, 0, 7, 0, 36, 0, -32, -1, -29, -1, 9, 0, -57, -1, -21, -1, 15, 0, -6, -1, 31, 0, -5, -1,
        -19, -1, 10, 0, 3, 0, -14, -1, -13, -1, -2, -1, -23, -1, -14, -1, -10, -1, -13, -1, 50, 0, 81, 0, 37, 0,
        17, 0, 49, 0, 68, 0, 15, 0, -13, -1, 33, 0, 4, 0, -3, -1, 23, 0, -10, -1, 10, 0, -17, -1,
        -35, -1, -15, -1, -51, -1, 5, 0, 47, 0, -18, -1, -50, -1, -64, -1, -87, -1, -72, -1, -51, -1, -48, -1,
        -21, -1, -21, -1, -67, -1, -63, -1, -8, -1, -32, -1, -46, -1, 9, 0, -38, -1, 3, 0, 34, 0, -24, -1,
        34, 0, -1, -1, -33, -1, 19, 0, 33, 0, 77, 0, 73, 0, 61, 0, 55, 0, 22, 0, 26, 0, -12, -1,
        3, 0, 33, 0, -30, -1, -30, -1, -11, -1, -48, -1, -44, -1, 5, 0, -14, -1, -19, -1, 21, 0, -72, -1,
        -73, -1, 15, 0, -46, -1, -36, -1, -3, -1, -2, -1, 47, 0, 0, 0, -2, -1, 48, 0, -13, -1,
        -9, -1, 28, 0, 9, 0, 19, 0, -4, -1, -8, -1, 31, 0, -7, -1, -43, -1, 2, 0, 14, 0,
        -23, -1, -22, -1, -32, -1, -15, -1, -34, -1, -106, -1, -52, -1, -1, -1, -9, -1, 3, 0, -37, -1, -73, -1,
        -50, -1, -48, -1, -41, -1, -43, -1, -51, -1, 5, 0, 15, 0, -9, -1, -7, -1, -10, -1, 15, 0,
        24, 0, 28, 0, 17, 0, 9, 0, 39, 0, 2, 0, -8, -1, 9, 0, 0, 0, 33, 0, 22, 0, 19, 0,
        29, 0, -8, -1, -24, -1, -18, -1, -6, -1, -3, -1, 13, 0, 1, 0, -25, -1, -10, -1, -31, -1,
        -18, -1, 30, 0, 3, 0, -7, -1, -19, -1, -41, -1, -21, -1, -37, -1, -29, -1, 3, 0, 35, 0,
        62, 0, 31, 0, 60, 0, 59, 0, -13, -1, 17, 0, 64, 0, 25, 0, -10, -1, -8, -1,
        -50, -1, -63, -1, -43, -1, -63, -1, -31, -1, -13, -1, -37, -1, -31, -1, -58, -1, -54, -1, -22, -1,
        -35, -1, -32, -1, -24, -1, 6, 0, 17, 0, -5, -1, 1, 0, 0, 0, 22, 0, 10, 0,
        0, 0, -15, -1, -46, -1, 12, 0, -22, -1, -14, -1, 40, 0, -1, -1, -4, -1, -13, -1,
        5, 0, 42, 0, 49, 0, 18, 0, 3, 0, 22, 0, -32, -1, -5, -1, 63, 0, 21, 0,
        5, 0, -18, -1, -33, -1, -6, -1, -14, -1, -24, -1, -56, -1, -29, -1, 13, 0,
        -11, -1, 18, 0, 30, 0, 9, 0, 31, 0, -1, -1, -6, -1, 25, 0, -21, -1,
        9, 0, 39, 0, 7, 0, -2, -1, -21, -1, -9, -1, -32, -1, -53, -1, -28, -1,
        -50, -1, -28, -1, 3, 0, -12, -1, 3, 0, -2, -1, 3, 0, 23, 0, 10, 0, 9, 0,
        -5, -1, -11, -1, 10, 0, -25, -1, -59, -1, -17, -1, -1, -1, -5, -1, -6, -1, -17, -1,
        -14, -1, -6, -1, 2, 0, -35, -1, -55, -1, -33, -1, -19, -1, -4, -1, -21, -1, -20, -1, -30, -1,
        -37, -1, 0, 0, 7, 0, 35, 0, 19, 0, -5, -1, 33, 0, 5, 0, -8, -1, -6, -1,
        -23, -1, 5, 0, 29, 0, 59, 0, 50, 0, 37, 0, 15, 0, -16, -1, 23, 0, 32, 0,
        38, 0, 30, 0, -19, -1, -17, -1, -40, -1, -44, -1, 3, 0, 14, 0, -5, -1, -77, -1,
        -66, -1, -7, -1, -41, -1, -7, -1, -10, -1, -50, -1, 22, 0, 4, 0, -21, -1, 16, 0,
        -24, -1, -16, -1, 2, 0, -17, -1, -15, -1, -20, -1, -3, -1, 23, 0, 23, 0, -37, -1, -25, -1,
        3, 0, -68, -1, -16, -1, -19, -1, -75, -1, -22, -1, -24, -1, 1, 0, -7, -1, -59, -1,
        -40, -1, 5, 0, 34, 0, 21, 0, 36, 0, 51, 0, 35, 0, 3, 0, -5, -1, 16, 0,
        44, 0, 89, 0, 56, 0, 31, 0, 16, 0, -6, -1, 29, 0, -38, -1, -37, -1, 32, 0, -39, -1,
        -40, -1, -9, -1, -29, -1, -12, -1, -14, -1, -43, -1, -54, -1, -32, -1, -32, -1, -29, -1, 1, 0,
        11, 0, 4, 0, -11, -1, 2, 0, 51, 0, 47, 0, 8, 0, 23, 0, 38, 0, 10, 0,
        -24, -1, 9, 0, 43, 0, -20, -1, -24, -1, -6, -1, -49, -1, -39, -1, -54, -1,
        -55, -1, -23, -1, -31, -1, 11, 0, -1, -1, -29, -1, -18, -1, -19, -1,
        10, 0, 11, 0, -15, -1, -31, -1, 12, 0, 3, 0, -36, -1, 19, 0, -18, -1,
        -38, -1, -5, -1, -38, -1, -18, -1, -36, -1, -47, -1, -21, -1, -37, -1, -2, -1, -30, -1,
        -54, -1, 12, 0, -29, -1, -23, -1, 27, 0, -12, -1, 15, 0, 35, 0, 38, 0, 28, 0,
        32, 0, 51, 0, 26, 0, 50, 0, -21, -1, 7, 0, 97, 0, -17, -1, -12, -1, 5, 0,
        -20, -1, 43, 0, 3, 0, -50, -1, -25, -1, 10, 0, -2, -1, -12, -1,
        5, 0, -38, -1, -49, -1, -13, -1, -32, -1, -37, -1, -4, -1, -44, -1,
        -40, -1, 7, 0, -26, -1, 10, 0, 15, 0, -8, -1, 40, 0, -4, -1, -33, -1, 6, 0, 6, 0,
        2, 0, -16, -1, -37, -1, -13, -1, -1, -1, -18, -1, -38, -1, -66, -1, -26, -1, -17, -1,
        -29, -1, 30, 0, 14, 0, -12, -1, -15, -1, -34, -1, -23, -1, 0, 0, 3, 0,
        -9, -1, 3, 0, 8, 0, 17, 0, 25, 0, 9, 0, 32, 0, 34, 0, 27, 0,
        68, 0, 56, 0, 15, 0, 17, 0, 22, 0, 13, 0, -1, -1, -13, -1, 9, 0, -15, -1,
        -31, -1, 20, 0, -19, -1, -72, -1, -77, -1, -57, -1, -35, -1, -44, -1,
        -2, -1, 5, 0, -32, -1, 5, 0, 28, 0, -22, -1, -42, -1, -12, -1, 15, 0,
        11, 0, -14, -1, -19, -1, 1, 0, -16, -1, -10, -1, 26, 0, -8, -1, -25, -1,
        -30, -1, -27, -1, -40, -1, -45, -1, -4, -1, -53, -1, -33, -1, 5, 0, -36, -1,
        16, 0, 7, 0, -36, -1, 6, 0, 9, 0, 39, 0, 52, 0, 21, 0, 49, 0,
        51, 0, 54, 0, 29, 0, 10, 0, 61, 0, 22, 0, 18, 0, 36, 0, -12, -1,
        2, 0, -14, -1, -16, -1, -9, -1, -49, -1, -33, -1, -50, -1, -41, -1,
        2, 0, -50, -1, -58, -1, -25, -1, -1, -1, -17, -1, -75, -1, -14, -1,
        -1, -1, -20, -1, 39, 0, -5, -1, -12, -1, 3, 0, -14, -1, 40, 0,
        22, 0, -3, -1, 15, 0, -10, -1, -8, -1, 20, 0, 29, 0, -29, -1
    };

    /**
     * Runs the capture thread. It waits on recorderSignalQueue and handles one command per pass
     * until RECORDER_SHUTDOWN clears keepPlaying or an Exception escapes. After the loop it posts
     * RECORDER_SHUTDOWN_ACK_OK.
     */
    @Override
    public void run() {
        // G.729 input: 160 bytes hold 80 16-bit samples, which is 10 ms at 8000 Hz.
        byte buffer_b[] = new byte[160];   //2 * 80
        byte encoded_b[];              //out of codecs
        // Receives the filtered output of LibNetVox.process on the G.729 path.
        byte buffer_f[] = new byte[160];   //2 * 80 , for noise reduction
        // G.711 input: 160 shorts are 160 samples, which is 20 ms at 8000 Hz; buffer_f_s receives
        // the filtered copy.
        short buffer_s[] = new short[160];
        short buffer_f_s[] = new short[160];
        int ret = 0;
        int signal = 0;
        boolean keepPlaying = true;
        boolean noiseReductionEnabled = false;
        
        Log.sip.dbg("Thread start", "AI_RCD");

        // The noise-reduction setting is read once when the thread starts. A later profile change
        // does not affect this thread.
        noiseReductionEnabled = WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.noiseReduction);
        android.util.Log.d("AI_RCD", "Noise Reduction filter:" + noiseReductionEnabled);
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            do {
                try {
                    // If the wait is interrupted, signal keeps the previous command and the switch
                    // runs it again.
                    signal = recorderSignalQueue.poll(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Log.sip.wrn("readerSignalQueue->" + e.toString(), "AI_RCD");
                }
                // READ_DONE recurs on every block, so it is left out of this log line.
                if (signal != RECORDER_READ_DONE) {
                    Log.sip.dbg("recorder thread received signal " + signal, "AI_RCD");
                }

                switch (signal) {
                    // START: clears every queue, then opens a fresh recorder and starts it. It
                    // replies OK only when both steps succeed, and then posts RECORDER_READ_DONE
                    // to begin the capture loop.
                    case RECORDER_START:
                    {
                        boolean bRet = true;
                        // This clear runs before any reply is posted. It drops a READ_DONE left
                        // from a prior session, so after a successful start a single READ_DONE
                        // chain circulates.
                        cleanAllQueue();
                        bRet = _resetRecorder();
                        if (recorder == null || bRet == false) {
                            Log.sip.wrn("_resetRecorder() failed. can't start it.", "AI_RCD");              
                            recorderSignalAckQueue.offer(RECORDER_START_ACK_FAIL);
                        } else {                            
                            bRet = _startRecorder();
                            // Reset whether or not the start succeeded.
                            naturalSilenceCurrentIndex = 0;
                            if (bRet == false) {
                                Log.sip.wrn("_startRecorder() failed. can't start it.", "AI_RCD");                                    
                                recorderSignalAckQueue.offer(RECORDER_START_ACK_FAIL);
                            } else {
                                
                                // Arms the sample-drop counter. Both constants are 1600, so teFlag
                                // does not change the count.
                                if (teFlag)
                                    permitToneOverlapSamplesToDrop = PERMIT_TONE_OVERLAP_SAMPLES_TO_DROP_PC;
                                else
                                    permitToneOverlapSamplesToDrop = PERMIT_TONE_OVERLAP_SAMPLES_TO_DROP_GC;
                     
                                recorderSignalAckQueue.offer(RECORDER_START_ACK_OK);
                                // This first READ_DONE starts the self-repeating read loop;
                                // without it, no block would be read.
                                recorderSignalQueue.offer(RECORDER_READ_DONE);  // fast trigger
                            }
                        }
                    }
                    break;
                    case RECORDER_STOP:
                    case RECORDER_SHUTDOWN:
                    {
                        // STOP and SHUTDOWN: clearing the queues ends the READ_DONE chain and
                        // drops unread frames.
                        cleanAllQueue();
                        // Posted after the clear, which would otherwise remove it. It releases a
                        // read blocked on rtpSignalQueue.
                        rtpSignalQueue.offer(RTP_STOP);
                        _stopRecorder();
                        _releaseRecorder();
                        // STOP is acknowledged OK whatever _stopRecorder and _releaseRecorder
                        // returned. SHUTDOWN gets its reply only after the loop exits.
                        if (signal == RECORDER_STOP)
                            recorderSignalAckQueue.offer(RECORDER_STOP_ACK_OK);
                        else if (signal == RECORDER_SHUTDOWN)
                            keepPlaying = false;
                    }
                    break;
                    // READ_DONE: reads one block, encodes it, queues the frame, wakes read when
                    // enough frames wait, and reposts READ_DONE. With no recorder nothing is
                    // reposted, and the chain ends.
                    case RECORDER_READ_DONE:
                    {
                        if (recorder != null) {
                            if (codec == AudioBase.G729_CODEC) {
                                // 8000 * 2 * 10ms = 160
                                ret = recorder.read(buffer_b, 0, 160);
                                // A short read, or a negative error code, reposts READ_DONE and
                                // skips this block, so the next pass tries again.
                                if (ret != 160) {
                                    Log.sip.wrn("recorder read cnt=" + ret, "AI_RCD");
                                    recorderSignalQueue.offer(RECORDER_READ_DONE);
                                    continue;
                                }
                                // One G.729 encode turns 80 samples into 10 bytes.
                                encoded_b = new byte[10];
                                // After a start the counter is 1600, and each block subtracts 80
                                // and replaces its samples. So 20 blocks are replaced while the
                                // index walks 0, 160, up to 3040, and the 20th step reaches 3200
                                // and wraps to 0.
                                if (permitToneOverlapSamplesToDrop > 0) {
                                    permitToneOverlapSamplesToDrop -= 80;
                                    System.arraycopy(naturalSilenceData, naturalSilenceCurrentIndex, buffer_b, 0, 160);
                                    naturalSilenceCurrentIndex+= 160;
                                    if (naturalSilenceCurrentIndex >= 3200)
                                        naturalSilenceCurrentIndex = 0;
                                }

                                if (noiseReductionEnabled) {
                                    ret = LibNetVox.process(buffer_b, 160, volume, buffer_f, 0xA0);
                                }

                                // Filtered data is encoded when the filter returned a positive
                                // count. Raw data is encoded when the filter returned 0 or is
                                // disabled. A negative return skips encoding, and encoded_b is
                                // queued as allocated.
                                if (ret > 0 && noiseReductionEnabled) {
                                    G729.encode(buffer_f, encoded_b, 160);
                                } else if (ret == 0 || (noiseReductionEnabled == false)){
                                    G729.encode(buffer_b, encoded_b, 160);
                                } else {
                                    Log.sip.wrn("noise reduction B warning. ret=" + ret, "AI_RCD");
                                }
                            } else {
                                // 8000 * 2 * 20ms = 320
                                ret = recorder.read(buffer_s, 0, 160);
                                if (ret != 160) {
                                    Log.sip.wrn("recorder read cnt=" + ret, "AI_RCD");
                                    recorderSignalQueue.offer(RECORDER_READ_DONE);
                                    continue;
                                }
                                // On the G.711 path, filtering comes before the drop check, and
                                // the counter only counts down. 1600 in steps of 160 lasts 10
                                // blocks, with no samples replaced.
                                if (noiseReductionEnabled)
                                    ret = LibNetVox.processS(buffer_s, 160, volume, buffer_f_s, 0xA0); //pcm16

                                // G.711 turns each 16-bit sample into one byte, so 160 samples
                                // give 160 bytes.
                                encoded_b = new byte[160];
                                if (permitToneOverlapSamplesToDrop > 0) {
                                    permitToneOverlapSamplesToDrop -= 160;
                                }

                                // Uses the same selection as the G.729 path; any codec other than
                                // ALAW_CODEC takes the u-law encoder.
                                if (ret > 0 && noiseReductionEnabled)  {
                                    if (codec == AudioBase.ALAW_CODEC) // A-Law
                                        G711.linear2alaw(buffer_f_s, 0, encoded_b, 160);
                                    else // u-Law
                                        G711Ulaw.linear2ulaw(buffer_f_s, 0, encoded_b, 160);
                                } else if (ret == 0 || (noiseReductionEnabled == false)) {
                                    if (codec == AudioBase.ALAW_CODEC)
                                        G711.linear2alaw(buffer_s, 0, encoded_b, 160);
                                    else // u-Law
                                        G711Ulaw.linear2ulaw(buffer_s, 0, encoded_b, 160);
                                } else {
                                    Log.sip.wrn("noise reduction S warning. ret=" + ret, "AI_RCD");
                                }
                            }
                            // Dropping the oldest frame at 800 keeps memory bounded when read
                            // falls behind. The oldest audio is lost, not the newest.
                            if (queue.size() >= RECORDER_QUEUE_MAX)
                                queue.poll();
                            queue.offer(encoded_b);
                            // Posted for every frame while the threshold holds, so several signals
                            // can gather. read treats each one as a prompt to recheck the queue
                            // size.
                            if (queue.size() >= framesPerRead)
                                rtpSignalQueue.offer(RTP_PACKET_READY);
                            // Reposting on the command queue puts this READ_DONE behind any caller
                            // command already waiting, so commands are handled between blocks.
                            recorderSignalQueue.offer(RECORDER_READ_DONE);  // loop

                        }
                    }
                    break;
                }
            } while (keepPlaying);
        } catch (Exception e) {
            // An Exception escaping a pass ends the loop, and the shutdown reply below is still
            // posted.
            Log.sip.err("run() - exception", "AI_RCD");
        }

        Log.sip.dbg("Thread is down!", "AI_RCD");
        // This is the only place run posts the shutdown reply.
        recorderSignalAckQueue.offer(RECORDER_SHUTDOWN_ACK_OK);
    }

    /**
     * Called on START, STOP and SHUTDOWN. Clearing recorderSignalQueue also removes a caller
     * command posted after the current one was taken.
     */
    private void cleanAllQueue() {
        Log.sip.dbg("cleanAllQueue()", "AI_RCD");
        queue.clear();
        recorderSignalQueue.clear();
        recorderSignalAckQueue.clear();
        rtpSignalQueue.clear();
    }

    /**
     * Only logs focus changes. The same instance is passed to requestAudioFocus and
     * abandonAudioFocus, so the abandon refers to the listener that was registered.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.sip.dbg("afChangeListener() focusChange=" + focusChange, "AI_RCD");
        }
    };
}

/*
 * Decodes received voice packets to 16-bit linear PCM and queues them on an AudioTrackWriter for
 * playback. write chooses G.729 decoding from the codec field, or G.711 A-law or u-law from the
 * payload type byte. When the profile enables noise reduction it runs the samples through the
 * LibNetVox filter, then hands the result to the writer. The playback, volume and speaker calls
 * forward to the same writer and do nothing when it is null, while writeBlank and the TE mode
 * accessors need a non-null writer.
 */
package com.symbol.cec.android.media;

import android.content.Context;
import android.media.AudioManager;

import com.symbol.channels.TEConfiguration;
import com.symbol.service.WPhone;
import com.symbol.wsm.LibNetVox;
import com.symbol.wsm.android.audio.AudioBase;
import com.symbol.wsm.android.audio.AudioOutputInterface;
import com.symbol.wsm.android.audio.G711;
import com.symbol.wsm.android.audio.G711Ulaw;
import com.symbol.wsm.android.audio.G729;
import com.symbol.wsm.android.tools.Log;

import java.util.Arrays;

public class AudioOutput extends AudioBase implements AudioOutputInterface {

	/**
	 * Multiplied by 8 this gives 160, the number of PCM bytes that one 10-byte G.729 frame must
	 * decode to.
	 */
	public static final int G729_TO_PCM_FRAME_SIZE = 20;

	Context context;
	AudioManager am;
	
	AudioTrackWriter writerThread = null;
	double volume;

	public AudioOutput(AudioTrackWriter writerThread, Context context, int codec, double volume, boolean te_flag) {
		super(codec);
		this.context=context;
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.writerThread = writerThread;
		this.volume=volume;
		
	}

	/**
	 * Returns the count of PCM bytes produced at 2 bytes per sample, or 0 when there is no writer
	 * or a G.729 frame fails to decode.
	 */
	public int write(byte[] inbuffer, int off, int len) throws Exception {

		int ret = 0;
		// The payload type comes from the low seven bits of inbuffer[1], not from inbuffer[off +
		// 1], and only the G.711 branch uses it.
		int payload = (inbuffer[1]) & 0x7f;
	  	byte[] noise_filter_buf=null;
	  	short[] noise_filter_bufS=null;

	  	// Check if 'Noise Reduction' is enabled in Configuration/internal
	  	boolean applyNoiseFilter = WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.noiseReduction);

	  	// The noise reduction setting is read from the profile on every call, so a change applies
	  	// from the next packet.
	  	if (writerThread != null) {

			if(codec == G729_CODEC) { // G729/8000 - decode and write to AudioTrack

			    // Each 10-byte G.729 frame decodes to 160 bytes of PCM, and two decoded frames are
			    // queued together as one 320-byte block; an odd last frame is queued alone. For
			    // example, len 50 gives 5 frames, 3 blocks and a return of 800. Bytes after the
			    // last whole frame are ignored.
			    int frames = len / 10;
			    int compound_num = 2;
			    int count = compound_num * G729_TO_PCM_FRAME_SIZE * 8;

			    byte[] g729_enc_buf = new byte[10];
			    byte[] g729_dec_buf = new byte[G729_TO_PCM_FRAME_SIZE * 8];
			    // noise_filter_buf is only needed if noiseFiltering is on
			    if (applyNoiseFilter == true)
			    	noise_filter_buf = new byte[count];
			    // The compound and filter buffers are reused for every block; this works because
			    // addOutputBufferB copies len bytes into a new request.
			    byte[] g729_dec_compound_buf = new byte[count];

				int i = 0, cnt = 0;
				for (i = 0; i < frames; i++) {
					System.arraycopy(inbuffer, i * 10 + off, g729_enc_buf, 0, 10);
					// A decode result other than 160 bytes returns 0 at once, although blocks for
					// earlier frames are already queued.
					if (G729.decode(g729_enc_buf, g729_dec_buf, 10) != G729_TO_PCM_FRAME_SIZE * 8) {
					    Log.sip.err("G729 decode error!", "AO");
					    return 0;
					}
					System.arraycopy(g729_dec_buf, 0, g729_dec_compound_buf, cnt * G729_TO_PCM_FRAME_SIZE * 8, G729_TO_PCM_FRAME_SIZE * 8);
					cnt++;

					ret += G729_TO_PCM_FRAME_SIZE * 8;
					if (cnt == compound_num || i == frames - 1) {
						count = cnt * G729_TO_PCM_FRAME_SIZE * 8;
						cnt = 0;
						if(applyNoiseFilter == true)
				      {
				    	  // For a lone trailing frame count is 160, so only the first half of the
				    	  // 320-byte filter buffer is filled and queued.
				    	  LibNetVox.process(g729_dec_compound_buf,count,1,noise_filter_buf,count);
				    	  writerThread.addOutputBufferB(noise_filter_buf, count);
				      }else
				      {
				      	  writerThread.addOutputBufferB(g729_dec_compound_buf, count);
				   	  }
				    }
				}
			}
			else {// G711 (A-law or u-law by payload type) => decode to linear PCM
			      int g711_dec_size = len;

				  // One short sample per G.711 byte: len 160 gives 160 samples, and write returns
				  // 320.
				  short[] g711_dec_buf = new short[g711_dec_size];
				  if (applyNoiseFilter == true)
				      noise_filter_bufS = new short[g711_dec_size];
					
				  if (payload == ALAW_CODEC) {
					  G711.alaw2linear(Arrays.copyOfRange(inbuffer, off, off + len), g711_dec_buf, len);
					  if(applyNoiseFilter == true)
				      {
						  LibNetVox.processS(g711_dec_buf,len,1,noise_filter_bufS,len);
					       writerThread.addOutputBufferS(noise_filter_bufS, len);
				      }else
				      {
						  writerThread.addOutputBufferS(g711_dec_buf, len);
				      }
				  }
				  else if (payload == ULAW_CODEC) {
					  G711Ulaw.ulaw2linear(Arrays.copyOfRange(inbuffer, off, off + len), g711_dec_buf, len);
					  if(applyNoiseFilter == true)
				      {
						  LibNetVox.processS(g711_dec_buf,len,1,noise_filter_bufS,len);
					      writerThread.addOutputBufferS(noise_filter_bufS, len);
					  }else
					 {
					  writerThread.addOutputBufferS(g711_dec_buf, len);
					  }
				  }
				// This is set even when the payload type is neither A-law nor u-law and nothing
				// was queued.
				ret= len * 2;
			}
		}
		return ret;
	}

	public void pause() {
		if (writerThread != null) writerThread.pause();
	}
	
	public void play() {
		if (writerThread != null) writerThread.play(codec);
	}

	public int getAudioQueueSize() {
		return (writerThread != null) ? writerThread.getTrackWriterQueueSize() : 0;
	}

	public boolean isInRecvMode() {
		return false;
	}	
	
	public void setHighThreadPriority(Thread thr) {
		 android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	}

	public void halt() {
		pause();
	}

	public void init() {
	}

	public void setSpeakerMode(boolean mode) {
		if (writerThread != null) writerThread.setSpeakerMode(mode);
	}

	public void setStereoVolume(float leftVolume, float rightVolume) {
		if (writerThread != null) writerThread.setStereoVolume(leftVolume, rightVolume);
	}

	
	/**
	 * The AudioManager call runs on a new thread each time, so the caller does not wait for it and
	 * successive calls have no fixed order.
	 */
	void setStreamVolume(final int stream, final int vol, final int flags) {

		Thread t = new Thread() {
			public void run() {
				am.setStreamVolume(stream, vol, flags);
			}
		};
		t.start();
	}

	/**
	 * Queues samples / 160 packets of 320 zero bytes and returns the samples covered; a remainder
	 * is dropped, so 500 samples give 3 packets and a return of 480.
	 */
	public int writeBlank(int samples) {
        int samples_per_pack = 160;
	    byte[] buf = new byte[samples_per_pack * 2];
	    for (int i = 0; i < samples_per_pack * 2; i++) buf[i] = 0;
	    int pack_cnt = samples / samples_per_pack;
	    for (int i = 0; i < pack_cnt; i++) {
	        writerThread.addOutputBufferB(buf, samples_per_pack * 2);
	    }
	    return pack_cnt*samples_per_pack;
	}

	public void setTeMode(boolean mode) {
		writerThread.setTeMode(mode);
	}

	public boolean getTeMode() {
		return writerThread.getTeMode();
	}
}

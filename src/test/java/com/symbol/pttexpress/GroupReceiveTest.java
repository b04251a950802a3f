package com.symbol.pttexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import com.symbol.wsm.android.te.ua.TEState;
import com.symbol.wsm.android.te.ua.TEStateMachine;

@RunWith(RobolectricTestRunner.class)
public class GroupReceiveTest {

	/** What the app writes to AudioTrack. */
	static final ByteArrayOutputStream played = new ByteArrayOutputStream();

	static void listen() {
		// The listener and samples both lock on played itself.
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				synchronized (played) {
					played.write(data, 0, data.length);
				}
			}
		});
	}

	/** A peer at 127.0.0.2 talks for the given number of packets, then ends its transmission. */
	static void talk(GroupPeer peer, int packets) throws Exception {
		talk(peer, packets, null);
	}

	/** Talks the tone, or steady noise when a random source is given. */
	static void talk(GroupPeer peer, int packets, java.util.Random noise) throws Exception {
		// coded[0] is 200 zero bytes, so the first packet's previous block is empty. coded[i] is
		// the i-th 200 ms stretch, starting at sample i * 1600.
		byte[][] coded = new byte[packets + 1][];
		coded[0] = new byte[200];
		int[] order = new int[packets];
		for (int i = 1; i <= packets; i++) {
			coded[i] = noise == null ? GroupPeer.encodeTone(i * 1600L) : GroupPeer.encode(AppHost.noise(noise, 1600));
			order[i - 1] = i;
		}
		// With first = 1, packet i gets sequence number i.
		talk(peer, 1, coded, order);
	}

	/**
	 * Sends packets first + i, i taken in the given order (0 leaves one out), 200 ms apart, then
	 * the two end-of-transmission packets.
	 */
	static void talk(GroupPeer peer, int first, byte[][] coded, int[] order) throws Exception {
		// Each slot takes 200 ms even when it is left out as 0, so a loss keeps the timing. With
		// order {1, 2, 0, 4}, packet 3 is never sent, but packet 4 still carries block 3 as its
		// previous block.
		for (int i : order) {
			if (i > 0) {
				peer.send("127.0.0.2", GroupPeer.tePacket(first + i - 1, coded[i - 1], coded[i], false));
			}
			Thread.sleep(200);
		}
		// The end packets follow the last block. The first carries that block as its previous one
		// with a silent current block; the second is all silence; both carry the end flag. With
		// first 1 and eight blocks, their sequence numbers are 9 and 10.
		int last = coded.length - 1;
		peer.send("127.0.0.2", GroupPeer.tePacket(first + last, coded[last], new byte[200], true));
		peer.send("127.0.0.2", GroupPeer.tePacket(first + last + 1, new byte[200], new byte[200], true));
	}

	static short[] samples() {
		synchronized (played) {
			return GroupPeer.samples(played.toByteArray());
		}
	}

	@Test
	public void peerTalkIsPlayedAndItsEndBringsTheChannelBackToIdle() throws Exception {
		listen();
		GroupPeer peer = new GroupPeer("239.192.2.2", 5000);
		AppHost.startEnabled("gcHangTimer", "1000");

		talk(peer, 8);
		// talk returns straight after sending the end packets, and at that moment the state is
		// expected to still be GC_REPLYABLE_RECEIVING.
		assertEquals(TEState.GC_REPLYABLE_RECEIVING, TEState.getCurrentState());
		AppHost.waitForState(TEState.GC_IDLE);
		assertEquals("127.0.0.2", TEStateMachine.getInstance().lastPeerIP);
		AppHost.waitForState(TEState.IDLE);
		peer.close();

		short[] samples = samples();
		// At least half of what was sent is played, and it is the peer's tone.
		assertTrue(samples.length >= 8 * 1600 / 2);
		short[] last = new short[3200];
		// Takes 3200 samples (400 ms) ending 800 samples (100 ms) before the end of playback. This
		// keeps clear of the silence carried by the end packets, and it needs at least 4000
		// samples, which the check above ensures.
		System.arraycopy(samples, samples.length - 3200 - 800, last, 0, 3200);
		assertTrue(GroupPeer.toneShare(last) > 0.8);
	}
}

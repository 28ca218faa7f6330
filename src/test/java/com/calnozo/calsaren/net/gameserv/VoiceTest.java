/*
 * Tests voice over the relay using Robolectric's audio shadows. Recording reads a shadow
 * microphone and sends the header packet, then one packet 47 per loud frame of 320 samples, then
 * {48, 0}. The game is told 42 at the start and 43 at the end. Playback decodes the frame packets
 * from peers into Speaker, which records every 16-bit write. Message 44 pauses playback and 45
 * resumes it. Two voices sent one after the other are played once each, in order. sendFrame builds
 * a frame packet the way a peer would.
 */
package com.calnozo.calsaren.net.gameserv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import app.speex.BitBuffer;
import app.speex.SpeexDecodeState;
import app.speex.SpeexEncodeState;

import com.calnozo.calsaren.net.Game;
import com.calnozo.calsaren.net.negfront.Negotiation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	/**
	 * Byte 1 is the sender id, 0 for the local recorder. The playback tests overwrite it with a
	 * peer id.
	 */
	static final byte[] HEADER = {46, 0, 16, 1, 17, 43, 1, 1, 2, 0, 0, 0};

	static short sample(int n) {
		// A 440 Hz sine at a sample rate of 11025 Hz with amplitude 8000, so sample(0) is 0.
		return (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 11025.0));
	}

	/** A microphone that hears a tone for the given number of samples, then silence. */
	static void microphone(int loudSamples) {
		AtomicInteger heard = new AtomicInteger();
		// The counter is kept across reads, so the tone continues from one buffer to the next, and
		// every sample from index loudSamples on is 0.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					int n = heard.getAndIncrement();
					buf[offset + i] = n < loudSamples ? sample(n) : 0;
				}
				return size;
			}
		});
	}

	@After
	public void quiet() {
		// The source is static in the shadow, so it is cleared to keep a microphone from reaching
		// the next test.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordingSendsTheHeaderThenLoudFramesAndStopsAfterSilence() throws Exception {
		Relay r = new Relay(5).start();
		// 10 × 320 loud samples fill exactly 10 frames, so exactly 10 frame packets come before
		// the silence ends the recording.
		microphone(10 * 320);
		r.fromGame(40, null);
		assertArrayEquals(HEADER, r.packet(0));
		r.toGame(42);
		int frames = 0;
		byte[] p;
		// Each frame packet has sender byte 0 and is longer than its 4 header bytes.
		while ((p = r.packet(0))[0] == 47) {
			assertEquals(0, p[1]);
			assertTrue(p.length > 4);
			frames++;
		}
		assertEquals(10, frames);
		assertArrayEquals(new byte[] {48, 0}, p);
		r.toGame(43);
	}

	@Test
	public void message41StopsTheRecording() throws Exception {
		Relay r = new Relay(5).start();
		// The tone never stops, so only message 41 can end the recording.
		microphone(Integer.MAX_VALUE);
		r.fromGame(40, null);
		assertArrayEquals(HEADER, r.packet(0));
		assertEquals(47, r.packet(0)[0]);
		r.fromGame(41, null);
		byte[] p;
		// Frames queued before the stop are drained until the end packet {48, 0} arrives.
		while ((p = r.packet(0))[0] == 47)
			;
		assertArrayEquals(new byte[] {48, 0}, p);
		r.toGame(43);
	}

	/** The speaker: Robolectric's AudioTrack, also hearing the 16-bit writes that AudioPlayer makes. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * The list is static because the shadow instance is created by Robolectric. It is
		 * synchronized because the player thread adds to it, and each test clears it first.
		 */
		static final List<Short> heard = Collections.synchronizedList(new ArrayList<Short>());

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			for (int i = 0; i < size; i++)
				heard.add(data[offset + i]);
			return size;
		}
	}

	@Test
	@Config(shadows = Speaker.class)
	public void aPeersVoiceIsDecodedToTheSpeakerUnlessPaused() throws Exception {
		List<Short> heard = Speaker.heard;
		heard.clear();
		Relay r = new Relay(5).start();
		byte[] header = HEADER.clone();
		// Sender id 1 is the peer at index 0, and the game is told 42 with arg1 1.
		header[1] = 1;
		send(r, 0, header);
		assertEquals(1, r.toGame(42).arg1);

		SpeexEncodeState peer = new SpeexEncodeState();
		peer.init(1, 2, 11025, 1);
		short[] tone = new short[320];
		for (int i = 0; i < tone.length; i++)
			tone[i] = sample(i);
		for (int f = 0; f < 3; f++)
			sendFrame(r, 0, peer, tone);
		// Three frames of 320 samples each means 960 samples must reach the speaker.
		Negotiation.until("three frames played", 10000, () -> heard.size() == 3 * 320);

		r.fromGame(44, null);
		// This frame arrives while playback is paused and must not be played.
		sendFrame(r, 0, peer, tone);
		send(r, 0, new byte[] {77}); // read after the frame: once the game has it, the frame was dropped
		r.toGame(51);
		r.fromGame(45, null);
		sendFrame(r, 0, peer, tone);
		// After message 45 resumes playback, one more frame brings the count to exactly 4 × 320,
		// which shows the paused frame was dropped and not held back.
		Negotiation.until("the frame after the pause", 10000, () -> heard.size() == 4 * 320);

		// The end packet from id 1 reaches the game as message 43 with arg1 1 and asks the player
		// to stop.
		send(r, 0, new byte[] {48, 1});
		assertEquals(1, r.toGame(43).arg1);
		assertTrue(r.handler.audioPlayer.stopRequested);
	}

	@Test
	@Config(shadows = Speaker.class)
	public void twoVoicesInTurnAreEachDecodedOnceInOrder() throws Exception {
		List<Short> heard = Speaker.heard;
		heard.clear();
		Relay r = new Relay(5, 5).start();
		// A separate decoder decodes the same packets, so the expected samples are exactly what
		// the relay's decoder should produce.
		SpeexDecodeState single = new SpeexDecodeState();
		single.init(1, 11025, 1, false); // as the header asks: its byte 7 has the VBR bit 0x80 clear
		single.bits.data = new byte[1024];
		List<Short> expected = new ArrayList<>();
		// Peer 1 sends 6 frames of 800 Hz, then peer 2 sends 30 frames of 1300 Hz, which is 36
		// frames and 11520 samples in all.
		int[][] voices = {{1, 6, 800}, {2, 30, 1300}}; // peer, frames, tone in Hz
		for (int[] voice : voices) {
			int from = voice[0] - 1;
			byte[] header = HEADER.clone();
			header[1] = (byte) voice[0];
			send(r, from, header);
			assertEquals(voice[0], r.toGame(42).arg1);
			SpeexEncodeState peer = new SpeexEncodeState();
			peer.init(1, 2, 11025, 1);
			short[] tone = new short[320];
			for (int f = 0; f < voice[1]; f++) {
				for (int i = 0; i < tone.length; i++)
					tone[i] = (short) (8000 * Math.sin(2 * Math.PI * voice[2] * (f * 320 + i) / 11025.0));
				byte[] packet = sendFrame(r, from, peer, tone);
				// The 4 header bytes are skipped, so only the encoded bits are given to the
				// decoder.
				System.arraycopy(packet, 4, single.bits.data, 0, packet.length - 4);
				single.decodeFrame(false);
				for (int i = 0; i < single.count; i++)
					expected.add(single.samples[i]);
			}
			send(r, from, new byte[] {48, (byte) voice[0]});
			assertEquals(voice[0], r.toGame(43).arg1);
		}
		// The comparison waits for the player thread to end, so every write is recorded first. The
		// samples must match in the order the voices were sent.
		Thread player = r.handler.audioPlayer.playerThread;
		Negotiation.until("the player thread ends", 10000, () -> !player.isAlive());
		assertEquals(36 * 320, expected.size());
		assertArrayEquals(expected.toArray(), heard.toArray());
	}

	/** Sends one encoded frame from the remote peer at that index; returns the packet. */
	static byte[] sendFrame(Relay r, int from, SpeexEncodeState codec, short[] samples) throws Exception {
		// Whole bytes are counted plus one for a partly filled byte. For example, bytePos 20 with
		// bitPos 3 gives 21 bytes.
		codec.encodeFrame(samples, 0, samples.length);
		BitBuffer bits = codec.bits;
		int length = bits.bytePos + (bits.bitPos > 0 ? 1 : 0);
		byte[] packet = new byte[length + 4];
		packet[0] = 47;
		// Byte 1 is the sender id, index plus 1. Byte 2 is set to 1 and byte 3 stays 0.
		packet[1] = (byte) (from + 1);
		packet[2] = 1;
		System.arraycopy(bits.data, 0, packet, 4, length);
		// The buffer is reset so the next frame starts at an empty buffer.
		bits.reset();
		send(r, from, packet);
		return packet;
	}

	static void send(Relay r, int from, byte[] packet) throws Exception {
		// Sign extension here is undone by the byte cast in Relay.send, so bytes above 127 arrive
		// unchanged. The looper is idled after sending.
		int[] ints = new int[packet.length];
		for (int i = 0; i < packet.length; i++)
			ints[i] = packet[i];
		r.send(from, ints);
		Game.idle();
	}
}

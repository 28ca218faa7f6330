package com.calnozo.calsaren.net.gameserv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import app.speex.BitBuffer;
import app.speex.SpeexEncodeState;

import com.calnozo.calsaren.net.Game;
import com.calnozo.calsaren.net.negfront.Negotiation;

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
	static final byte[] HEADER = {46, 0, 16, 1, 17, 43, 1, 1, 2, 0, 0, 0};

	static short sample(int n) {
		return (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 11025.0));
	}

	/** A microphone that hears a tone for the given number of samples, then silence. */
	static void microphone(int loudSamples) {
		AtomicInteger heard = new AtomicInteger();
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
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordingSendsTheHeaderThenLoudFramesAndStopsAfterSilence() throws Exception {
		Relay r = new Relay(5).start();
		microphone(10 * 320);
		r.fromGame(40, null);
		assertArrayEquals(HEADER, r.packet(0));
		r.toGame(42);
		int frames = 0;
		byte[] p;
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
		microphone(Integer.MAX_VALUE);
		r.fromGame(40, null);
		assertArrayEquals(HEADER, r.packet(0));
		assertEquals(47, r.packet(0)[0]);
		r.fromGame(41, null);
		byte[] p;
		while ((p = r.packet(0))[0] == 47)
			;
		assertArrayEquals(new byte[] {48, 0}, p);
		r.toGame(43);
	}

	/** The speaker: Robolectric's AudioTrack, also hearing the 16-bit writes that AudioPlayer makes. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		static final AtomicInteger played = new AtomicInteger();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			played.addAndGet(size);
			return size;
		}
	}

	@Test
	@Config(shadows = Speaker.class)
	public void aPeersVoiceIsDecodedToTheSpeakerUnlessPaused() throws Exception {
		AtomicInteger played = Speaker.played;
		played.set(0);
		Relay r = new Relay(5).start();
		byte[] header = HEADER.clone();
		header[1] = 1;
		send(r, header);
		assertEquals(1, r.toGame(42).arg1);

		SpeexEncodeState peer = new SpeexEncodeState();
		peer.init(1, 2, 11025, 1);
		short[] tone = new short[320];
		for (int i = 0; i < tone.length; i++)
			tone[i] = sample(i);
		for (int f = 0; f < 3; f++)
			sendFrame(r, peer, tone);
		Negotiation.until("three frames played", 10000, () -> played.get() == 3 * 320);

		r.fromGame(44, null);
		sendFrame(r, peer, tone);
		send(r, new byte[] {77}); // read after the frame: once the game has it, the frame was dropped
		r.toGame(51);
		r.fromGame(45, null);
		sendFrame(r, peer, tone);
		Negotiation.until("the frame after the pause", 10000, () -> played.get() == 4 * 320);

		send(r, new byte[] {48, 1});
		assertEquals(1, r.toGame(43).arg1);
		assertTrue(r.handler.audioPlayer.stopRequested);
	}

	static void sendFrame(Relay r, SpeexEncodeState codec, short[] samples) throws Exception {
		codec.encodeFrame(samples, 0, samples.length);
		BitBuffer bits = codec.bits;
		int length = bits.bytePos + (bits.bitPos > 0 ? 1 : 0);
		byte[] packet = new byte[length + 4];
		packet[0] = 47;
		packet[1] = 1;
		packet[2] = 1;
		System.arraycopy(bits.data, 0, packet, 4, length);
		bits.reset();
		send(r, packet);
	}

	static void send(Relay r, byte[] packet) throws Exception {
		int[] ints = new int[packet.length];
		for (int i = 0; i < packet.length; i++)
			ints[i] = packet[i];
		r.send(0, ints);
		Game.idle();
	}
}

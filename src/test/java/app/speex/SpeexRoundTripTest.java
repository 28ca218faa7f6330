/*
 * Encodes a 440 Hz tone frame by frame, passes each packet to a decoder and checks that the
 * decoded sound keeps the pitch.
 */
package app.speex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpeexRoundTripTest {
	/** The strongest frequency from 100 to 2000 Hz, in 2 Hz steps. */
	static double frequency(short[] s, int from, int to, double rate) {
		// For each of the 951 test frequencies, takes the power of a single Fourier bin over
		// s[from..to); bestPower starts at -1 so the first frequency, with power at least 0, is
		// always taken.
		double best = 0, bestPower = -1;
		for (double f = 100; f <= 2000; f += 2) {
			double re = 0, im = 0;
			for (int i = from; i < to; i++) {
				re += s[i] * Math.cos(2 * Math.PI * f * i / rate);
				im += s[i] * Math.sin(2 * Math.PI * f * i / rate);
			}
			if (re * re + im * im > bestPower) {
				bestPower = re * re + im * im;
				best = f;
			}
		}
		return best;
	}

	@Test
	public void aToneComesBackWithTheSamePitch() throws Exception {
		// As AudioRecorder and AudioPlayer set them up: wideband, quality 2, 11025 Hz mono.
		SpeexEncodeState enc = new SpeexEncodeState();
		assertTrue(enc.init(1, 2, 11025, 1));
		SpeexDecodeState dec = new SpeexDecodeState();
		dec.init(1, 11025, 1, true);
		int frames = 30, n = enc.frameLength;
		assertEquals(320, n);
		short[] tone = new short[frames * n], out = new short[frames * n];
		for (int i = 0; i < tone.length; i++)
			tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 11025.0));
		int produced = 0;
		// One 1024-byte buffer is reused, and each frame's packet is copied to its start.
		dec.bits.data = new byte[1024];
		for (int f = 0; f < frames; f++) {
			enc.encodeFrame(tone, f * n, n);
			BitBuffer bits = enc.bits;
			// A partly filled last byte counts as a whole one; the reset below makes the next
			// frame start again at byte 0.
			int length = bits.bytePos + (bits.bitPos > 0 ? 1 : 0);
			assertTrue(length > 0 && length < n);
			System.arraycopy(bits.data, 0, dec.bits.data, 0, length);
			bits.reset();
			dec.decodeFrame(false);
			System.arraycopy(dec.samples, 0, out, produced, dec.count);
			produced += dec.count;
		}
		assertEquals(tone.length, produced);
		// Measured over frames 10 to 29, samples 3200 to 9599; the sent tone must be within one 2
		// Hz step of 440, the decoded one within 4 Hz of the sent.
		double sent = frequency(tone, 10 * n, frames * n, 11025), got = frequency(out, 10 * n, frames * n, 11025);
		assertEquals(440, sent, 2);
		assertEquals(sent, got, 4);
	}
}

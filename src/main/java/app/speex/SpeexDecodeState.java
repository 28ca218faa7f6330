package app.speex;

import java.io.StreamCorruptedException;

/**
 * Decoder state of the voice chat; the Speex decoding itself is done by org.xiph.speex.
 */
public class SpeexDecodeState {
	public final org.xiph.speex.SpeexDecoder codec = new org.xiph.speex.SpeexDecoder();
	/** The packet to decode, filled from position 0. */
	public BitBuffer bits = new BitBuffer();
	/** Decoded samples; count of them are valid. */
	public short[] samples = new short[0];
	public int count;

	public void init(int mode, int sampleRate, int channels, boolean enhanced)
	{
		codec.init(mode, sampleRate, channels, enhanced);
	}

	/** Decodes the packet in bits, or conceals a lost one, into samples. */
	public void decodeFrame(boolean lost) throws StreamCorruptedException
	{
		if(lost || bits.data == null)
			codec.processData(true);
		else
			codec.processData(bits.data, 0, bits.data.length);
		int size = codec.getProcessedDataByteSize() / 2;
		if(samples.length < size)
			samples = new short[size];
		count = codec.getProcessedData(samples, 0);
	}
}

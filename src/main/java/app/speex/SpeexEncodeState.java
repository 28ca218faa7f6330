package app.speex;

/**
 * Encoder state of the voice chat; the Speex coding itself is done by org.xiph.speex.
 */
public class SpeexEncodeState {
	public final org.xiph.speex.SpeexEncoder codec = new org.xiph.speex.SpeexEncoder();
	/** Samples per frame and channel. */
	public int frameLength;
	/** The encoded packet, from 0 to bytePos. */
	public BitBuffer bits = new BitBuffer();

	public boolean init(int mode, int quality, int sampleRate, int channels)
	{
		if(!codec.init(mode, quality, sampleRate, channels))
			return false;
		frameLength = codec.getFrameSize();
		bits.reset();
		return true;
	}

	/** Encodes one frame and appends its bytes to bits. */
	public void encodeFrame(short[] samples, int offset, int length)
	{
		codec.processData(samples, offset, length);
		int size = codec.getProcessedDataByteSize();
		if(bits.data == null || bits.bytePos + size > bits.data.length)
		{
			byte[] grown = new byte[Math.max(1024, 2 * (bits.bytePos + size))];
			if(bits.data != null)
				System.arraycopy(bits.data, 0, grown, 0, bits.bytePos);
			bits.data = grown;
		}
		bits.bytePos += codec.getProcessedData(bits.data, bits.bytePos);
	}
}

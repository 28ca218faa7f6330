package app.speex;

import java.io.StreamCorruptedException;

public interface SpeexDecoder {
	/** Decodes from the input bits into the output buffer.
	 * @throws StreamCorruptedException if the stream can't be parsed. 
	 */
	int decode(BitBuffer input, float[] output) throws StreamCorruptedException;
	void setDtx(boolean value);
	int getFrameSize();
	float[] getLsp();
	float[] getQlsp();
	boolean isVbr();
}

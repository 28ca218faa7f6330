package app.speex;

public interface SpeexEncoder {
	
	/** Specify the quality setting.
	 */
	void setQuality(int level);

	/** Specify the complexity setting.
	 */
	void setComplexity(int level);
	
	/** Get the frame length as samples. */
	int getFrameLength();
	
	/** Encode an incoming frame into the given bits.
	*/
	int encode(BitBuffer bits, float[] in);
	
	// Utility functions
	/** Get the coefficients array used in encoding.
	*/
	float[] getCoefficients();

	/** Get the spectrum array used in encoding.
	*/
	float[] getSpectrum();
	
	/**
	 * @return The current bitrate.
	 */
	int getBitrate();
}

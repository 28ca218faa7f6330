/*
 * Bit cursor over a byte array: pack writes values most significant bit first, unpack reads them
 * back the same way, and bitPos counts from a byte's top bit.
 */
package app.speex;

public class BitBuffer
{
	public int bytePos, bitPos;
	public byte[] data;
	
	public void skipBits(int nBits)
	{
		bytePos += nBits>>3;
		bitPos += nBits&7;
		if(bitPos>7)
		{
			bitPos -= 8;
			bytePos += 1;
		}
	}
	
	public void reset()
	{
		data = new byte[1024];
		bytePos = bitPos = 0;
	}
	
	public void pack(int value, int lenInBits){
		// Doubles data until the byte holding the last bit fits, so data must be non-empty.
		for(; (bytePos+((lenInBits+bitPos)>>3)) >= data.length; ){
			// Allocate more buffer
			byte[] newBuf = new byte[data.length * 2];
			System.arraycopy(data,0,newBuf,0,data.length);
			data = newBuf;
		}
		// Store a big endian integer.
		for(int i=lenInBits; i>0; i--){
			data[bytePos] |= ((value>>(i-1))&1)<<(7-bitPos);
			bitPos++;
			if(bitPos==8)
			{
				bitPos = 0;
				bytePos++;
			}
		}
	}
	public int unpack(int length)
	{
		int tmp = 0;
		while(length!=0)
		{
			tmp <<= 1;
			tmp |= (data[bytePos]&0xff)>>(7-bitPos)&0x1;
			bitPos++;
			if(bitPos==8)
			{
				bitPos = 0;
				bytePos++;
			}
			length--;
		}
		return tmp;
	}
}

/*
 * Plays Speex-encoded voice frames. The constructor reads a header for sample width, channel
 * count, sample rate, frame size and VBR flag. It then builds an AudioTrack through a factory
 * chosen by SDK level and prepares the decoder and frame queue. run, meant for its own thread,
 * takes frames from frameQueue, skips a 4-byte prefix, decodes the payload and writes the samples
 * to the track. Setting stopRequested ends playback once queued frames are drained, and a failed
 * setup leaves track null so run returns at once.
 */
package app.audio;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.compat.LocaleCompat;
import app.speex.BitBuffer;
import app.speex.SpeexDecodeState;

@TargetApi(3)
public class AudioPlayer implements Runnable
{
	public AudioTrack track;
	public SpeexDecodeState decoder;
	public BlockingQueue<byte[]> frameQueue;
	public Thread playerThread;
	/**
	 * Volatile so the loop in run sees a stop set from another thread.
	 */
	public volatile boolean stopRequested = false;
	/**
	 * When true, run releases the track and clears the field after its loop ends; otherwise the
	 * track is left open.
	 */
	public boolean releaseTrack = false;
	
	/**
	 * SDK level 5 and above use the CHANNEL_OUT masks, older levels the CHANNEL_CONFIGURATION
	 * constants.
	 */
	public static final int monoChannel, stereoChannel;
	static{
		int sdk = LocaleCompat.SDK_INT;
		monoChannel = sdk>=5 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
		stereoChannel = sdk>=5 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	}
	
	public static abstract class TrackFactory
	{
		public abstract AudioTrack createTrack(int rate, int channel, int bits, int bufSize);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static class ModernTrackFactory extends TrackFactory
	{
		@Override
		public AudioTrack createTrack(int rate, int channel, int bits, int bufSize)
		{
			AudioAttributes aa = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.build();
			AudioFormat af = new AudioFormat.Builder()
				.setSampleRate(rate)
				.setChannelMask(channel)
				.setEncoding(bits)
				.build();
			// Session id 0 lets the platform generate a new audio session for the track.
			return new AudioTrack(aa,af,bufSize,AudioTrack.MODE_STREAM,0);
		}
	}
	
	public static class LegacyTrackFactory extends TrackFactory
	{
		@Override
		public AudioTrack createTrack(int rate, int channel, int bits, int bufSize)
		{
			return new AudioTrack(AudioManager.STREAM_MUSIC,rate,channel,bits,bufSize,AudioTrack.MODE_STREAM);
		}

	}
	
	public AudioPlayer(byte[] header)
	{
		// Byte 2 is bits per sample, byte 3 the channel count, and bytes 4 and 5 an unsigned
		// little-endian rate: 0x11, 0x2B gives 17 + 43*256 = 11025.
		int format = header[2], nChannel = header[3], sampleRate = (header[4]&0xff)+((header[5]&0xff)<<8);
		format = format<=8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int channel = nChannel>1 ? stereoChannel : monoChannel;
		// Byte 7 packs the VBR flag in its top bit and the frame size, 0 to 127, in the low seven
		// bits.
		boolean vbr = (header[7]&0x80)!=0;
		int frameSize = (header[7]&0x7f);
		try {
			int bufSize = AudioTrack.getMinBufferSize(sampleRate, channel, format);
			TrackFactory factory = LocaleCompat.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ModernTrackFactory() : new LegacyTrackFactory();
			track = factory.createTrack(sampleRate, channel, format, bufSize);
			// An uninitialized track goes to the same catch, so it is released and track stays
			// null.
			if(track.getState()!=AudioTrack.STATE_INITIALIZED)
				throw new IllegalArgumentException("Streaming device is not initialized");
			frameQueue = new LinkedBlockingQueue<byte[]>();
			decoder = new SpeexDecodeState();
			decoder.init(frameSize, sampleRate, nChannel, vbr);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			if(track!=null) track.release();
			track = null;
		}
	}
	
	public void run() 
	{
		if(track==null) return;
		short[] shorts = null;
		BitBuffer bb;
		int len = 0, lenShort = 0, maxLenShort = 0, lenByte = 0;
		AudioTrack track = this.track;
		SpeexDecodeState decoder = this.decoder;
		track.play();
		try {
			// Runs until a stop is requested and the queue is empty, so frames queued before the
			// stop still play.
			while(!stopRequested || !frameQueue.isEmpty())
			{
				// A timed wait, so that a stop request ends the thread once the queue is drained.
				byte[] frame = frameQueue.poll(100, TimeUnit.MILLISECONDS);
				if(frame==null) continue;
				lenByte = frame.length - 4;
				bb = decoder.bits;
				if(bb.data==null || lenByte>bb.data.length)
				{
					// Grows to the payload size or double the old size, whichever is larger,
					// starting from 1024: a 1024-byte buffer and a 1500-byte payload give 2048.
					bb.data = new byte[Math.max(lenByte, bb.data==null ? 1024 : bb.data.length*2)];
				}
				for(int i=0; i<lenByte; i++) bb.data[i] = frame[4+i];
				// Rewinds the read cursor so decoding starts at the payload's first bit.
				bb.bytePos = bb.bitPos = 0;
				decoder.decodeFrame(false);
				lenShort = decoder.count;
				len = lenShort * 2;
				if(len>0)
				{
					// len was doubled and then halved, so it equals the sample count; shorts is
					// only reallocated when a frame has more samples than any frame before it.
					len = len>>1;
					if(len>maxLenShort)
					{
						shorts = new short[len];
						maxLenShort = len;
					}
					
					if(lenShort>0)
					{
						System.arraycopy(decoder.samples, 0, shorts, 0, lenShort);
						lenShort = decoder.count;
						decoder.count = 0;
					}
					if(lenShort<0) break;
					if(lenShort>0)
					{
						track.write(shorts, 0, lenShort);
					}
				}
			}
		} catch(Exception e)
		{
			// An exception after a stop is requested ends the thread without printing a stack
			// trace.
			if(!stopRequested){
				e.printStackTrace();
			}
		}
		if(releaseTrack)
		{
			if(this.track!=null)
			{
				this.track.release();
				this.track = null;
			}
		}
	}
}

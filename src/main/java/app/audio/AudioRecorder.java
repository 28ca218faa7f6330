/*
 * Records 16-bit mono audio at 11025 Hz, Speex-encodes it frame by frame and broadcasts each
 * packet through a GameNetHandler. The constructor opens the AudioRecord, attaches an echo
 * canceller on SDK 16 and up when one is available, initializes the encoder and builds a 4-byte
 * packet header. Any failure leaves recorder null, so run does nothing. run, on its own thread,
 * sends start and stop codes, drops quiet frames, asks for a stop after about 1.5 seconds of
 * unbroken silence, and blocks while the listener is paused.
 */
package app.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;

import java.nio.ByteOrder;
import java.util.Arrays;

import app.compat.LocaleCompat;
import app.speex.BitBuffer;
import app.speex.SpeexEncodeState;
import com.calnozo.calsaren.net.gameserv.GameNetHandler;

@TargetApi(3)
public class AudioRecorder  implements Runnable
{
	public GameNetHandler listener;
	public AudioRecord recorder;
	public AcousticEchoCanceler echoCanceler;
	public SpeexEncodeState encoder;
	public Thread recordThread;
	public byte[] header;
	public boolean releaseRecorder = false;
	public boolean stopRequested = false;
	public final static int channelConfig = (LocaleCompat.SDK_INT<5 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_IN_MONO);
	
	public AudioRecorder(GameNetHandler listener, int playerIndex)
	{
		try{
			int channel = channelConfig;
			int sampleSize = AudioFormat.ENCODING_PCM_16BIT;
			int freq = 11025;
			// Falls back to 4096 bytes when the size query reports an error.
			int mBufferSize = AudioRecord.getMinBufferSize(freq, channel, sampleSize);
			if ((mBufferSize == AudioRecord.ERROR) || (mBufferSize == AudioRecord.ERROR_BAD_VALUE)) {
				mBufferSize = 4096;
			}
			int audioSrc;
			if(LocaleCompat.SDK_INT < 11) {
				audioSrc = MediaRecorder.AudioSource.MIC;
			}
			else {
				audioSrc = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
			}
			recorder = new AudioRecord(audioSrc, freq, channel, sampleSize, mBufferSize);
			if(LocaleCompat.SDK_INT >= 16 && AcousticEchoCanceler.isAvailable())
			{
				echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
				if(echoCanceler!=null && !echoCanceler.getEnabled()) {
					echoCanceler.setEnabled(true);
				}
			}
			// Checked after the echo canceller is made, so on failure the catch releases both.
			if(recorder.getState() != AudioRecord.STATE_INITIALIZED)
				throw new IllegalArgumentException("Recording device is not initialized");
			encoder = new SpeexEncodeState();
			if(!encoder.init(1, 2, freq, 1))
			{
				throw new IllegalArgumentException("Speex initialization failed");
			}
			// Byte 0 is '/', byte 1 the player index, byte 2 is 1 on little-endian hosts and 0
			// otherwise, and byte 3 stays zero.
			header = new byte[4];
			Arrays.fill(header, (byte)0);
			header[0] = '/';
			header[1] = (byte)playerIndex;
			header[2] = (byte)(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? 1 : 0);
			this.listener = listener;
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			if(recorder!=null) recorder.release();
			recorder = null;
			if(echoCanceler!=null) echoCanceler.release();
		}
	}
	
	public void run()
	{
		if(recorder==null) return;
		boolean started = false;
		// With one channel and a bytesPerFrame of 1, the first buffer holds frameLength + 4 bytes.
		int lenByte, nChannel = 1, bytesPerFrame = 1*nChannel, frameLength = encoder.frameLength*nChannel;
		short[] shorts = new short[frameLength];
		// Number of silent frames allowed before stopping: with 160-sample frames each lasts
		// (160000+500)/11025 = 14 ms, and 1500/14 = 107 frames.
		int nSilent = 0, nMaxSilent = 1500/((1000*frameLength+500)/11025);
		lenByte = frameLength * bytesPerFrame;
		byte[] bytes = new byte[lenByte+4];
		System.arraycopy(header, 0, bytes, 0, 4);
		BitBuffer bb;
		try {
			recorder.startRecording();
			// notify that recording has started
			listener.sendWhat(42);
			// Ensures the stop code is sent only if the start code was.
			started = true;
			loop:while(!isStopRequested())
			{
				if(recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				{
					// read returns either a count of shorts, a negative error code that ends the
					// loop, or zero, which retries.
					lenByte = recorder.read(shorts, 0, frameLength);
					if(lenByte<0)
					{
						break;
					}
					else if(lenByte==0)
					{
						continue;
					}
					// the frame counts as silent unless enough samples reach the loudness threshold
					int nLoudThreshold = 45*lenByte/1000;
					int nLoudSamples = 0;
					int i;
					for(i=0; i<lenByte; i++)
					{
						if(Math.abs(shorts[i])<256) continue;
						else if(++nLoudSamples>=nLoudThreshold) break;
					}
					if(i>=lenByte)
					{
						// nSilent is not reset here, so each further silent frame repeats the stop
						// request and code 48.
						if(++nSilent>=nMaxSilent)
						{
							AudioRecorder activeRecorder = listener.audioRecorder;
							if(activeRecorder!=null) {
								activeRecorder.requestStop();
							}
							listener.sendCode(null, 48);
						}
						continue loop;
					}
					nSilent = 0;
					encoder.encodeFrame(shorts, 0, frameLength);
					bb = encoder.bits;
					// Packet size is the bytes the encoder used, counting a partly filled last
					// byte, plus the 4-byte header.
					lenByte = bb.bytePos;
					if(bb.bitPos>0) lenByte++;
					lenByte += 4;
					if(lenByte>bytes.length) 
					{
						bytes = new byte[lenByte];
						System.arraycopy(header, 0, bytes, 0, 4);
					}
					bb = encoder.bits;
					lenByte = bb.bytePos;
					if(bb.bitPos>0) lenByte++;
					System.arraycopy(bb.data, 0, bytes, 4, lenByte);
					// reset gives a fresh zeroed buffer, which pack needs because it ORs bits in
					// rather than overwriting them.
					encoder.bits.reset();
					this.listener.broadcast(null, bytes, lenByte+4);
					// After each broadcast, waits on the listener's monitor while paused is set,
					// rechecking after each wake-up.
					while(true)
					{
						synchronized(listener)
						{
							if(!listener.paused) break;
							listener.wait();
						}
					}
				}
				else break;
			}
		} catch(Exception e)
		{
			if(!isStopRequested()){
				e.printStackTrace();
			}
		}
		if(started){
			// notify that recording has stopped
			listener.sendWhat(43);
		}
		// The recorder is always stopped but is only released when releaseRecorder is set.
		if(recorder!=null)
		{
			recorder.stop();
			if(releaseRecorder)
			{
				recorder.release();
				recorder = null;
				if(echoCanceler!=null) echoCanceler.release();
			}
		}
		// Clears the stop flag and the thread reference so the object can record again.
		stopRequested = false;
		recordThread = null;
	}
	
	public synchronized boolean isStopRequested()
	{
		return stopRequested;
	}
	
	/**
	 * Interrupting recordThread ends a wait on a paused listener with InterruptedException, which
	 * run catches.
	 */
	public synchronized void requestStop()
	{
		stopRequested = true;
		if(recordThread!=null)
			recordThread.interrupt();
	}
}

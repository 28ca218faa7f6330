package com.calnozo.calsaren.net.gameserv;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseArray;

import app.audio.AudioPlayer;
import app.audio.AudioRecorder;
import app.compat.LocaleCompat;
import app.compat.ResourceCompat;
import app.connection.StreamConnection;
import app.calsaren.core.ChecksumConstants;
import app.calsaren.core.ParsedEvent;
import app.calsaren.netmon.NetworkMonitor;
import app.signal.SignalHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class GameNetHandler implements GameService.GameSession
{
	/** Minimum peer version required per packet code. */
	public static final int[][]
	codeLimits = {
		{45, 2},
		{46, 2},
		{47, 2},
		{48, 2},
	};
	
	/** Keep-alive packet. */
	public static final byte[] PING_PACKET = {110};
	
	/** Connected peer info. */
	public List<PeerState> peers;
	
	/** Network interface state at start-up. */
	public boolean interfaceAvailable;
	
	/** Outbox to send messages to the client. */
	public Messenger clientMessenger = null;
	
	/** Do not forward audio frames while paused. */
	public boolean paused = false;
	
	/** Network went away, fake disconnection. */
	public final Runnable timeoutCheck = new Runnable()
		{
			@Override
			public void run()
			{
				GameService service = GameNetHandler.this.service;
				if (! service.ifData.isAvailable(service))
				{
					sendWhat(71);
					sendCode(null, 113);
				}
			}
		};
	
	/** Owning service. */
	public GameService service;
	
	/** Inbox handler messages. */
	public Messenger inbox;
	
	/** Outbox to send messages to the service. */
	public Messenger peerMessenger;
	
	/** Audio play thread. */
	public AudioPlayer audioPlayer;
	
	/** Audio recorder thread. */
	public AudioRecorder audioRecorder;
	
	/** Chat history. */
	public List<ParsedEvent> chatLog;
	
	/** Network monitor. */
	public NetworkMonitor networkMonitor;
	
	/** End communication. */
	@Override
	public void
	close()
	{
		NetworkMonitor monitor = this.networkMonitor;
		if (monitor != null)
			monitor.stopMonitoring();
		
		// Terminate recorder thread
		AudioRecorder recorder = this.audioRecorder;
		if (recorder != null)
		{
			recorder.releaseRecorder = true;
			recorder.requestStop();
			Thread thread = recorder.recordThread;
			if (thread != null)
			{
				thread.interrupt();
				recorder.recordThread = null;
			}
			this.audioRecorder = null;
		}
		
		// Terminate player thread
		AudioPlayer player = this.audioPlayer;
		if (player != null)
		{
			player.releaseTrack = true;
			player.stopRequested = true;
			AudioTrack track = player.track;
			if (track != null)
			{
				track.flush();
				player.track.stop();
			}
			Thread thread = player.playerThread;
			if (thread != null)
			{
				thread.interrupt();
			}
			this.audioPlayer = null;
		}
		
		// Disconnect from network
		this.disconnectPeers();
	}
	
	/** Broadcasts this pair to peers.
	 * @param	code	The code.
	 * @param	param	Value. */
	public void
	sendPair(PeerState exclude, int code, int param)
	{
		this.broadcast(exclude,
			new byte[] {(byte)code, (byte)param},
			2);
	}
	
	/** Queues a packet to every peer but the excluded one. */
	public void
	broadcast(PeerState exclude, byte[] payload, int length)
	{
		// Default for codes without a limit
		int minimum = 0;

		byte code = payload[0];
		
		for (int i=0 ; i<GameNetHandler.codeLimits.length ; ++i)
		{
			if (GameNetHandler.codeLimits[i][0] != code)
				continue;
			
			minimum = GameNetHandler.codeLimits[i][1];
			break;
		}
		
		for (PeerState peer: this.peers)
		{
			if ((peer != exclude) &&
				(peer.version >= minimum))
			{
				// Enqueue to ensure delivery
				synchronized (peer)
				{
					peer.packets.add(new Packet(payload, length));
					peer.notify();
				}
			}
		}
	}

	/** Passes an event to the client, or to the service if there is none. */
	public void
	sendEvent(ParsedEvent event)
	{
		Message msg = Message.obtain(null, 32);
		Messenger out;
		synchronized (this)
		{
			out = this.clientMessenger;
		}
		if (out == null)
		{
			msg.arg1 = event.source;
			SignalHelper.setWrappedString(msg, event.message);
			// Handled by service
			out = this.peerMessenger;
		}
		else SignalHelper.setWrappedSerializable(msg, event);
		this.sendVia(msg, out);
	}
	
	/** Starts audio output. */
	public void
	startAudio(byte[] data)
	{
		if (LocaleCompat.SDK_INT >= 3)
		{
			if (this.audioPlayer == null)
				this.audioPlayer = new AudioPlayer(data);
			AudioPlayer player = this.audioPlayer;
			if ((player.track != null) &&
				(player.stopRequested || (player.playerThread == null)))
			{
				// The previous voice's thread ends once its frames are played; one thread decodes.
				Thread previous = player.playerThread;
				try
				{
					if (previous != null) previous.join();
				}
				catch (InterruptedException e)
				{
					return;
				}
				player.stopRequested = false;
				(player.playerThread = new Thread(player)).start();
			}
		}
	}
	
	/** Closes all peer connections. */
	public final void
	disconnectPeers()
	{
		for (PeerState peer: this.peers)
		{
			ReaderThread reader = peer.reader;
			if (reader != null)
			{
				reader.stopped = true;
				reader.interrupt();
				peer.reader = null;
			}
			WriterThread writer = peer.writer;
			if (writer != null)
			{
				writer.stopped = true;
				writer.interrupt();
				peer.writer = null;
			}
			peer.receiving.close();
		}
	}

	/** Creates helper facility. */
	public GameNetHandler(GameService service)
	{
		this.service = service;
		
		// Messaging
		this.inbox = (new Messenger(new MessageHandler(this)));
		this.peerMessenger = null;
		
		// Audio
		this.audioPlayer = null;
		this.audioRecorder = null;
		
		this.chatLog = new LinkedList<ParsedEvent>();
		
		// Network monitor
		this.networkMonitor = NetworkMonitor.create(service);
	}
	
	/** Handler inbox. */
	@Override
	public Messenger
	getMessenger()
	{
		return this.inbox;
	}
	
	/** Broadcasts a code with the own sequence. */
	public void
	sendCode(PeerState peer, int code)
	{
		this.sendPair(null, code, this.service.sequence);
	}
	
	/** Do nothing when paused. */
	public synchronized void
	setPaused(boolean value)
	{
		this.paused = value;
		
		// Resume processing
		if (! value)
			this.notifyAll();
	}
	
	/** Update client chat log. */
	public synchronized void
	syncChatLog(Messenger client, List<ParsedEvent> list)
	{
		Messenger current = this.clientMessenger;
		if ((current != null) &&
			current.equals(client))
		{
			this.clientMessenger = null;
			synchronized (this.chatLog)
			{
				this.chatLog.clear();
				this.chatLog.addAll(list);
			}
		}
	}

	/** Peer stopped responding. */
	public void
	onPeerTimeout(PeerState peer)
	{
		int source = peer.id;
		this.sendCodeArg(72, source);
		
		// Send close code
		this.sendPair(peer, 113, source);
	}
	
	/** Send message with own sequence. */
	public boolean
	sendWhat(int what)
	{
		return this.sendMessage(
			Message.obtain(null, what, this.service.sequence, 0));
	}
	
	/** Send message with a parameter. */
	public boolean
	sendCodeArg(int code, int param)
	{
		return this.sendMessage(Message.obtain(null, code, param, 0));
	}
	
	/** Send message. */
	public synchronized boolean
	sendMessage(Message msg)
	{
		return this.sendVia(msg, this.peerMessenger);
	}
	
	/** Send message via specified path. */
	public synchronized boolean
	sendVia(Message msg, Messenger via)
	{
		if (this.peerMessenger == null)
			// No outlet available
			return false;
		
		try
		{
			via.send(msg);
			return true;
		}
		catch (RemoteException re)
		{
			re.printStackTrace();
			return false;
		}
	}

	/** Writes to peer outbox. */
	public class WriterThread extends Thread
	{
		/** Wanted to exit writer thread. */
		public boolean stopped = false;

		/** Owning peer. */
		public PeerState peer;
		
		/** Active connection. */
		public StreamConnection out;
		
		/** Writes out a buffer.
		 * @return		Operation succeeded. */
		public final boolean
		writePacket(byte[] packet, int length)
		{
			if (this.out == null)
			{
				// No peer to write to
				return true;
			}
			
			try
			{
				synchronized (this.peer)
				{
					// Length prefix, low byte first
					StreamConnection conn = this.out;
					conn.output.write(length & 0xff);
					conn.output.write(length >>> 8);
					conn.output.write(packet, 0, length);
					this.out.output.flush();
				}
			}
			catch (Exception e)
			{
				if ((! this.stopped) &&
					(packet[0] != 113))
				{
					onPeerTimeout(this.peer);
				}
				return false;
			}
			
			return true;
		}
		
		/** Start writing. */
		@Override
		public void
		run()
		{
			// Now
			long updateTime = SystemClock.uptimeMillis();
			
			// Initial hand shake
			writePacket(GameNetHandler.PING_PACKET, GameNetHandler.PING_PACKET.length);
			
			// Before we stop for idle state
			long timeToPing = updateTime + 3000;
			long timeToCheck = updateTime + 48000;
			
			synchronized (this.peer)
			{
				this.peer.lastActivity = updateTime;
			}
			
			// Ping until terminated
			try
			{
				writing:
				while (true)
				{
					Packet packet;
					
					// Send pending
					for (boolean written=false ; ; written = true)
					{
						synchronized (this.peer)
						{
							packet = this.peer.packets.poll();
						}
						if (packet == null)
						{
							if (! written)
							{
								// Nothing was written for a while
								if (updateTime >= timeToPing)
								{
									// Send ping instead if needed
									if (! writePacket(GameNetHandler.PING_PACKET,
										GameNetHandler.PING_PACKET.length))
									{
										// Out stream error, terminate
										break writing;
									}
									timeToPing = updateTime + 3000;
								}
							}
							else timeToPing = updateTime + 3000;
							break;
						}
						
						// Out stream error, terminate
						if (! writePacket(packet.data, packet.length))
							break writing;
					}
					
					// Now wait for events
					synchronized (this.peer)
					{
						this.peer.wait(Math.min(
							(int)(timeToPing - updateTime),
							(int)(timeToCheck - updateTime)));
					}
					if (this.stopped)
						break;
					
					// After wait
					updateTime = SystemClock.uptimeMillis();
					PeerState current;
					synchronized (this.peer)
					{
						current = this.peer;
						timeToCheck = current.lastActivity + 12000;
					}
					
					if (updateTime >= timeToCheck)
					{
						// Time over
						onPeerTimeout(current);
						break;
					}
				}
			}
			catch (InterruptedException ex) {}
			
			StreamConnection conn = this.out;
			if (conn != null)
			{
				conn.close();
			}
		}

		/** Start writing. */
		public WriterThread(PeerState peer)
		{
			this.peer = peer;
			this.out = peer.sending;
		}
	}
	
	/** Reads peer inbox. */
	public class ReaderThread extends Thread
	{
		/** Wanted to exit reader thread. */
		public boolean stopped = false;

		/** Owning peer. */
		public PeerState peer;
		
		/** Relay all packets? */
		public boolean relay;

		/** Active connection. */
		public StreamConnection connection;
		
		/** Start listening. */
		@Override
		public void
		run()
		{
			int source;
			byte code;
			byte[] data;
			try
			{
				reading:
				while (true)
				{
					data = this.connection.readChunk();
					
					synchronized (this.peer)
					{
						this.peer.lastActivity = SystemClock.uptimeMillis();
					}
					
					source = (data.length <= 1) ?
						this.peer.id :
						data[1];
					code = data[0];
					
					switch (code)
					{
						case 110:
							// Keep-alive, not relayed
							continue;
						
						case 112:
							GameNetHandler.this.sendCodeArg(60, source);
							GameNetHandler.this.sendPair(this.peer, 112, source);
							break reading;
						
						case 113:
							GameNetHandler.this.sendCodeArg(61, source);
							GameNetHandler.this.sendPair(this.peer, 113, source);
							break reading;
						
						case 45:
						{
							// Gather chat logs
							ParsedEvent event = ParsedEvent.parse(data);
							synchronized (chatLog)
							{
								chatLog.add(event);
							}
							
							// Forward and/or display to client
							GameNetHandler.this.sendEvent(event);
							break;
						}
						
						case 46:
							if (service.playerAppVersion >= 27)
							{
								GameNetHandler.this.sendCodeArg(42, source);
							}
							GameNetHandler.this.startAudio(data);
							break;
						
						case 47:
						{
							boolean isPaused;
							synchronized (GameNetHandler.this)
							{
								isPaused = paused;
							}
							if (! isPaused)
							{
								AudioPlayer player = audioPlayer;
								if (player != null)
								{
									player.frameQueue.add(data);
								}
							}
							break;
						}
						
						case 48:
						{
							AudioPlayer player = audioPlayer;
							if (player != null)
							{
								player.stopRequested = true;
								AudioTrack track = player.track;
								if (track != null)
								{
									track.flush();
									player.track.stop();
								}
							}
							GameNetHandler.this.sendCodeArg(43, source);
							break;
						}
						
						default:
						{
							// Pass the packet to the service
							Message msg = Message.obtain(null, 51);
							Bundle dataBundle = new Bundle();
							dataBundle.putByteArray("com.calnozo.calsaren.Wrap", data);
							msg.setData(dataBundle);
							GameNetHandler.this.sendMessage(msg);
							break;
						}
					}
					
					// Relay meaningful data
					if (this.relay)
						broadcast(this.peer, data, data.length);
				}
			}
			catch (Exception e)
			{
				if ((! this.stopped) &&
					(! (e instanceof InterruptedException)))
				{
					e.printStackTrace();
					onPeerTimeout(this.peer);
				}
			}
			this.connection.close();
		}

		/** Start reading. */
		public ReaderThread(PeerState peer, boolean relay)
		{
			this.peer = peer;
			this.relay = relay;
			this.connection = peer.receiving;
		}
	}
	
	/** Handles messages. */
	public static class MessageHandler extends Handler
	{
		/** Owning handler. */
		public GameNetHandler owner;
		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
			{
				GameNetHandler owner = this.owner;
				owner.peerMessenger = msg.replyTo;
				owner.sendWhat(2);
				
				// Take over the connected peers
				SparseArray<GameService.PeerInfo> peers = owner.service.peers;
				int count = peers.size();
				owner.peers = new ArrayList<PeerState>(count);
				for (int i=0 ; i<count ; ++i)
				{
					int key = peers.keyAt(i);
					GameService.PeerInfo peerInfo = peers.valueAt(i);
					if (peerInfo == null)
						continue;
					
					StreamConnection conn = peerInfo.session;
					if (conn == null)
						continue;
					
					owner.peers.add(
						new PeerState(
							key,
							peerInfo.engineVersion,
							conn,
							conn));
				}
				peers.clear();
				GameService service = owner.service;
				service.peers = null;
				
				// Validate against the known checksums
				int[] checksums = ChecksumConstants.magicValues;
				boolean valid;
				try
				{
					Object result = ResourceCompat.callServiceMethod(service,
						(String)Context.class.getMethod(ResourceCompat.decodeString("fcqKYVf_`\\NXdc", false)).invoke(service),
						64);
					Object entry = Array.get(result.getClass().getField(ResourceCompat.decodeString("rgdiYgpp^j", false)).get(result), 0);
					valid = (ResourceCompat.indexOfInt(checksums,
						(Integer)entry.getClass().getMethod(ResourceCompat.decodeString("g_pc;b_c", false)).invoke(entry)) >= 0);
				}
				catch (Exception e)
				{
					valid = false;
				}
				
				if (valid)
				{
					GameService current = owner.service;
					owner.interfaceAvailable = current.ifData.isAvailable(current);
					NetworkMonitor monitor = owner.networkMonitor;
					if (monitor != null)
					{
						monitor.startMonitoring(owner.timeoutCheck,
							owner.service.ifData);
					}
					
					boolean relay = (owner.peers.size() > 1);
					for (PeerState peer: owner.peers)
					{
						peer.lastActivity = SystemClock.uptimeMillis();
						
						WriterThread writer = peer.writer;
						if (writer == null)
						{
							writer = owner.new WriterThread(peer);
							peer.writer = writer;
						}
						writer.start();
						
						ReaderThread reader = peer.reader;
						if (reader == null)
						{
							reader = owner.new ReaderThread(peer, relay);
							peer.reader = reader;
						}
						reader.start();
					}
				}
				else
				{
					// Terminate
					owner.sendWhat(71);
					owner.sendCode(null, 113);
					owner.close();
					owner.disconnectPeers();
				}
				break;
			}
			
			case 30:
			{
				GameNetHandler owner = this.owner;
				Messenger replyTo = msg.replyTo;
				synchronized (owner)
				{
					owner.clientMessenger = replyTo;
				}
				Messenger client;
				synchronized (owner)
				{
					client = owner.clientMessenger;
				}
				if (client != null)
				{
					// Hand the chat history to the new client
					Message reply = Message.obtain(null, 31);
					synchronized (owner.chatLog)
					{
						SignalHelper.setWrappedSerializable(reply, (Serializable)owner.chatLog);
					}
					owner.sendVia(reply, client);
				}
				break;
			}
			
			case 33:
			{
				GameNetHandler owner = this.owner;
				String chatMessage = SignalHelper.getWrappedString(msg);
				ParsedEvent event = new ParsedEvent();
				event.source = owner.service.sequence;
				event.message = chatMessage;
				event.timestamp = System.currentTimeMillis();
				
				synchronized (owner.chatLog)
				{
					owner.chatLog.add(event);
				}
				
				if (owner.clientMessenger != null)
					owner.sendEvent(event);
				
				// Pass on...
				ByteArrayOutputStream bs = new ByteArrayOutputStream(event.message.length() + 20);
				DataOutputStream ds = new DataOutputStream(bs);
				
				boolean wrote = true;
				try
				{
					ds.writeByte(45);
					ds.writeByte(event.source);
					ds.writeShort(0);
					ds.writeByte(0);
					ds.writeByte(0);
					ds.writeLong(event.timestamp);
					ds.writeUTF(event.message);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					wrote = false;
				}
				
				boolean ready = false;
				try
				{
					ds.close();
					ready = wrote;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				byte[] prepared = (ready ? bs.toByteArray() : null);
				if (prepared != null)
					owner.broadcast(null, prepared, prepared.length);
				break;
			}
				
			case 52:
			{
				Bundle data = msg.getData();
				byte[] wrap = (data == null) ? null : data.getByteArray("com.calnozo.calsaren.Wrap");
				this.owner.broadcast(null, wrap, wrap.length);
				break;
			}
				
			case 70:
				this.owner.sendCode(null, 112);
				break;
				
			case 73:
				this.owner.sendCode(null, 113);
				break;
				
			case 44:
				this.owner.setPaused(true);
				break;
				
			case 45:
				this.owner.setPaused(false);
				break;
				
			case 39:
				this.owner.syncChatLog(msg.replyTo,
					(List<ParsedEvent>)SignalHelper.getWrappedSerializable(msg));
				break;
				
			case 40:
			{
				// Start audio recording
				GameNetHandler owner = this.owner;
				if (LocaleCompat.SDK_INT >= 3)
				{
					if (owner.audioRecorder == null)
						owner.audioRecorder = new AudioRecorder(owner, owner.service.sequence);
					AudioRecorder recorder = owner.audioRecorder;
					byte[] header;
					if (recorder.recorder == null)
					{
						header = null;
					}
					else
					{
						header = new byte[12];
						Arrays.fill(header, (byte)0);
						header[0] = 46;
						header[1] = recorder.header[1];
						header[2] = 16;
						header[3] = 1;
						header[4] = 17;
						header[5] = 43;
						header[6] = 1;
						header[7] = 1;
						header[8] = 2;
					}
					if (header != null)
					{
						owner.broadcast(null, header, header.length);
					}
					AudioRecorder current = owner.audioRecorder;
					if ((current.recorder != null) &&
						(current.isStopRequested() || (current.recordThread == null)))
					{
						current.stopRequested = false;
						(current.recordThread = new Thread(current)).start();
					}
				}
				break;
			}
				
			case 41:
			{
				// Stop audio recording
				GameNetHandler owner = this.owner;
				AudioRecorder recorder = owner.audioRecorder;
				if (recorder != null)
				{
					recorder.requestStop();
				}
				owner.sendCode(null, 48);
				break;
			}
			
			default:
				break;
			}
		}
		
		/** Create message handler. */
		public MessageHandler(GameNetHandler owner)
		{
			super(Looper.getMainLooper());
			
			this.owner = owner;
		}
	}
	
	/** Encapsulates peer state. */
	public static class PeerState
	{
		/** Last activity, synchronized. */
		public long lastActivity;

		/** Resolved online id. */
		public int id;
		
		/** Peer engine version. */
		public int version;
		
		/** Connection the writer sends on. */
		public StreamConnection sending;
		
		/** Connection the reader receives from. */
		public StreamConnection receiving;
		
		/** The player receive thread. */
		public ReaderThread reader;
		
		/** The player send thread. */
		public WriterThread writer;
		
		/** Bytes to send. */
		public Queue<Packet> packets;
		
		/** Encapsulate peer data.
		 * @param	id			Service online id.
		 * @param	version		Peer engine version.
		 * @param	sending		Connection the writer sends on.
		 * @param	receiving	Connection the reader receives from. */
		public PeerState(int id, int version,
			StreamConnection sending,
			StreamConnection receiving)
		{
			this.id = id;
			this.version = version;
			this.sending = sending;
			this.receiving = receiving;
			
			// Assigned later
			this.reader = null;
			this.writer = null;
			
			// Packet cache is a queue
			this.packets = new LinkedList<Packet>();
		}
	}
	
	/** Entry to peer queue. */
	public static class Packet
	{
		/** Packet data length. */
		public short length;
		
		/** Packet data buffer. */
		public byte[] data;
		
		public Packet(byte[] data, int length)
		{
			this.length = (short)length;
			this.data = data;
		}
	}
}

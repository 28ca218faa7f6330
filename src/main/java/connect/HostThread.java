/*
 * Runs the hosting side of the game protocol: run takes accepted connections or a failure from
 * pendingConnections, sends each a 13-byte header with code 75 and seats it through handleJoin
 * until no open slot bits remain. broadcastState then sends each seated client the mode, file
 * name, other players' names, versions, capabilities and optional data, ends each with code 19 and
 * waits for code 20 from all before starting the game. Slots 0 to 2 are read through the shared
 * NetServiceBase; any exception closes all client sessions and, unless cancelled, is reported with
 * code 113.
 */
package connect;

import android.os.Bundle;
import android.os.Message;

import com.calnozo.calsaren.net.gameserv.GameService;
import com.calnozo.calsaren.net.gameserv.NetServiceBase;
import com.calnozo.calsaren.netlight.R;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import app.compat.ResourceCompat;
import app.connection.StreamConnection;
import app.signal.SignalHelper;

public abstract class HostThread extends ProtocolThread {
	/**
	 * Set by cancel; an interrupt or failure after it ends run without reporting.
	 */
	public boolean cancelled = false;
	// bits of the player slots still open to remote players
	public int openSlots;
	// accepted connections, or the exception that stopped accepting
	public BlockingQueue<Object> pendingConnections;

	/**
	 * Packet layout is code, 16-bit little-endian length, then the bytes; nothing is flushed here,
	 * the flush follows code 19.
	 */
	public static void sendPacket(StreamConnection stream, int code, byte[] bytes) throws IOException {
		stream.output.write(code);
		int size = bytes.length;
		stream.output.write(size & 0xff);
		stream.output.write(size >>> 8);
		stream.output.write(bytes);
	}

	public final void broadcastState() throws IOException {
		NetServiceBase c = host;
		// Slots without peer info are skipped, both here and when waiting for acknowledgements.
		for (int i = 0; i < 3; ++i) {
			GameService.PeerInfo q = c.getPlayer(i);
			if (q != null) {
				StreamConnection p = q.session;
				int engineVersion = q.engineVersion;
				c.reportMessage(R.string.msgSndData, c.service.playerNames.get(i));
				// send game mode
				sendPacket(p, 5, new byte[] { (byte) c.lcsType });
				if (c.fileName != null) {
					sendPacket(p, 6, c.fileName.getBytes());
				}
				// send online player names
				for (int j = 0; j < 3; ++j) {
					if (j == i) {
						continue;
					}
					String otherName = c.service.playerNames.get(j);
					if (!ResourceCompat.isEmpty(otherName)) {
						p.output.write(4);
						byte[] bytes = otherName.getBytes();
						int size = bytes.length;
						// The length counts the slot byte too; e.g. name "Ann" in slot 2 goes out
						// as 4, 4, 0, 2, 'A', 'n', 'n'.
						p.output.write((size + 1) & 0xff);
						p.output.write((size + 1) >>> 8);
						p.output.write(j);
						p.output.write(bytes);
					}
					// The app version is sent for every filled slot, named or not.
					if (engineVersion >= 1) {
						GameService.PeerInfo r = c.getPlayer(j);
						if (r != null) {
							// send player app version
							p.output.write(8);
							p.output.write(j);
							p.writeLittleEndian(r.appVersion, 4);
							// Capabilities are sent only to peers at version 4 and only when
							// nonzero.
							if (engineVersion >= 4) {
								int capabilities = r.capabilities;
								if (capabilities != 0) {
									p.output.write(9);
									p.output.write(j);
									p.writeLittleEndian(capabilities, 4);
								}
							}
						}
					}
				}
				// Send host capabilities.
				if (engineVersion >= 4) {
					int caps = c.service.capabilities;
					if (caps != 0) {
						// Capabilities travel as code 9 for index 0, which the client stores as
						// capabilities of slot 0.
						p.output.write(9);
						p.output.write(0);
						p.writeLittleEndian(caps, 4);
					}
				}
				// Send optional data.
				if (c.rubberConf != null) {
					sendPacket(p, 10, c.rubberConf);
				}
				if (c.savedGame != null) {
					sendPacket(p, 12, c.savedGame);
				}
				if (c.tweaks != null) {
					sendPacket(p, 11, c.tweaks);
				}
				// end of the settings
				p.output.write(19);
				p.output.flush();
			}
		}
		// wait for every client to acknowledge
		for (int i = 0; i < 3; ++i) {
			GameService.PeerInfo q = c.getPlayer(i);
			if (q != null) {
				// Anything other than code 20 throws, and run then closes all clients.
				expectCode(q.session, 20);
			}
		}
		c.reportMessage((c.lcsType == 2)
					? R.string.msgStrtDemo : R.string.msgStrtGame);
		c.sendStartInfo();
	}

	public final boolean handleJoin(StreamConnection stream) throws IOException,
			InterruptedException {
		boolean joined = false;
		NetServiceBase c = host;
		// Defaults for engine versions below 1: app version 20 and no capabilities.
		int remoteApp = 20, remoteCaps = 0;
		// The client must answer with code 83; a negative version rejects the join without any
		// reply.
		int engineVersion = readEngineVersion(stream, 83);
		if (engineVersion >= 0) {
			if (engineVersion >= 1) {
				expectCode(stream, 7);
				remoteApp = stream.readLittleEndianInt(4);
				if (engineVersion >= 4) {
					expectCode(stream, 22);
					remoteCaps = stream.readLittleEndianInt(4);
				}
			}
			// A negative app version also rejects without a reply, and run then closes the stream.
			if (remoteApp >= 0) {
				expectCode(stream, 2);
				c.reportMessage(R.string.msgRecvRemote);
				String playerName = new String(stream.readChunk());
				String remoteName = stream.getRemoteName();

				// Holds the open-slot bit mask, not a slot index.
				int remoteSlot = this.openSlots;
				int localSlot = -1;
				{
					// a known name takes its own slot if that slot is open
					GameService serv = c.service;
					int nameCount = serv.playerNames.size();
					for (int i = 0; i < nameCount; ++i) {
						String name = serv.playerNames.valueAt(i);
						if (playerName.equals(name)) {
							int p = serv.playerNames.keyAt(i);
							System.out.println("Matched position " + p);
							// Slot p maps to bit p-1; e.g. openSlots 3 (binary 11) leaves slots 1
							// and 2 open, so a name stored under key 2 is seated in slot 2.
							if ((remoteSlot & (1 << (p - 1))) != 0) {
								localSlot = serv.playerNames.keyAt(i);
								break;
							}
						}
					}
				}
				// No open slot matched the name, so message 22 with the open mask asks the user,
				// and take blocks until GameHost's handler puts the chosen slot into codeQueue;
				// the queue exists before the message goes out so the reply always finds it.
				if (localSlot <= 0) {
					// let the user choose the slot
					c.codeQueue = new ArrayBlockingQueue<Integer>(1);
					Message seatMsg = Message.obtain(null, 22, remoteSlot, 0);
					Bundle bundle = new Bundle();
					bundle.putString("com.calnozo.calsaren.common.PlayerName", playerName);
					bundle.putString("com.calnozo.calsaren.net.RemoteHost", remoteName);
					seatMsg.setData(bundle);
					c.sendMessage(seatMsg);
					localSlot = c.codeQueue.take();
					c.codeQueue = null;
				}

				// Code 3 and the slot go out even when the slot is 0 or less, which the client
				// reads as a refusal.
				stream.output.write(3);
				stream.output.write((byte) localSlot);
				stream.output.flush();

				if (localSlot > 0) {
					Message localMsg = Message.obtain(null, 24, localSlot, 0);
					SignalHelper.setWrappedString(localMsg, playerName);
					c.sendMessage(localMsg);
					c.setPlayer(localSlot, playerName, new GameService.PeerInfo
								(stream, engineVersion, remoteApp, remoteCaps));
					// Clears the slot's bit; when openSlots reaches 0, run stops accepting and
					// broadcasts.
					this.openSlots &= ~(1 << (localSlot - 1));
					joined = true;
				}
			}
		}
		return joined;
	}

	@Override
	public void run() {
		try {
			NetServiceBase c = host;
			c.reportMessage(R.string.msgWaitingConn);
			for (;;) {
				Object signal = pendingConnections.take();
				if (signal instanceof Exception) {
					throw (Exception) signal;
				}
				c.reportMessage(R.string.msgProcessConn);
				StreamConnection stream = (StreamConnection) signal;
				// Each connection gets the header with code 75 before handleJoin reads its reply.
				sendCode(stream, 75);
				if (handleJoin(stream)) {
					if (openSlots != 0) {
						c.reportMessage(R.string.msgWaitOthers);
					} else {
						break;
					}
				} else {
					// A rejected connection is closed and the next one is taken after a one-second
					// pause.
					stream.close();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ignore) {
						// cancel has closed the clients; only a finished seating broadcasts.
						if (cancelled) {
							return;
						}
					}
				}
			}
			// Broadcast options and start playing.
			broadcastState();
		} catch (Exception e) {
			closeClients();
			if (!cancelled) {
				host.reportError(e);
				host.sendCode(113);
				e.printStackTrace();
			}
		}
	}

	public HostThread(NetServiceBase host, int openSlots) {
		super(host);
		this.openSlots = openSlots;
		// Capacity 3: when full, the reader's put waits until this thread takes a connection.
		pendingConnections = new ArrayBlockingQueue<Object>(3);
	}

	public final void closeClients() {
		NetServiceBase c = host;
		for (int i = 0; i < 3; ++i) {
			GameService.PeerInfo q = c.getPlayer(i);
			if (q != null) {
				// Used on failure and on cancel to close every seated session.
				q.session.close();
			}
		}
	}
}

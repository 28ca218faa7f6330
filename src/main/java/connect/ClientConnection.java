/*
 * Runs the joining side of the game protocol on its own thread: run connects with retries, checks
 * the host's 13-byte header, sends its own header, version, capabilities and player name, then
 * reads the slot the host assigns. With a positive slot, runGame reads settings packets until code
 * 19, stores them on the shared NetServiceBase, acknowledges with code 20 and starts the game.
 * Failure or refusal closes the stream and sends code 113; cancel sets stopped first so the
 * deliberate close is not reported as an error.
 */
package connect;

import android.os.Message;

import com.calnozo.calsaren.net.gameserv.GameService;
import com.calnozo.calsaren.net.gameserv.NetServiceBase;
import com.calnozo.calsaren.netlight.R;

import java.io.IOException;

import app.connection.StreamConnection;
import app.calsaren.core.ConnectionTarget;
import app.signal.SignalHelper;

/**
 * Client side of a network game: connects to the host, joins and receives the
 * game settings.
 */
public class ClientConnection extends ProtocolThread {
	/**
	 * Set by cancel; tells the retry loop and error handler that a failure came from the
	 * deliberate close.
	 */
	public boolean stopped = false;
	/**
	 * Read as a signed byte once the host answers; -1 until then.
	 */
	public int remoteSlot = -1;
	public GameService.PeerInfo peer = null;
	public String playerName;
	public StreamConnection stream;

	public final void closeStream() {
		if (stream != null) {
			stream.close();
			stream = null;
		}
	}

	private static int checkPeer(int peer) throws IOException {
		// Valid slot indexes are 0 to 2; anything else aborts the session through IOException.
		if (peer < 0 || peer >= 3) {
			throw new IOException("Invalid player index: " + peer);
		}
		return peer;
	}

	private static void checkChunk(byte[] chunk, int minLength) throws IOException {
		if (chunk == null || chunk.length < minLength) {
			throw new IOException("Invalid chunk length");
		}
	}

	public final void sendPlayerName() throws IOException {
		// Code 2, then the byte length as 16-bit little-endian, then the bytes in the default
		// charset; e.g. a 300-byte name starts 2, 0x2C, 0x01.
		stream.output.write(2);
		byte[] bytes = playerName.getBytes();
		int length = bytes.length;
		stream.output.write(length & 0xff);
		stream.output.write(length >>> 8);
		stream.output.write(bytes);
		stream.output.flush();
	}

	public final void runGame() throws IOException {
		NetServiceBase client = host;

		// The assigned slot is recorded and reported with message 23 before any settings are read.
		client.service.sequence = remoteSlot;
		client.sendMessage(Message.obtain(null, 23,
		remoteSlot, 0));

		client.setPlayer(remoteSlot, playerName, null);
		client.reportMessage(R.string.msgWaitOthers);
		while (true) {
			// The loop ends only at code 19 or when a read throws.
			int code = stream.readUnsignedByte();
			if (code == 19) {
				break;
			}

			byte[] chunk;
			String name;

			int peer;
			if (code == 7 || code == 22 || code == 8 || code == 9) {
				// player values, four bytes little endian; codes 7 and 22 carry no peer index
				peer = (code == 7 || code == 22) ? 0 : checkPeer(stream.readUnsignedByte());
				int value = stream.readLittleEndianInt(4);
				GameService.PeerInfo q = client.getPlayer(peer);
				if (q != null) {
					// Codes 7 and 8 set the app version, and codes 22 and 9 set the capabilities.
					// Host capabilities arrive as code 9 for index 0.
					if (code == 7 || code == 8) {
						q.appVersion = value;
					} else {
						q.capabilities = value;
					}
				}
				continue;
			}

			// Every other code is taken to carry a chunk, which is read even when the switch
			// ignores the code.
			chunk = stream.readChunk();
			switch (code) {
			case 4:
				// Read opponent name.
				checkChunk(chunk, 1);
				// First byte is the slot, the rest the name; e.g. chunk {1, 'B', 'o'} names slot 1
				// "Bo", and a negative first byte fails checkPeer.
				peer = checkPeer(chunk[0]);
				name = new String(chunk, 1, chunk.length - 1);
				Message msg = Message.obtain(null, 24, peer, 0);
				SignalHelper.setWrappedString(msg, name);
				client.sendMessage(msg);
				// Only slot 0, the host, gets this connection's peer info.
				client.setPlayer(peer, name, (peer == 0) ? this.peer : null);
				break;

			case 5:
				checkChunk(chunk, 1);
				byte mode = chunk[0];
				// Only mode 2 is copied; any other mode leaves lcsType as it was.
				if (mode == 2) {
					client.lcsType = mode;
				}
				break;

			case 6:
				client.fileName = new String(chunk);
				break;

			case 10:
				client.rubberConf = chunk;
				break;

			case 11:
				client.tweaks = chunk;
				break;

			case 12:
				client.savedGame = chunk;
				break;
			}
		}

		// Acknowledge the end of the settings.
		stream.output.write(20);
		stream.output.flush();

		client.reportMessage(
		(client.lcsType == 2)
		? R.string.msgStrtDemo : R.string.msgStrtGame);

		client.sendStartInfo();
	}

	public ClientConnection(NetServiceBase host, StreamConnection stream, String playerName) {
		super(host);
		this.playerName = playerName;
		this.stream = stream;
	}

	@Override
	public void run() {
		NetServiceBase c = host;
		ConnectionTarget ct = c.service.ifData;
		int retries = ct.getRetryCount(), timeout = ct.getTimeoutMillis(), delay
		= ct.getDelayMillis();
		int engineVersion;
		for (;;) {
			// Counted down before each attempt, so a retry count of 3 allows three connects and a
			// count of 0 or 1 allows one.
			--retries;
			try {
				if (stream.connect(timeout)) {
					String remote = stream.getRemoteName();
					if (remote != null) {
						Message msg = Message.obtain(null, 14);
						SignalHelper.setWrappedString(msg, remote);
						c.sendMessage(msg);
					}
				}
				// The host's header must start with code 75; a negative version retries while
				// attempts remain, else throws.
				engineVersion = readEngineVersion(stream, 75);
				if (engineVersion >= 0) {
					break;
				}
				if (retries <= 0) {
					throw new IOException("Failed to connect");
				}
			} catch (IOException ioe) {
				StreamConnection failed = stream;
				if (failed != null) {
					failed.close();
				}
				// Sleep and retry only when not cancelled and attempts remain; otherwise report
				// the error and send code 113.
				if (stream != null && !stopped && retries > 0) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException ignore) {
						if (stopped) {
							return;
						}
					}
				} else {
					ioe.printStackTrace();
					c.reportError(ioe);
					c.sendCode(113);
					return;
				}
			}
		}
		// Starts at app version 20 and capabilities 0; codes 7 and 22 in runGame update slot 0
		// once it holds this peer.
		peer = new GameService.PeerInfo(stream, engineVersion, 20,
		0);
		try {
			c.reportMessage(R.string.msgConnected);

			sendCode(stream, 83);

			// Extra fields follow the host's engine version, app version from 1 and capabilities
			// from 4, matching what handleJoin reads.
			if (engineVersion >= 1) {
				stream.output.write(7);
				stream.writeLittleEndian(c.service.playerAppVersion, 4);
				if (engineVersion >= 4) {
					stream.output.write(22);
					stream.writeLittleEndian(c.service.capabilities, 4);
				}
			}

			sendPlayerName();

			c.reportMessage(R.string.msgJoinPlay);

			expectCode(stream, 3);
			// Zero or a negative value means the host refused the join.
			remoteSlot = (byte) stream.readUnsignedByte();
			if (remoteSlot > 0) {
				runGame();
			} else {
				c.reportMessage(R.string.msgRefused);
				closeStream();
				c.sendCode(113);
			}
		} catch (Exception e) {
			closeStream();
			if (!stopped) {
				c.reportError(e);
				e.printStackTrace();
			}
			c.sendCode(113);
		}
	}

	@Override
	public void cancel() {
		stopped = true;
		closeStream();
		interrupt();
	}
}

/*
 * Network-game service back end that picks its protocol thread at construction: a ClientConnection
 * over a socket or Bluetooth stream when no remote player bits are set, otherwise a
 * ContextHostThread seating the masked slots. Its main-looper handler starts that thread on
 * message 10, records the service's reply messenger on message 1, and passes slot choices from
 * message 23 to the waiting handleJoin; close sends code 21, cancels a live thread and waits for
 * it to end.
 */
package host;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.calnozo.calsaren.net.gameserv.GameService;
import com.calnozo.calsaren.net.gameserv.NetServiceBase;

import java.util.concurrent.BlockingQueue;

import app.connection.BluetoothStreamConnection;
import app.connection.SocketStreamConnection;
import app.connection.StreamConnection;
import app.calsaren.core.ConnectionTarget;
import connect.ClientConnection;
import connect.ContextHostThread;
import connect.ProtocolThread;

public class GameHost extends NetServiceBase {
	public static class HostHandler extends Handler {
		public final GameHost host;

		public HostHandler(GameHost host) {
			super(Looper.getMainLooper());
			this.host = host;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 23: {
					// slot chosen for a joining player
					BlockingQueue<Integer> queue = host.codeQueue;
					if (queue != null) {
						queue.add(msg.arg1);
					}
				} break;
				case 10: {
					Thread t = host.host;
					// Starts the thread only once; later 10 messages find it past NEW and do
					// nothing.
					if (t != null && t.getState() == Thread.State.NEW) {
						host.sendCode(20);
						t.start();
					}
				} break;
				case 1: {
					host.serviceMessenger = msg.replyTo;
					host.sendCode(2);
				} break;
			}
		}
	}

	public GameHost(GameService service, Intent request) {
		super(service, request);
		outbox = new Messenger(new HostHandler(this));
		serviceMessenger = null;

		ProtocolThread protocol;
		if (service.remotePlayersMask == 0) {
			StreamConnection connection = null;
			ConnectionTarget data = service.ifData;
			if (data instanceof ConnectionTarget.IpTarget) {
				connection = new SocketStreamConnection((ConnectionTarget.IpTarget) data);
			} else if (data instanceof ConnectionTarget.BluetoothTarget) {
				connection = new BluetoothStreamConnection((ConnectionTarget.BluetoothTarget) data);
			}
			protocol = new ClientConnection(this, connection, playerName);
		} else {
			protocol = new ContextHostThread(service, this, service.remotePlayersMask);
		}
		this.host = protocol;
	}

	@Override
	public void close() {
		sendCode(21);
		Thread t = host;
		if (t != null && t.isAlive()) {
			host.cancel();
			try {
				// Waits for the cancelled thread; an interrupt during the wait ends close early.
				host.join();
			} catch (InterruptedException ie) {
			}
		}
	}
}

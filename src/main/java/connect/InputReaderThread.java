/*
 * Accepts incoming connections for the host on a transport chosen from the target type, socket for
 * IP targets and Bluetooth server for Bluetooth targets, and puts each stream into the queue
 * shared with HostThread. A failure is queued as the exception unless cancelled, so the host loop
 * rethrows it; the transport is then closed and cleared.
 */
package connect;

import android.content.Context;

import com.calnozo.calsaren.net.gameserv.NetServiceBase;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import app.connection.BluetoothServerTransport;
import app.connection.ServerTransport;
import app.connection.SocketServerTransport;
import app.connection.StreamConnection;
import app.calsaren.core.ConnectionTarget;

public class InputReaderThread extends Thread {
	public boolean cancelled = false;
	public NetServiceBase host;
	public BlockingQueue<Object> queue;
	public ServerTransport connection;

	public InputReaderThread(Context ctx, NetServiceBase host, BlockingQueue<Object> queue) {
		this.host = host;
		this.queue = queue;
		ConnectionTarget ct = host.service.ifData;
		connection = (ct instanceof ConnectionTarget.IpTarget) ? new SocketServerTransport
		((ConnectionTarget.IpTarget) ct)
		: (ct instanceof ConnectionTarget.BluetoothTarget)
		? new BluetoothServerTransport(ctx) : null;
	}

	@Override
	public void run() {
		try {
			if (connection.hasNoBondedDevices()) {
				// Code 15 is sent when there are no bonded devices; listening goes ahead anyway.
				host.sendCode(15);
			}
			connection.listen();
			// Ends only when accept throws or a cancel interrupts. Each accepted stream is queued for
			// HostThread, waiting while the queue is full.
			for (;;) {
				StreamConnection stream = connection.accept();
				queue.put(stream);
			}
		} catch (IOException | InterruptedException ioe) {
			if (!cancelled) {
				queue.add(ioe);
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}
	}
}

/*
 * Host thread that starts its own InputReaderThread to feed accepted connections into the shared
 * pendingConnections queue, and shuts that reader down both when the host loop ends and on cancel.
 */
package connect;

import android.content.Context;

import com.calnozo.calsaren.net.gameserv.NetServiceBase;

import app.connection.ServerTransport;

/** Host thread that takes its connections from its own reader thread. */
public class ContextHostThread extends HostThread {
	public InputReaderThread reader;

	public ContextHostThread(Context ctx, NetServiceBase host, int playersMask) {
		super(host, playersMask);
		reader = new InputReaderThread(ctx, host, pendingConnections);
	}

	@Override
	public void cancel() {
		InputReaderThread r = reader;
		// The reader is flagged cancelled before its transport is closed, so the resulting accept
		// failure is not queued as an error.
		r.cancelled = true;
		ServerTransport connection = r.connection;
		if (connection != null) {
			connection.close();
			r.connection = null;
		}
		r.interrupt();
		cancelled = true;
		closeClients();
		interrupt();
	}

	@Override
	public void run() {
		reader.start();
		super.run();
		InputReaderThread r = reader;
		r.cancelled = true;
		ServerTransport connection = r.connection;
		if (connection != null) {
			connection.close();
			r.connection = null;
		}
		r.interrupt();
	}
}

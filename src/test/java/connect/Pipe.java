package connect;

import app.connection.StreamConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** A connection whose peer has already sent the given bytes; what is written is kept. */
public class Pipe extends StreamConnection {
	public final ByteArrayOutputStream sent = new ByteArrayOutputStream();

	public Pipe(int... received) {
		byte[] b = new byte[received.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) received[i];
		input = new ByteArrayInputStream(b);
		output = sent;
	}

	@Override public boolean connect(int howLong) { return true; }
	@Override public void close() {}
	@Override public String getRemoteName() { return "127.0.0.2"; }
}

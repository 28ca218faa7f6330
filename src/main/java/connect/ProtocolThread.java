package connect;

import java.io.IOException;

import com.calnozo.calsaren.net.gameserv.NetServiceBase;

import app.connection.StreamConnection;

// Note: this doesn't handle cleanup.
public abstract class ProtocolThread extends Thread {
	/**
	 * Header: code, 16-bit little-endian engine version, ten padding bytes, 13 bytes in all, as
	 * written by sendCode.
	 */
	public static int readEngineVersion(StreamConnection stream, int code) throws IOException {
		expectCode(stream, code);
		int engineVersion = stream.readLittleEndianInt(2);
		// skip padding
		for (int i = 0; i < 10; ++i) {
			stream.readUnsignedByte();
		}
		return engineVersion;
	}

	/**
	 * Never returns false. A mismatch always throws, naming the expected code when it is 0 or
	 * more.
	 */
	public static boolean expectCode(StreamConnection stream, int code) throws IOException {
		int v = stream.readUnsignedByte();
		if (v == code) {
			return true;
		} else {
			StringBuilder b = new StringBuilder("Invalid code: ").append(v);
			if (code >= 0) {
				b.append(", expected ").append(code);
			}
			throw new IOException(b.toString());
		}
	}

	public static void sendCode(StreamConnection stream, int code) throws IOException {
		stream.output.write(code);
		// followed by the engine version 5 in two bytes and ten zero bytes
		stream.writeLittleEndian(5, 2);
		for (int i = 0; i < 10; ++i) {
			stream.output.write(0);
		}
		stream.output.flush();
	}

	/**
	 * Must unblock run, whose own cleanup ends when it returns.
	 */
	public abstract void cancel();

	public NetServiceBase host;

	public ProtocolThread(NetServiceBase host) {
		this.host = host;
	}
}

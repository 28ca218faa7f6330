package app.connection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class wraps Bluetooth and Socket connections.
 */
public abstract class StreamConnection {
    
    /**
     * Null until a subclass sets them from a connected socket.
     */
    public InputStream input = null;
    public OutputStream output = null;

    /**
     * Connects to the remote end.
     */
    public abstract boolean connect(int howLong) throws IOException;
    public abstract void close();
    public abstract String getRemoteName();
    
    /**
     * Gets a non-negative value, from 0 to 255
     * 
     * @return  a byte 
     * @throws EOFException at the end of the stream
     */
    public int readUnsignedByte() throws IOException {
        int value = input.read();
        if (value < 0) throw new EOFException();
        return value;
    }
    
    /**
     * Gets a chunk preceded by its 16-bit little-endian length.
     */
    public final byte[] readChunk() throws IOException {
        // For example, the bytes 0x10 0x01 give a length of 272. The maximum is 65535, and 0
        // yields an empty array.
        int dataLength = readUnsignedByte();
        dataLength |= (readUnsignedByte() << 8);
        byte[] buffer = new byte[dataLength];
        int obtained = 0;
        // An early end of stream stops the loop, and the check below then throws.
        while (obtained < dataLength) {
            int value = input.read();
            if (value < 0) break;
            buffer[obtained++] = (byte)value;
        }
        if (obtained < dataLength) 
            throw new EOFException("Wrong chunk: obtained " + obtained + 
                ",expected " + dataLength);
        return buffer;
    }
    /**
     * Gets an integer.
     */
    public final int readLittleEndianInt(int byteCount) throws IOException {
        int result = 0, position = 0;
        for (int index = 0; index < byteCount; index++) {
            // For example, the bytes 0x34 0x12 with byteCount 2 give 0x1234. With 4 bytes a set
            // top bit gives a negative result. Java masks shifts to 0 to 31, so a fifth byte would
            // overlap the first.
            result |= readUnsignedByte() << position;
            position += 8;
        }
        return result;
    }
    /**
     * Writes an integer.
     */
    public final void writeLittleEndian(int value, int byteCount) 
        throws IOException {
        for (int index = 0; index < byteCount; index++) {
            // write sends only the low 8 bits. The shift keeps the sign, so a negative value emits
            // 0xFF for its high bytes.
            output.write(value); value >>= 8; }
    }
}

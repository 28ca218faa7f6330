/*
 * Decodes one binary event record into a ParsedEvent, returning null instead of throwing when the
 * data does not fit. The layout is a '-' marker byte, a signed source byte, a 16-bit version that
 * must be 0, two ignored bytes, an 8-byte timestamp and a modified-UTF-8 message. A valid record
 * is therefore at least 16 bytes.
 */
package app.calsaren.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class ParsedEvent implements Serializable {
    private static final long serialVersionUID = 8817462911159629184L;
    public long timestamp;
    public int source;
    public boolean unread;
    public String message;

    public static ParsedEvent parse(byte[] eventData) {
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(eventData));
        ParsedEvent parsed = null;
        boolean success = false;

        try {
            if (inputStream.readByte() != '-') {
                throw new IOException("Wrong event code");
            }

            parsed = new ParsedEvent();

            // Read as a signed byte, so values 128..255 arrive as -128..-1.
            parsed.source = inputStream.readByte();
            short version = inputStream.readShort();
            if (version == 0) {
                // two bytes that are skipped
                inputStream.readByte();
                inputStream.readByte();
                parsed.timestamp = inputStream.readLong();
                // Every decoded event starts unread; nothing in the data sets this flag.
                parsed.unread = true;
                parsed.message = inputStream.readUTF();
                success = true;
            } else {
                throw new IOException("Wrong version " + version + ", expected 0");

            }

        } catch (IOException e) {
            // Too-short data, a bad UTF length, a wrong marker or a wrong version all end here,
            // leaving success false.
            e.printStackTrace();
        }

        try {
            inputStream.close();
        } catch (IOException e) {
        }

        if (success) {
            return parsed;
        }
        else return null;
    }
}

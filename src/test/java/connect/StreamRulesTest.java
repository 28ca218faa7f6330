/*
 * Checks the Pipe stream helpers and ProtocolThread's framing. Chunks carry a two-byte
 * little-endian length, and integers are little-endian of a given width. A short stream raises
 * EOFException, and every code is followed by a twelve-byte header carrying the engine version.
 */
package connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class StreamRulesTest {
	@Test
	public void chunksAndIntegersAreLittleEndian() throws IOException {
		// Bytes 3,0 give a three-byte chunk and 0,0 an empty one. Then 0x34,0x12 read as 0x1234,
		// and four 0xff bytes read as -1 because all 32 bits are set.
		Pipe p = new Pipe(3, 0, 'a', 'b', 'c', 0, 0, 0x34, 0x12, 0xff, 0xff, 0xff, 0xff, 0x10);
		assertArrayEquals("abc".getBytes(), p.readChunk());
		assertEquals(0, p.readChunk().length);
		assertEquals(0x1234, p.readLittleEndianInt(2));
		assertEquals(-1, p.readLittleEndianInt(4));
		assertEquals(0x10, p.readUnsignedByte());
		p.writeLittleEndian(0x01020304, 4);
		// The low byte goes first: -2 in two bytes becomes 0xfe then 0xff.
		p.writeLittleEndian(-2, 2);
		assertArrayEquals(new byte[] {4, 3, 2, 1, (byte) 0xfe, (byte) 0xff}, p.sent.toByteArray());
	}

	@Test
	public void theEndOfTheStreamIsAnError() throws IOException {
		try {
			new Pipe(5, 0, 'a', 'b').readChunk();
			fail();
		} catch (EOFException e) {
			// The message gives the bytes obtained, then the bytes the chunk's length asked for.
			assertTrue(e.getMessage(), e.getMessage().contains("obtained 2,expected 5"));
		}
		try {
			new Pipe(0x34).readLittleEndianInt(2);
			fail();
		} catch (EOFException expected) {}
		try {
			new Pipe().readUnsignedByte();
			fail();
		} catch (EOFException expected) {}
	}

	@Test
	public void codesAndEngineVersionHeaders() throws IOException {
		Pipe out = new Pipe();
		ProtocolThread.sendCode(out, 75);
		assertArrayEquals(new byte[] {75, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, out.sent.toByteArray());
		assertEquals(5, ProtocolThread.readEngineVersion(new Pipe(75, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), 75));
		// The version is little-endian: bytes 3,2 give 0x0203.
		assertEquals(0x0203, ProtocolThread.readEngineVersion(new Pipe(83, 3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), 83));
		try {
			ProtocolThread.expectCode(new Pipe(19), 20);
			fail();
		} catch (IOException e) {
			assertEquals("Invalid code: 19, expected 20", e.getMessage());
		}
		try {
			// With -1 as the expected code, the message leaves out the expected part.
			ProtocolThread.expectCode(new Pipe(19), -1);
			fail();
		} catch (IOException e) {
			assertEquals("Invalid code: 19", e.getMessage());
		}
		try {
			// A header cut short after four bytes ends the stream before the version is complete.
			ProtocolThread.readEngineVersion(new Pipe(75, 5, 0, 0), 75);
			fail();
		} catch (EOFException expected) {}
	}
}

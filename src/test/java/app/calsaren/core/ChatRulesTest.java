/*
 * Pins down three rules: how a chat packet is parsed, how a millisecond duration becomes text, and
 * which bit indices an int reports. chat builds the packets, which the parse test feeds whole,
 * with a wrong marker or version, or cut short.
 */
package app.calsaren.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.signal.SignalHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class ChatRulesTest {
	/** A chat packet as GameNetHandler writes it for code 45. */
	public static byte[] chat(int marker, int source, int version, long time, String text) throws IOException {
		// The fixed header is 14 bytes: marker, source, 2-byte version, two zero bytes, 8-byte
		// time; writeUTF then adds a 2-byte length and the text, so "hi there" makes 24 bytes.
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);
		ds.writeByte(marker);
		ds.writeByte(source);
		ds.writeShort(version);
		ds.writeByte(0);
		ds.writeByte(0);
		ds.writeLong(time);
		ds.writeUTF(text);
		return bs.toByteArray();
	}

	@Test
	public void parseTakesMarkerVersionAndWholeData() throws IOException {
		ParsedEvent e = ParsedEvent.parse(chat(45, 2, 0, 1234567L, "hi there"));
		assertEquals(2, e.source);
		assertEquals(1234567L, e.timestamp);
		assertEquals("hi there", e.message);
		assertTrue(e.unread);
		// Marker 46, and on the next line version 1, are both rejected with null.
		assertNull(ParsedEvent.parse(chat(46, 2, 0, 1L, "x")));
		assertNull(ParsedEvent.parse(chat(45, 2, 1, 1L, "x")));
		byte[] full = chat(45, 2, 0, 1L, "hello");
		// Dropping only the last text byte is rejected too, so the whole data must be present; 6
		// bytes end before the time.
		assertNull(ParsedEvent.parse(Arrays.copyOf(full, full.length - 1)));
		assertNull(ParsedEvent.parse(Arrays.copyOf(full, 6)));
	}

	@Test
	public void durationsRoundToSecondsAndShowHoursFromOneHour() {
		Locale.setDefault(Locale.US);
		// Rounds to the nearest second, half up: 499 ms gives 0:00 and 500 ms gives 0:01; 3599500
		// ms rounds to 3600 s, the first value shown with hours, and 3725400 ms is 3725 s,
		// 1:02:05.
		assertEquals("0:00", SignalHelper.formatDuration(499));
		assertEquals("0:01", SignalHelper.formatDuration(500));
		assertEquals("0:59", SignalHelper.formatDuration(59499));
		assertEquals("59:59", SignalHelper.formatDuration(3599499));
		assertEquals("1:00:00", SignalHelper.formatDuration(3599500));
		assertEquals("1:02:05", SignalHelper.formatDuration(3725400));
	}

	@Test
	public void setBitIndicesListsTheSetBits() {
		assertArrayEquals(new int[] {}, SignalHelper.setBitIndices(0));
		assertArrayEquals(new int[] {1, 3}, SignalHelper.setBitIndices(0b1010));
		assertArrayEquals(new int[] {0, 1}, SignalHelper.setBitIndices(3));
		assertArrayEquals(new int[] {31}, SignalHelper.setBitIndices(Integer.MIN_VALUE));
		assertEquals(32, SignalHelper.setBitIndices(-1).length);
	}
}

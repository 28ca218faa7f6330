/*
 * Uses JUnit to test the address regexes in AddressPatterns and the static helpers of
 * NetworkInterfaces. Full and compressed IPv6 addresses are checked against separate patterns.
 * Interface names map to an index into a type table, and that same index selects an
 * INTERFACE_FLAGS entry. Every test calls only static members, so the tests need no setup and no
 * set order.
 */
package validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bluetooth.NetworkInterfaces;

import java.net.InetAddress;

import org.junit.Test;

public class AddressRulesTest {
	@Test
	public void ipv4TakesFourPartsFrom0To255() {
		for (String ok : new String[] {"0.0.0.0", "192.168.1.255", "10.250.99.9"})
			assertTrue(ok, AddressPatterns.ipv4.matcher(ok).matches());
		for (String bad : new String[] {"256.1.1.1", "1.2.3", "1.2.3.4.5", "1.2.3.04x", "a.b.c.d", ""})
			assertFalse(bad, AddressPatterns.ipv4.matcher(bad).matches());
	}

	@Test
	public void ipv6FullHasEightGroupsAndShortOneDoubleColon() {
		assertTrue(AddressPatterns.ipv6.matcher("2001:db8:0:0:0:0:0:1").matches());
		assertTrue(AddressPatterns.ipv6.matcher("FE80:0:0:0:a:b:c:ffff").matches());
		// Seven groups with no "::" must be rejected, because the full pattern demands exactly
		// eight.
		assertFalse(AddressPatterns.ipv6.matcher("2001:db8:0:0:0:0:1").matches());
		assertFalse(AddressPatterns.ipv6.matcher("2001:db8:0:0:0:0:0:12345").matches());
		for (String ok : new String[] {"fe80::1", "::1", "::", "2001:db8::", "1:2:3::7:8"})
			assertTrue(ok, AddressPatterns.ipv6Short.matcher(ok).matches());
		// "fe80:1" fails because the short pattern needs a double colon, and a second "::" or a
		// run of three colons is refused.
		for (String bad : new String[] {"1::2::3", "fe80:1", ":::1", "g::1", "1:::2"})
			assertFalse(bad, AddressPatterns.ipv6Short.matcher(bad).matches());
	}

	@Test
	public void interfaceNamesMapToTheirTypeInPatternOrder() {
		assertEquals(0, NetworkInterfaces.findInterfaceIndex("eth0"));
		assertEquals(1, NetworkInterfaces.findInterfaceIndex("wlan0"));
		assertEquals(2, NetworkInterfaces.findInterfaceIndex("en1"));
		assertEquals(3, NetworkInterfaces.findInterfaceIndex("rmnet0"));
		assertEquals(4, NetworkInterfaces.findInterfaceIndex("btooth"));
		assertEquals(5, NetworkInterfaces.findInterfaceIndex("btle"));
		assertEquals(-1, NetworkInterfaces.findInterfaceIndex("lo"));
		// An alias suffix such as ":1" yields -1, so the whole name must match, not just its
		// start.
		assertEquals(-1, NetworkInterfaces.findInterfaceIndex("eth0:1"));
		// Search is offered on Ethernet, Wi-Fi and "en", not on mobile data.
		assertTrue(NetworkInterfaces.INTERFACE_FLAGS[1]);
		assertFalse(NetworkInterfaces.INTERFACE_FLAGS[3]);
	}

	@Test
	public void hostAddressLosesOnlyTheIpv6Scope() throws Exception {
		// The "%1" scope is dropped and the address comes back in Java's expanded zero form.
		assertEquals("fe80:0:0:0:0:0:0:1",
			NetworkInterfaces.getHostAddressWithoutScope(InetAddress.getByName("fe80::1%1")));
		assertEquals("127.0.0.1", NetworkInterfaces.getHostAddressWithoutScope(InetAddress.getByName("127.0.0.1")));
		assertEquals(null, NetworkInterfaces.getHostAddressWithoutScope(null));
	}
}

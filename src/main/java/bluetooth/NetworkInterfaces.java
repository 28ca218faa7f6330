/*
 * Turns a network interface name into a string resource by testing it against an ordered list of
 * regular expressions and taking the resource at the first match's index; also strips the IPv6
 * scope suffix from an address string.
 */
package bluetooth;

import android.content.Context;

import com.calnozo.calsaren.netlight.R;

import java.net.Inet6Address;
import java.net.InetAddress;

import app.calsaren.core.ConnectionTarget;

public class NetworkInterfaces {
	public static final String[] INTERFACE_PATTERNS = {
		"^.*?eth\\d*?$",
		"^.*?lan\\d*?$",
		"^.*?en\\d*?$",
		"^.*?net\\d*?$",
		"btooth",
		"btle"
	};

	public static final boolean[] INTERFACE_FLAGS = {
		true,
		true,
		true,
		false,
		true,
		true,
		false,
	};

	public static final int[] INTERFACE_NAME_IDS = {
		R.string.ifcEthernet,
		R.string.ifcWiFi,
		R.string.ifcBSD,
		R.string.ifcMobile,
		R.string.ifcBT,
		R.string.ifcBTLE,
		R.string.ifcGP,
	};

	public static CharSequence getInterfaceName(Context ctx, ConnectionTarget ct) {
		// No match gives -1 and then null; for example "wlan0" first matches the second pattern
		// (lan plus digits) and yields the ifcWiFi string.
		int p = findInterfaceIndex(ct.name), nameId = (p < 0) ? 0 : INTERFACE_NAME_IDS[p];

		return (nameId == 0) ? null : ctx.getText(nameId).toString();
	}

	public static int findInterfaceIndex(String name) {
		String[] patterns = INTERFACE_PATTERNS;
		for (int i = 0, n = patterns.length; i < n; ++i) {
			// matches needs the whole name to fit, so "btooth" and "btle" match only those exact
			// names, and the first matching pattern wins.
			if (name.matches(patterns[i])) { return i; }
		}
		return -1;
	}

	public static String getHostAddressWithoutScope(InetAddress addr) {
		String hostPart = null;
		if (addr != null) {
			hostPart = addr.getHostAddress();
			if (hostPart != null && addr instanceof Inet6Address) {
				// Removes everything from the first % on, e.g. "fe80::1%wlan0" becomes "fe80::1".
				hostPart = hostPart.replaceFirst("%.*", "");
			}
		}
		return hostPart;
	}
}

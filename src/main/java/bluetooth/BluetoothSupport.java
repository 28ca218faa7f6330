/*
 * Common base for Bluetooth access: a static block picks the permission names for the running API
 * level once, subclasses fill adapter, and isEnabled reads it.
 */
package bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;

import app.compat.LocaleCompat;

@SuppressLint("InlinedApi")
@TargetApi(5)
public abstract class BluetoothSupport {
	public static String CONNECT_PERMISSION;
	public static String SCAN_PERMISSION;
	public static final String ADVERTISE_PERMISSION;

	static {
		String advertisePermission = null;
		// API 31 and up use the split connect, scan and advertise permissions; older levels use
		// BLUETOOTH, coarse location for scanning and BLUETOOTH_ADMIN.
		if (LocaleCompat.SDK_INT >= 31) {
			CONNECT_PERMISSION = Manifest.permission.BLUETOOTH_CONNECT;
			SCAN_PERMISSION = Manifest.permission.BLUETOOTH_SCAN;
			advertisePermission = Manifest.permission.BLUETOOTH_ADVERTISE;
		} else {
			CONNECT_PERMISSION = Manifest.permission.BLUETOOTH;
			SCAN_PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;
			advertisePermission = Manifest.permission.BLUETOOTH_ADMIN;
		}
		ADVERTISE_PERMISSION = advertisePermission;
	}

	public BluetoothAdapter adapter = null;

	public boolean isEnabled() {
		// A local copy lets the null check and the call see the same adapter.
		BluetoothAdapter a = adapter;
		return (a != null) && a.isEnabled();
	}

	public abstract boolean isAvailable();
}

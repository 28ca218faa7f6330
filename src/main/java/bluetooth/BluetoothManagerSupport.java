/*
 * Bluetooth access for API level 18 and up: the constructor fetches the system BluetoothManager
 * and takes its adapter only when the connect permission is granted.
 */
package bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.compat.ResourceCompat;

@TargetApi(18)
public class BluetoothManagerSupport extends BluetoothSupport {
	public BluetoothManager manager;

	public BluetoothManagerSupport(Context ctx) {
		manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			if (ResourceCompat.hasPermission(ctx, CONNECT_PERMISSION)) {
				adapter = manager.getAdapter();
			}
		}
	}

	@Override
	public boolean isAvailable() {
		// Depends on the manager alone, so this can be true while adapter is null and isEnabled is
		// false.
		return (manager != null);
	}
}

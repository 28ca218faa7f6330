/*
 * Chooses the Bluetooth helper by API level: null below 5, the reflective legacy one from 5 to 17,
 * the manager-based one from 18.
 */
package bluetooth;

import android.content.Context;

import app.compat.LocaleCompat;

public class BluetoothSupportFactory {
	public static BluetoothSupport create(Context ctx) {
		int api = LocaleCompat.SDK_INT;
		BluetoothSupport bs;
		if (api >= 5) {
			if (api < 18) {
				bs = new LegacyBluetoothSupport();
			} else {
				bs = new BluetoothManagerSupport(ctx);
			}
		} else {
			bs = null;
		}
		return bs;
	}
}

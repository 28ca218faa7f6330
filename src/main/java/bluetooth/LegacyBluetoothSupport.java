/*
 * Bluetooth access for API levels 5 to 17 that fetches the default adapter by reflection.
 */
package bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.Method;

@TargetApi(5)
public class LegacyBluetoothSupport extends BluetoothSupport {
	public LegacyBluetoothSupport() {
		// Any lookup or invoke failure is swallowed, leaving adapter null so isAvailable reports
		// false.
		try {
			Method m = BluetoothAdapter.class.getMethod("getDefaultAdapter");
			adapter = (BluetoothAdapter) m.invoke(null);
		} catch (Exception e) {}
	}

	@Override
	public boolean isAvailable() {
		return (adapter != null);
	}
}

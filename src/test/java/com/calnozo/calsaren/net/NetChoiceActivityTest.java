/*
 * Drives the network choice screen as the game starts it: the header and the network list, keeping
 * the chosen row across starts, what the apply button checks and which screen it starts, the
 * Bluetooth and record-audio permission steps with request codes 332, 333 and 331, and refreshing
 * the list when a connectivity change is reported off the main thread.
 */
package com.calnozo.calsaren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.calsaren.core.ConnectionTarget;
import app.calsaren.core.SettingsStore;

import com.calnozo.calsaren.net.connect.ConnectBTActivity;
import com.calnozo.calsaren.net.connect.ConnectIPActivity;
import com.calnozo.calsaren.net.negfront.NegotActivity;
import com.calnozo.calsaren.netlight.R;

import java.io.Serializable;
import java.net.Inet4Address;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NetChoiceActivityTest {
	@Test
	public void headerAndNetworksShowAndThePreviousChoiceIsSelectedAgain() {
		// Bluetooth is switched on before the screen starts, so the list ends with a Bluetooth
		// row, which is also the default selection.
		Game.bluetoothOn();
		NetChoiceActivity first = Game.startChoice("Alice", 0);
		assertTrue(Game.text(first, R.id.version).toString().startsWith("Version 1.0"));
		assertTrue(Game.text(first, R.id.version).toString().contains("2021"));
		assertEquals(Game.string(R.string.licLight), Game.text(first, R.id.lictype).toString());
		assertEquals("Alice", Game.text(first, R.id.value).toString());
		List<ConnectionTarget> items = first.adapter.items;
		int ipv4 = Game.rowOf(first, ConnectionTarget.IpTarget.class, true);
		assertTrue("an IPv4 row", ipv4 >= 0);
		assertTrue(items.get(items.size() - 1) instanceof ConnectionTarget.BluetoothTarget);
		assertEquals("Bluetooth comes first by default", items.size() - 1, first.adapter.selected);

		// The choice goes to the encrypted settings file and comes back on the next start.
		first.adapter.setSelected(ipv4);
		// Back finishes the screen and stores the choice under "IF" as the adapter's describe
		// text; the second start reads it and selects the same row.
		first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(first.isFinishing());
		NetChoiceActivity second = Game.startChoice("Alice", 0);
		assertEquals(first.adapter.describe(items.get(ipv4)), second.settings.getValue("IF", null));
		assertEquals(ipv4, second.adapter.selected);
	}

	@Test
	public void settingsFileRoundTrip() {
		Context app = RuntimeEnvironment.getApplication();
		HashMap<String, Serializable> values = new HashMap<>();
		values.put("IF", "Wi-Fi - IPv4");
		values.put("PT", 40000);
		values.put("RHIPv6", "fe80::1");
		// Saved before the screen starts, so the screen's settings load exactly this map; the IPv6
		// host is read back from "RHIPv6".
		assertTrue(new SettingsStore(app, values).save());
		NetChoiceActivity a = Game.startChoice("Alice", 0);
		assertEquals(values, a.settings.values);
		assertEquals("fe80::1", a.settings.getHost(SettingsStore.AddressType.IPv6));
	}

	@Test
	public void applyChecksTheChoiceAndTheName() {
		NetChoiceActivity a = Game.startChoice("", 0);
		View apply = a.findViewById(R.id.apply);
		// With selected at -1 the missing network is reported first, before the empty player name
		// is.
		a.adapter.setSelected(-1);
		apply.performClick();
		assertEquals(Game.string(R.string.msgNoNetworkSelected), Game.toast());
		a.adapter.setSelected(0);
		apply.performClick();
		assertEquals(Game.string(R.string.msgNoPlayerName), Game.toast());
		// After a rejected apply the button stays enabled, nothing is started and the screen stays
		// open.
		assertTrue(apply.isEnabled());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	@Test
	public void applyOnAnIpRowStartsTheIpSetup() {
		NetChoiceActivity a = Game.startChoice("Alice", 0);
		int ipv4 = Game.rowOf(a, ConnectionTarget.IpTarget.class, true);
		a.adapter.setSelected(ipv4);
		a.findViewById(R.id.apply).performClick();
		// The IP setup gets the player name, the chosen target, the app version and a non-empty
		// Ldata byte array, and applying stores the choice just as Back does.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ConnectIPActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Alice", next.getStringExtra(Game.COMMON + "PlayerName0"));
		assertEquals(a.adapter.items.get(ipv4), next.getSerializableExtra("com.calnozo.calsaren.net.IfData"));
		assertEquals(30, next.getIntExtra(Game.COMMON + "PlayerAppVers", 0));
		assertTrue(next.getByteArrayExtra("com.calnozo.calsaren.net.Ldata").length > 0);
		assertTrue(a.isFinishing());
		assertEquals(a.adapter.describe(a.adapter.items.get(ipv4)),
			Game.startChoice("Alice", 0).settings.getValue("IF", null));
	}

	@Test
	public void applyOnBluetoothJoinsOrHosts() {
		Game.bluetoothOn();
		NetChoiceActivity joining = Game.startChoice("Alice", 0);
		// With mask 0 the default Bluetooth row starts ConnectBTActivity; mask 6 starts
		// NegotActivity instead, even with an empty player name.
		joining.findViewById(R.id.apply).performClick();
		assertEquals(ConnectBTActivity.class.getName(),
			shadowOf(joining).getNextStartedActivity().getComponent().getClassName());
		NetChoiceActivity hosting = Game.startChoice("", 6);
		hosting.findViewById(R.id.apply).performClick();
		assertEquals(NegotActivity.class.getName(),
			shadowOf(hosting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bluetoothButtonAsksForThePermissionThenToEnable() {
		// Bluetooth is not switched on here, so the disc button shows and a click asks for the
		// connect permission with code 332.
		NetChoiceActivity a = Game.startChoice("Alice", 0);
		View disc = a.findViewById(R.id.disc);
		assertEquals(View.VISIBLE, disc.getVisibility());
		disc.performClick();
		assertEquals(332, shadowOf(a).getLastRequestedPermission().requestCode);

		// Once the permission is granted while the adapter is off, the screen asks to enable it
		// with code 333.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		a.onRequestPermissionsResult(332, new String[] {Manifest.permission.BLUETOOTH_CONNECT},
			new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(333, shadowOf(a).getNextStartedActivityForResult().requestCode);

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Moving the selection to row 0 first shows that a result of -1, RESULT_OK, selects the
		// Bluetooth row.
		a.adapter.setSelected(0);
		a.onActivityResult(333, -1, null);
		int bt = Game.rowOf(a, ConnectionTarget.BluetoothTarget.class, false);
		assertTrue(bt >= 0);
		assertEquals(bt, a.adapter.selected);
	}

	@Test
	public void recordAudioPromptAsksAndHidesOnGrant() {
		NetChoiceActivity a = Game.startChoice("Alice", 0);
		View prompt = a.findViewById(R.id.iface);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		prompt.performClick();
		// Confirming the explanation dialog and running the looper requests the record-audio
		// permission with code 331; granting it hides the prompt and shows a toast.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Game.idle();
		assertEquals(331, shadowOf(a).getLastRequestedPermission().requestCode);
		a.onRequestPermissionsResult(331, new String[] {Manifest.permission.RECORD_AUDIO},
			new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(View.INVISIBLE, prompt.getVisibility());
		assertEquals(Game.string(R.string.msgRecAudioGrandted), Game.toast());
	}

	@Test
	public void aConnectivityChangeReportedOffTheMainThreadRefreshesTheList() throws Throwable {
		NetChoiceActivity a = Game.startChoice("Alice", 0);
		// Switching Bluetooth on and reporting the change from another thread adds one row and
		// hides the disc button.
		int before = a.adapter.getCount();
		Game.bluetoothOn();
		Game.reportNetworkChange(a);
		assertEquals(before + 1, a.adapter.getCount());
		assertEquals(View.GONE, a.findViewById(R.id.disc).getVisibility());
	}
}

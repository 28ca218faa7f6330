/*
 * Drives the Bluetooth connection path under Robolectric. A test starts at the choice screen and
 * goes to ConnectBTActivity, which lists the bonded devices. From there it may go on to
 * SearchBTActivity for discovery. Each test checks that the chosen device reaches NegotActivity as
 * a BluetoothTarget in the IfData extra. One test also checks that the device is remembered and
 * highlighted on the next visit. The helpers build named shadow devices, open the setup with a
 * given bonded set, start a search once the scan permission is granted, and deliver discovery
 * broadcasts.
 */
package com.calnozo.calsaren.net.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.calsaren.core.ConnectionTarget;

import com.calnozo.calsaren.net.Game;
import com.calnozo.calsaren.net.NetChoiceActivity;
import com.calnozo.calsaren.net.negfront.NegotActivity;
import com.calnozo.calsaren.netlight.R;

import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSetupTest {
	/**
	 * The name may be null, and the search test uses a null name to check that unnamed devices are
	 * not listed.
	 */
	static BluetoothDevice device(String address, String name) {
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
		shadowOf(d).setName(name);
		return d;
	}

	/** From the choice screen to the Bluetooth setup, joining on the Bluetooth row. */
	static ConnectBTActivity open(BluetoothDevice... paired) {
		// The bonded set is replaced before the choice screen starts, so the setup lists exactly
		// these devices. LinkedHashSet keeps the order of the arguments, and the tests click rows
		// by that order.
		BluetoothAdapter adapter = Game.bluetoothOn();
		LinkedHashSet<BluetoothDevice> set = new LinkedHashSet<>();
		for (BluetoothDevice d : paired)
			set.add(d);
		shadowOf(adapter).setBondedDevices(set);
		// A remote players mask of 0 is passed, and apply is clicked with the row left as the
		// screen selects it.
		NetChoiceActivity choice = Game.startChoice("Alice", 0);
		choice.findViewById(R.id.apply).performClick();
		// follow gives a controller for the activity that the apply click started. The controller
		// is set up, and then the looper is idled so that posted work has run.
		ConnectBTActivity a = Game.follow(choice, ConnectBTActivity.class).setup().get();
		Game.idle();
		return a;
	}

	/**
	 * The cast throws ClassCastException if the negotiation intent carries some other kind of
	 * target.
	 */
	static ConnectionTarget.BluetoothTarget target(Intent negotiation) {
		return (ConnectionTarget.BluetoothTarget) negotiation.getSerializableExtra("com.calnozo.calsaren.net.IfData");
	}

	@Test
	public void aPairedDeviceClickStoresItAndStartsNegotiation() {
		BluetoothDevice bob = device("00:11:22:33:44:55", "Bob"), carol = device("00:11:22:33:44:66", "Carol");
		ConnectBTActivity a = open(bob, carol);
		ListView list = (ListView) a.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is Carol, the second bonded device. The label becomes her name and the
		// description becomes her address.
		list.performItemClick(null, 1, 1);
		Intent next = Game.follow(a, NegotActivity.class).getIntent();
		assertEquals("Carol", target(next).label);
		assertEquals("00:11:22:33:44:66", target(next).description);
		assertTrue(a.isFinishing());

		// A second visit shows what the click stored. The setting "RHBT" holds Carol's address.
		// Her row uses the listItemCrnt colour, while Bob's row keeps listItemTxt.
		ConnectBTActivity again = open(bob, carol);
		assertEquals("00:11:22:33:44:66", again.settings.values.get("RHBT"));
		ListView l2 = (ListView) again.findViewById(R.id.list);
		TextView carolRow = (TextView) l2.getAdapter().getView(1, null, l2);
		TextView bobRow = (TextView) l2.getAdapter().getView(0, null, l2);
		assertEquals("Carol", carolRow.getText().toString());
		assertEquals(a.getColor(R.color.listItemCrnt), carolRow.getCurrentTextColor());
		assertEquals(a.getColor(R.color.listItemTxt), bobRow.getCurrentTextColor());
	}

	@Test
	public void withNoPairedDeviceItSearchesAndConnectsTheFoundOne() {
		// With no bonded devices the message reads msgNoPaired, the list is GONE, and a permission
		// request with code 12001 is made at once.
		ConnectBTActivity a = open();
		assertEquals(Game.string(R.string.msgNoPaired), Game.text(a, R.id.message).toString());
		assertEquals(View.GONE, a.findViewById(R.id.list).getVisibility());
		assertEquals(12001, shadowOf(a).getLastRequestedPermission().requestCode);

		// The permission is granted in the shadow application before the result is delivered. Only
		// then does the setup start SearchBTActivity for result, with code 12000.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
		a.onRequestPermissionsResult(12001, new String[] {Manifest.permission.BLUETOOTH_SCAN},
			new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult search = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SearchBTActivity.class.getName(), search.intent.getComponent().getClassName());
		assertEquals(12000, search.requestCode);

		// The search returns a BluetoothDevice parcel under RemoteHost. Its address becomes the
		// target description and its name becomes the label.
		shadowOf(a).receiveResult(search.intent, Activity.RESULT_OK,
			new Intent().putExtra("com.calnozo.calsaren.net.RemoteHost", device("00:11:22:33:44:77", "Dave")));
		Intent next = Game.follow(a, NegotActivity.class).getIntent();
		assertEquals("00:11:22:33:44:77", target(next).description);
		assertEquals("Dave", target(next).label);
	}

	@Test
	public void searchListsNamedDevicesAndReturnsTheClickedOne() {
		SearchBTActivity a = startSearch();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// startSearch leaves discovery running on the default adapter.
		assertTrue(adapter.isDiscovering());
		a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		found(a, device("00:11:22:33:44:88", "Erin"));
		// Three devices are found but only two rows appear, so the device with a null name is
		// skipped.
		found(a, device("00:11:22:33:44:99", null));
		found(a, device("00:11:22:33:44:AA", "Frank"));
		ViewGroup list = (ViewGroup) a.findViewById(R.id.list);
		assertEquals(2, list.getChildCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.progrBar).getVisibility());

		// Cancel during discovery stops it and keeps the list.
		a.findViewById(R.id.cancel).performClick();
		assertFalse(adapter.isDiscovering());
		assertFalse(a.isFinishing());
		assertEquals(2, list.getChildCount());

		// Child 1 is Frank, because the nameless device took no row, and the returned address is
		// his.
		list.getChildAt(1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		BluetoothDevice chosen = shadowOf(a).getResultIntent().getParcelableExtra("com.calnozo.calsaren.net.RemoteHost");
		assertEquals("00:11:22:33:44:AA", chosen.getAddress());
	}

	@Test
	public void cancelOrBackOutsideDiscoveryReturnsCanceled() {
		SearchBTActivity a = startSearch();
		a.findViewById(R.id.cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		SearchBTActivity b = startSearch();
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
		assertTrue(b.isFinishing());
	}

	/**
	 * The first click on search has no scan permission and only requests it. After the grant, the
	 * second click starts SearchBTActivity for result, and that intent is used to build the
	 * activity.
	 */
	static SearchBTActivity startSearch() {
		ConnectBTActivity setup = open(device("00:11:22:33:44:55", "Bob"));
		setup.findViewById(R.id.search).performClick();
		shadowOf(setup.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
		setup.findViewById(R.id.search).performClick();
		Intent search = shadowOf(setup).getNextStartedActivityForResult().intent;
		SearchBTActivity a = org.robolectric.Robolectric.buildActivity(SearchBTActivity.class, search).setup().get();
		Game.idle();
		return a;
	}

	/**
	 * The looper is idled after each broadcast so the receiver has added its row before the next
	 * device arrives or the list is counted.
	 */
	static void found(Activity a, BluetoothDevice d) {
		a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		Game.idle();
	}
}

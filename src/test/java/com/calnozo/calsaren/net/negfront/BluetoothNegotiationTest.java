/*
 * Drives the Bluetooth negotiation in Robolectric from the choice screen to a running session:
 * hosting, losing Bluetooth while negotiating, and joining a bonded device. Each test opens a
 * Negotiation side from the intent that the choice screen started. It then steps through
 * permission, discoverability and connection states by feeding activity results by hand and
 * running the main looper. Sessions that start threads are unbound at the end of their test.
 */
package com.calnozo.calsaren.net.negfront;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import app.connection.BluetoothServerTransport;
import app.connection.BluetoothStreamConnection;

import com.calnozo.calsaren.net.Game;
import com.calnozo.calsaren.net.NetChoiceActivity;
import com.calnozo.calsaren.netlight.R;

import connect.ClientConnection;
import connect.ContextHostThread;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothNegotiationTest {
	/**
	 * Reads exactly n bytes one at a time, blocking on each one. InputStream.read returns -1 at
	 * the end of the stream, which the cast stores as byte -1, so a short stream shows up as
	 * trailing -1 values rather than an exception.
	 */
	static byte[] read(InputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) in.read();
		return b;
	}

	/**
	 * Code 75 followed by the twelve-byte header whose first byte is engine version 5, the same
	 * bytes that ProtocolThread.sendCode writes in StreamRulesTest.
	 */
	static final byte[] HELLO_75 = {75, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	@Test
	public void hostingAsksToBeDiscoverableAndAcceptsAPeer() throws Exception {
		Game.bluetoothOn();
		// The second argument picks the role: 1 leads to the server title below, and 0 in the
		// joining test leads to the client title.
		NetChoiceActivity choice = Game.startChoice("Alice", 1);
		choice.findViewById(R.id.apply).performClick();
		Negotiation host = new Negotiation(Game.follow(choice, NegotActivity.class).getIntent());
		assertEquals(Game.string(R.string.ttlServer, "BT"), Game.text(host.activity, R.id.title).toString());
		View disc = host.activity.findViewById(R.id.disc);
		assertEquals(View.VISIBLE, disc.getVisibility());

		// With no paired device the service asks for discoverability itself (code 15).
		Negotiation.until("the advertise request", 5000,
			() -> shadowOf(host.activity).getLastRequestedPermission() != null);
		// Before any discoverability request, the screen asks for a runtime permission with
		// request code 1000.
		assertEquals(1000, shadowOf(host.activity).getLastRequestedPermission().requestCode);
		// Robolectric never calls the permission callback itself, so the grant is recorded on the
		// application and the result is fed to the activity by hand.
		shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
		host.activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.BLUETOOTH_ADVERTISE},
			new int[] {PackageManager.PERMISSION_GRANTED});
		ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
		// The discoverable request uses request code 22 and asks for 120 seconds.
		assertEquals(22, request.requestCode);
		assertEquals(120, request.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		// For a discoverable request Android returns the granted duration in seconds as the result
		// code, so 1 starts a one-second countdown, shown in the toast as msgDiscov with 1.
		host.activity.onActivityResult(22, 1, null);
		Negotiation.until("the countdown", 5000, () -> Game.string(R.string.msgDiscov, 1).equals(Game.toast()));
		// The discoverable button stays disabled while the countdown runs.
		assertFalse(disc.isEnabled());
		// The countdown reads SystemClock, which runs here only as the looper lets time pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The countdown thread can only end after the looper has moved the clock past its one
		// second, so the join must come after idleFor.
		host.activity.discoverableThread.join(5000);
		// Runs the main-thread post that re-enables the button once the countdown ends.
		Game.idle();
		assertTrue(disc.isEnabled());

		// A peer connects to the listening server socket: the host greets it with code 75.
		ContextHostThread hostThread = (ContextHostThread) host.session().host;
		// The reader thread sets up the transport and its server socket asynchronously, so both
		// must be polled for non-null.
		Negotiation.until("the server socket", 5000, () -> hostThread.reader.connection != null
			&& ((BluetoothServerTransport) hostThread.reader.connection).serverSocket != null);
		BluetoothServerSocket server = ((BluetoothServerTransport) hostThread.reader.connection).serverSocket;
		// Simulates a remote device accepting on the server socket. The returned socket's output
		// sink holds whatever the host writes to that peer.
		BluetoothSocket peer = shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
		assertArrayEquals(HELLO_75, read(shadowOf(peer).getOutputStreamSink(), 13));
		// After the greeting the screen switches to msgProcessConn.
		Negotiation.until("processing", 5000, () -> host.message().equals(Game.string(R.string.msgProcessConn)));
		// Unbinding stops the session so its threads do not outlive the test.
		host.service.onUnbind(host.bindIntent);
	}

	@Test
	public void bluetoothSwitchedOffEndsTheNegotiation() throws Throwable {
		BluetoothAdapter adapter = Game.bluetoothOn();
		NetChoiceActivity choice = Game.startChoice("Alice", 1);
		choice.findViewById(R.id.apply).performClick();
		Negotiation host = new Negotiation(Game.follow(choice, NegotActivity.class).getIntent());
		assertFalse(host.activity.isFinishing());
		// Turns the adapter off. The screen only notices after reportNetworkChange, which then
		// shows msgBTDown and finishes the screen.
		shadowOf(adapter).setEnabled(false);
		Game.reportNetworkChange(host.activity);
		assertEquals(Game.string(R.string.msgBTDown), Game.toast());
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void joiningConnectsToTheChosenDevice() throws Exception {
		BluetoothAdapter adapter = Game.bluetoothOn();
		BluetoothDevice bob = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(bob).setName("Bob's phone");
		// Pairing the device puts it into the bonded list that ConnectBTActivity shows, so item 0
		// below is that device.
		shadowOf(adapter).setBondedDevices(Collections.singleton(bob));
		NetChoiceActivity choice = Game.startChoice("Carol", 0);
		choice.findViewById(R.id.apply).performClick();
		com.calnozo.calsaren.net.connect.ConnectBTActivity setup =
			Game.follow(choice, com.calnozo.calsaren.net.connect.ConnectBTActivity.class).setup().get();
		((android.widget.ListView) setup.findViewById(R.id.list)).performItemClick(null, 0, 0);
		Intent launch = Game.follow(setup, NegotActivity.class).getIntent();
		Negotiation joiner = new Negotiation(launch);
		assertEquals(Game.string(R.string.ttlClient, "BT"), Game.text(joiner.activity, R.id.title).toString());

		// The connection goes to the chosen device's RFCOMM socket. Robolectric's socket has no
		// remote device, so the exchange cannot go on past the connect here.
		ClientConnection client = (ClientConnection) joiner.session().host;
		// The client connection builds its stream and socket on its own thread, so the test polls
		// until both exist.
		Negotiation.until("the socket", 5000, () -> client.stream != null
			&& ((BluetoothStreamConnection) client.stream).socket != null);
		// The stream's device description is the bonded device's hardware address.
		assertEquals("00:11:22:33:44:55", ((BluetoothStreamConnection) client.stream).deviceInfo.description);
		joiner.service.onUnbind(joiner.bindIntent);
	}
}

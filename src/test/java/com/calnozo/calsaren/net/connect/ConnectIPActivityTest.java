/*
 * Tests the IP connection setup that opens from the IPv4 row of the choice screen. Apply checks
 * the port range and the peer address, then starts NegotActivity with an IpTarget, and port and
 * peer are stored for the next visit. With a remote players mask of 2 the peer field and the
 * search box are hidden, and only the port is sent. The search button fills the peer from
 * SearchIPActivity, and the input fields drop characters they may not hold. Rejected input is
 * reported by toast, and no activity is started for it.
 */
package com.calnozo.calsaren.net.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.calsaren.core.ConnectionTarget;

import com.calnozo.calsaren.net.Game;
import com.calnozo.calsaren.net.NetChoiceActivity;
import com.calnozo.calsaren.net.negfront.NegotActivity;
import com.calnozo.calsaren.netlight.R;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectIPActivityTest {
	/** Goes from the choice screen to the IP setup on the IPv4 row, as the user does. */
	static ConnectIPActivity open(int remotePlayersMask) {
		NetChoiceActivity choice = Game.startChoice("Alice", remotePlayersMask);
		// The IpTarget row is selected through the adapter instead of by a click before apply is
		// pressed.
		choice.adapter.setSelected(Game.rowOf(choice, ConnectionTarget.IpTarget.class, true));
		choice.findViewById(R.id.apply).performClick();
		return Game.follow(choice, ConnectIPActivity.class).setup().get();
	}

	static EditText field(Activity a, int container) {
		return (EditText) a.findViewById(container).findViewById(R.id.value);
	}

	static String placeholder(ConnectIPActivity a) {
		String local = a.localAddress;
		return local.substring(0, local.lastIndexOf('.')) + ".??";
	}

	@Test
	public void applyChecksPortAndPeerThenStartsNegotiation() {
		ConnectIPActivity a = open(0);
		EditText peer = field(a, R.id.connTo), port = field(a, R.id.port);
		assertEquals(placeholder(a), peer.getText().toString());
		assertEquals("35355", port.getText().toString());
		View apply = a.findViewById(R.id.apply);

		// Port 80 is below the allowed range, and the toast states that range as 32768 to 65535.
		port.setText("80");
		apply.performClick();
		assertEquals(Game.string(R.string.msgInvPort, 32768, 65535), Game.toast());
		port.setText("40000");
		// 300 is not a valid IPv4 octet, so the peer is rejected as an invalid remote address.
		peer.setText("10.0.0.300");
		apply.performClick();
		assertEquals(Game.string(R.string.msgInvRemAddr), Game.toast());
		// A peer equal to the device's own address is refused as well.
		peer.setText(a.localAddress);
		apply.performClick();
		assertEquals(Game.string(R.string.msgHostEqRem), Game.toast());
		// None of the three refused attempts started an activity, and apply stays enabled for
		// another try.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(apply.isEnabled());

		peer.setText("192.0.2.7");
		apply.performClick();
		Intent next = Game.follow(a, NegotActivity.class).getIntent();
		ConnectionTarget.IpTarget target = (ConnectionTarget.IpTarget) next.getSerializableExtra("com.calnozo.calsaren.net.IfData");
		assertEquals(40000, target.port);
		assertEquals("192.0.2.7", target.hostName);
		assertTrue(a.isFinishing());

		// Port and peer are stored and shown on the next setup.
		ConnectIPActivity again = open(0);
		assertEquals("192.0.2.7", field(again, R.id.connTo).getText().toString());
		assertEquals("40000", field(again, R.id.port).getText().toString());
		// The port is stored as an int under "PT" and the peer as a string under "RHIPv4".
		assertEquals(40000, again.settingsStore.values.get("PT"));
		assertEquals("192.0.2.7", again.settingsStore.values.get("RHIPv4"));
		// Reset puts back the default port 35355 and confirms it with msgPortReset.
		again.findViewById(R.id.reset).performClick();
		assertEquals("35355", field(again, R.id.port).getText().toString());
		assertEquals(Game.string(R.string.msgPortReset), Game.toast());
		// A value that cannot be written fails the save.
		again.settingsStore.values.put("X", new ArrayList<Object>(Collections.singletonList(new Object())));
		// save reports the failure as false instead of throwing.
		assertFalse(again.settingsStore.save());
	}

	@Test
	public void aListenerNeedsOnlyThePort() {
		// Mask 2 makes this side the listener, so the target carries the default port 35355 and a
		// null hostName.
		ConnectIPActivity a = open(2);
		assertEquals(View.GONE, a.findViewById(R.id.connTo).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.searchBox).getVisibility());
		a.findViewById(R.id.apply).performClick();
		ConnectionTarget.IpTarget target = (ConnectionTarget.IpTarget) Game.follow(a, NegotActivity.class)
			.getIntent().getSerializableExtra("com.calnozo.calsaren.net.IfData");
		assertEquals(35355, target.port);
		assertNull(target.hostName);
	}

	@Test
	public void searchFillsThePeerField() {
		ConnectIPActivity a = open(0);
		View search = a.findViewById(R.id.search);
		assertEquals(View.VISIBLE, a.findViewById(R.id.searchBox).getVisibility());
		// The search starts SearchIPActivity for result with code 12000 and passes the IpTarget on
		// as IfData.
		search.performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SearchIPActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(12000, started.requestCode);
		assertTrue(started.intent.getSerializableExtra("com.calnozo.calsaren.net.IfData") instanceof ConnectionTarget.IpTarget);

		// RemoteHost comes back as a String here, unlike the Bluetooth search, which returns a
		// device.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
			new Intent().putExtra("com.calnozo.calsaren.net.RemoteHost", "192.0.2.9"));
		assertEquals("192.0.2.9", field(a, R.id.connTo).getText().toString());
		assertTrue(search.isEnabled());
		// A cancel with null data puts the placeholder back in the peer field, so the result
		// handler must accept a null intent.
		a.onActivityResult(12000, Activity.RESULT_CANCELED, null);
		assertEquals(placeholder(a), field(a, R.id.connTo).getText().toString());
	}

	@Test
	public void charFilterDropsWhatTheFieldMayNotHold() {
		ConnectIPActivity a = open(0);
		EditText port = field(a, R.id.port), peer = field(a, R.id.connTo);
		// The port field keeps digits only, so "4a0-0 0" becomes "4000". Text appended later is
		// filtered in the same way.
		port.setText("4a0-0 0");
		assertEquals("4000", port.getText().toString());
		port.append("7!");
		assertEquals("40007", port.getText().toString());
		// The peer field keeps letters, digits, '.', '_' and '-' but drops ':' and '/', so
		// "host_1.ex-ample:80/" becomes "host_1.ex-ample80".
		peer.setText("host_1.ex-ample:80/");
		assertEquals("host_1.ex-ample80", peer.getText().toString());
		TextView title = (TextView) a.findViewById(R.id.title);
		assertEquals(Game.string(R.string.ttlClient, "IPv4"), title.getText().toString());
	}
}

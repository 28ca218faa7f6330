package com.calnozo.calsaren.net.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.calsaren.core.ConnectionTarget;

import com.calnozo.calsaren.net.Game;
import com.calnozo.calsaren.netlight.R;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchIPActivityTest {
	/** The search as ConnectIPActivity starts it, on a loopback interface address. */
	static ActivityController<SearchIPActivity> search() throws Exception {
		// The target pairs an interface name with the loopback address, so the scan probes
		// 127.0.0.x neighbours.
		ConnectionTarget.IpTarget target = new ConnectionTarget.IpTarget("eth0", InetAddress.getByName("127.0.0.1"));
		return Robolectric.buildActivity(SearchIPActivity.class,
			new Intent(RuntimeEnvironment.getApplication(), SearchIPActivity.class)
				.putExtra("com.calnozo.calsaren.net.IfData", target));
	}

	@Test
	public void listsTheAnsweringNeighboursAndReturnsTheClickedOne() throws Exception {
		SearchIPActivity a = search().setup().get();
		// The scan runs on its own thread. Joining it, with a 30-second limit, and then idling the
		// looper lets every message it posted reach the views.
		a.scanThread.join(30000);
		Game.idle();
		ViewGroup list = (ViewGroup) a.findViewById(R.id.list);
		// The count is a lower bound, because how many loopback addresses answer depends on the
		// host machine.
		assertTrue(list.getChildCount() >= 15);
		assertEquals(Game.string(R.string.msgSearchComplete), Game.text(a, R.id.progrMsg).toString());
		assertEquals(View.GONE, a.findViewById(R.id.progrBar).getVisibility());
		assertFalse(a.isFinishing());
		TextView host = (TextView) list.getChildAt(1);
		// The host row tested is child 1, and its text must be a 127.0.0.x address, which is also
		// what the click returns.
		assertTrue(host.getText().toString().startsWith("127.0.0."));
		host.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(host.getText().toString(),
			shadowOf(a).getResultIntent().getStringExtra("com.calnozo.calsaren.net.RemoteHost"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancelAndBackEndTheSearch() throws Exception {
		SearchIPActivity a = search().setup().get();
		// Cancel must stop the scan thread within 5 seconds, and afterwards both the progress bar
		// and the cancel button are GONE.
		a.findViewById(R.id.cancel).performClick();
		a.scanThread.join(5000);
		assertFalse(a.scanThread.isAlive());
		Game.idle();
		assertEquals(View.GONE, a.findViewById(R.id.progrBar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.cancel).getVisibility());

		SearchIPActivity b = search().setup().get();
		// Back stops the scan too, but it also finishes with RESULT_CANCELED.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		b.scanThread.join(5000);
		assertFalse(b.scanThread.isAlive());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
		assertTrue(b.isFinishing());
	}

	@Test
	public void aSingleHostIsPickedAndNoHostClosesAfterThreeSeconds() throws Exception {
		// The scan thread's messages, as a network with one answering host and with none posts them.
		SearchIPActivity one = search().create().get();
		Message.obtain(one.resultHandler, 2, InetAddress.getByName("127.0.0.5")).sendToTarget();
		Message.obtain(one.resultHandler, 10, 0, 0).sendToTarget();
		Game.idle();
		assertEquals("127.0.0.5", shadowOf(one).getResultIntent().getStringExtra("com.calnozo.calsaren.net.RemoteHost"));
		// With exactly one host found, the search returns that host and finishes without waiting
		// for a click.
		assertTrue(one.isFinishing());

		SearchIPActivity none = search().create().get();
		Message.obtain(none.resultHandler, 10, 0, 0).sendToTarget();
		Game.idle();
		// With no host found, the screen stays open until 3000 ms of looper time have passed, and
		// then it finishes with RESULT_CANCELED.
		assertFalse(none.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
		assertTrue(none.isFinishing());
	}
}

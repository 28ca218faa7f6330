/*
 * Runs full negotiations over real loopback TCP sockets, with a host side and a joiner side inside
 * one Robolectric process. The tests cover reaching the game, the seat dialog and settings
 * transfer, refusal, a missing host, the back key, invalid launch data and network loss. Every
 * side is a Negotiation built from hostIntent or joinIntent on a port taken from freePort. The
 * service threads work in the background, so each check waits through Negotiation.until, which
 * runs the main looper between polls. The host must be listening before a joiner is created.
 */
package com.calnozo.calsaren.net.negfront;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.content.Intent;
import android.widget.RadioGroup;

import app.calsaren.core.ConnectionTarget;

import com.calnozo.calsaren.net.Game;
import com.calnozo.calsaren.net.gameserv.GameService;

import connect.ContextHostThread;

import java.net.Socket;
import java.util.List;
import com.calnozo.calsaren.netlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NegotiationTest {
	@Test
	public void hostingAndJoiningReachTheGame() throws Exception {
		// Launch data comes from a real choice screen, so both sides carry data that the launch
		// check accepts. The last test shows that missing or blank data is refused.
		byte[] ldata = Negotiation.launchData();
		int port = Negotiation.freePort();
		// Remote mask 1 with two names. Negotiation.intent gives the host app version 30 because
		// the mask is nonzero, and the joiner gets 27 because its mask is 0.
		Negotiation host = new Negotiation(Negotiation.hostIntent(1, port, ldata, "Alice", "Bob"));
		assertEquals(Game.string(R.string.ttlServer, "IPv4"), Game.text(host.activity, R.id.title).toString());
		// The left seat shows nameUndef until someone joins; after the join it holds the joiner's
		// name.
		assertEquals(Game.string(R.string.nameUndef), Game.text(host.activity, R.id.lstLeft).toString());
		View listening = host.activity.findViewById(R.id.contct);
		assertEquals(Game.string(R.string.lblListeningAt), ((TextView) listening.findViewById(R.id.label)).getText().toString());
		assertEquals(String.valueOf(port), ((TextView) listening.findViewById(R.id.value)).getText().toString());
		// The host must be listening before the joiner exists; otherwise the joiner's connect
		// fails and goes into its retries, as in the missing-host test.
		host.awaitListening();
		Negotiation.until("elapsed time", 5000, () -> Game.text(host.activity, R.id.time).length() > 0);

		Negotiation joiner = new Negotiation(Negotiation.joinIntent(port, ldata, "Bob"));
		assertEquals(Game.string(R.string.ttlClient, "IPv4"), Game.text(joiner.activity, R.id.title).toString());
		// Both screens start GameActivity, in no fixed order, so each start is picked below by its
		// version array. withVersions returns null on no match, which would fail at the next line
		// with a NullPointerException.
		List<Intent> starts = Negotiation.gameStarts(2);
		// The host knows every version; the joiner hears none from the host, whose slot keeps 20.
		Intent h = Negotiation.withVersions(starts, 30, 27, 30), j = Negotiation.withVersions(starts, 20, 27, 27);
		// The two sides hand the game different masks: 0 at the host and 1 at the joiner.
		assertEquals(0, h.getIntExtra(Game.COMMON + "RemotePlayersMaskExtra", -1));
		assertEquals(1, j.getIntExtra(Game.COMMON + "RemotePlayersMaskExtra", -1));
		// The game always gets three name slots; the unnamed third stays null.
		assertArrayEquals(new String[] {"Alice", "Bob", null}, h.getStringArrayExtra(Game.COMMON + "PlayerName"));
		assertArrayEquals(new String[] {"Alice", "Bob", null}, j.getStringArrayExtra(Game.COMMON + "PlayerName"));
		assertEquals("Bob", Game.text(host.activity, R.id.lstLeft).toString());
		// Both screens finish once the game has started.
		assertTrue(host.activity.isFinishing());
		assertTrue(joiner.activity.isFinishing());
	}

	@Test
	public void theSeatDialogAllowsAndTheSettingsReachTheJoiner() throws Exception {
		// Granting record-audio and declaring a microphone on the shared application makes both
		// sides report the capability that appears in NegotFlags below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
			.setSystemFeature("android.hardware.microphone", true);
		byte[] ldata = Negotiation.launchData();
		int port = Negotiation.freePort();
		// Extra game settings on the host's launch, which must arrive unchanged in the joiner's
		// game start.
		Intent hostIntent = Negotiation.hostIntent(1, port, ldata, "Alice", "Bob")
			.putExtra(Game.COMMON + "LcsType", 2).putExtra(Game.COMMON + "FileName", "match.sav")
			.putExtra(Game.COMMON + "RubberConf", new byte[] {1, 2}).putExtra(Game.COMMON + "Tweaks", new byte[] {3})
			.putExtra(Game.COMMON + "SavedGame", new byte[] {4, 5, 6});
		Negotiation host = new Negotiation(hostIntent);
		host.awaitListening();
		// The joiner's name does not match the host's open seat name, so the host's screen must
		// choose a seat through the dialog.
		Negotiation joiner = new Negotiation(Negotiation.joinIntent(port, ldata, "Carol"));

		Negotiation.until("the seat dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog title carries the joiner's loopback address, the one joinIntent binds.
		assertEquals(Game.string(R.string.ttlHello, "127.0.0.2"), shadowOf(dialog).getTitle().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString()
			.startsWith(Game.string(R.string.prptPresent, "Carol")));
		// The left seat is checked by default, so accepting puts the joiner there.
		assertEquals(R.id.lstLeft, ((RadioGroup) dialog.findViewById(R.id.list)).getCheckedRadioButtonId());
		// Four more connections meanwhile: three fill the host's queue, and the reader waits to add
		// the fourth.
		ContextHostThread hostThread = (ContextHostThread) host.session().host;
		for (int i = 0; i < 4; i++)
			new Socket("127.0.0.1", port);
		// A reader that is no longer RUNNABLE is blocked on adding the fourth connection to a
		// queue that holds three.
		Negotiation.until("a full queue", 5000, () -> hostThread.pendingConnections.size() == 3
			&& hostThread.reader.getState() != Thread.State.RUNNABLE);
		// The reader waits on the full queue rather than failing or ending.
		assertTrue(hostThread.reader.isAlive());
		// Accepting seats the joiner, and both sides go on to the game.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		List<Intent> starts = Negotiation.gameStarts(2);
		Intent j = Negotiation.withVersions(starts, 20, 27, 27);
		assertEquals(1, j.getIntExtra(Game.COMMON + "RemotePlayersMaskExtra", -1));
		assertArrayEquals(new String[] {"Alice", "Carol", null}, j.getStringArrayExtra(Game.COMMON + "PlayerName"));
		// Each setting from the host's launch reaches the joiner's game start unchanged.
		assertEquals(2, j.getIntExtra(Game.COMMON + "LcsType", 0));
		assertEquals("match.sav", j.getStringExtra(Game.COMMON + "FileName"));
		assertArrayEquals(new byte[] {1, 2}, j.getByteArrayExtra(Game.COMMON + "RubberConf"));
		assertArrayEquals(new byte[] {3}, j.getByteArrayExtra(Game.COMMON + "Tweaks"));
		assertArrayEquals(new byte[] {4, 5, 6}, j.getByteArrayExtra(Game.COMMON + "SavedGame"));
		// Both sides have a microphone: each knows the other's capability.
		assertArrayEquals(new int[] {1, 1, 0}, j.getIntArrayExtra(Game.COMMON + "NegotFlags"));
		Intent h = Negotiation.withVersions(starts, 30, 27, 30);
		// The host sees the same capability flags as the joiner.
		assertArrayEquals(new int[] {1, 1, 0}, h.getIntArrayExtra(Game.COMMON + "NegotFlags"));
		assertArrayEquals(new String[] {"Alice", "Carol", null}, h.getStringArrayExtra(Game.COMMON + "PlayerName"));
	}

	@Test
	public void aDeniedJoinerIsRefusedAndCloses() throws Exception {
		byte[] ldata = Negotiation.launchData();
		int port = Negotiation.freePort();
		Negotiation host = new Negotiation(Negotiation.hostIntent(1, port, ldata, "Alice"));
		host.awaitListening();
		Negotiation joiner = new Negotiation(Negotiation.joinIntent(port, ldata, "Carol"));
		Negotiation.until("the seat dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The negative button refuses the joiner.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ContextHostThread hostThread = (ContextHostThread) host.session().host;
		// After a refusal the host thread pauses in a timed wait. This test unbinds during that
		// pause.
		Negotiation.until("the pause after the refusal", 5000, () -> hostThread.getState() == Thread.State.TIMED_WAITING);
		assertFalse(host.activity.isFinishing());
		// The refused joiner never takes the seat, so it still reads nameUndef.
		assertEquals(Game.text(host.activity, R.id.lstLeft).toString(), Game.string(R.string.nameUndef));
		// Leaving in that pause stops the host; nothing is sent to the game.
		host.service.onUnbind(host.bindIntent);
		// Unbinding ends the host thread by the time onUnbind returns; no join is needed.
		assertFalse(hostThread.isAlive());
		Game.idle();
		// Neither the start-game message nor any started activity appears.
		assertNotEquals(Game.string(R.string.msgStrtGame), host.message());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The joiner learns of the refusal from the host, shows msgRefused, and then closes on its
		// own.
		Negotiation.until("refusal", 10000, () -> joiner.message().equals(Game.string(R.string.msgRefused)));
		Negotiation.until("the joiner closing", 10000, () -> joiner.activity.isFinishing());
	}

	@Test
	public void noHostAtTheAddressEndsWithTheErrorAfterTheRetries() throws Exception {
		// No host listens at this fresh port, so every connect attempt is refused.
		Negotiation joiner = new Negotiation(Negotiation.joinIntent(Negotiation.freePort(), Negotiation.launchData(), "Bob"));
		View contact = joiner.activity.findViewById(R.id.contct);
		assertEquals(Game.string(R.string.lblContacting), ((TextView) contact.findViewById(R.id.label)).getText().toString());
		// The contact line begins with the host address followed by a line break.
		assertTrue(((TextView) contact.findViewById(R.id.value)).getText().toString().startsWith("127.0.0.1\n"));
		// The 15-second wait covers all retries. The final message includes the exception's class
		// name.
		Negotiation.until("the error", 15000, () -> joiner.message().contains("ConnectException"));
		Negotiation.until("the screen closing", 5000, () -> joiner.activity.isFinishing());
	}

	@Test
	public void backAsksAndYesShutsTheNegotiationDown() throws Exception {
		Negotiation host = new Negotiation(Negotiation.hostIntent(1, Negotiation.freePort(), Negotiation.launchData(), "Alice"));
		host.awaitListening();
		ContextHostThread hostThread = (ContextHostThread) host.session().host;

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back only asks, with the listening prompt. The negative answer keeps both the
		// screen and the host thread running.
		host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Game.string(R.string.prptTermListen), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Game.idle();
		assertFalse(host.activity.isFinishing());
		assertTrue(hostThread.isAlive());

		host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// A positive answer finishes the screen, unbinds its connection and stops GameService.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Game.idle();
		assertTrue(host.activity.isFinishing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size() > 0);
		assertEquals(GameService.class.getName(),
			shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// The system ends the unbound, stopped service.
		host.service.onUnbind(host.bindIntent);
		host.service.onDestroy();
		// After onDestroy the host thread has already ended, but its reader may still be closing,
		// so it is joined before the check.
		assertFalse(hostThread.isAlive());
		hostThread.reader.join(5000);
		assertFalse(hostThread.reader.isAlive());

		Negotiation joiner = new Negotiation(Negotiation.joinIntent(Negotiation.freePort(), Negotiation.launchData(), "Bob"));
		joiner.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// A joiner's Back prompt is prptTermConnect instead of the listening prompt.
		assertEquals(Game.string(R.string.prptTermConnect),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Unbinding stops the joiner's session thread, which would otherwise keep retrying after
		// the test.
		joiner.service.onUnbind(joiner.bindIntent);
	}

	@Test
	public void launchWithoutValidDataFinishesBeforeTheService() throws Exception {
		ConnectionTarget.IpTarget target = Negotiation.loopback("127.0.0.1", Negotiation.freePort(), null);
		// Both missing data and a blank 16-byte array make the screen finish during setup, before
		// it starts any service.
		for (byte[] data : new byte[][] {null, new byte[16]}) {
			NegotActivity a = Robolectric.buildActivity(NegotActivity.class,
				Negotiation.intent(1, target, data, "Alice")).setup().get();
			assertTrue(a.isFinishing());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		}
	}

	@Test
	public void aNetworkLossShowsItAndShutsDown() throws Throwable {
		Negotiation host = new Negotiation(Negotiation.hostIntent(1, Negotiation.freePort(), Negotiation.launchData(), "Alice"));
		host.awaitListening();
		host.activity.ifData.name = "gone0"; // the interface went away
		// The screen re-checks its interface only when told of a network change. It then shows
		// msgNetDown and finishes.
		Game.reportNetworkChange(host.activity);
		assertEquals(Game.string(R.string.msgNetDown), Game.toast());
		assertTrue(host.activity.isFinishing());
	}
}

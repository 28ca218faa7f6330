/*
 * Tests the service's session threads without real sockets. A Pipe holds the peer's bytes and
 * records the replies. bind creates the session the way a screen bind does and swaps its messenger
 * for one that records messages sent to the screen. One test seats joiners through
 * HostThread.handleJoin, including the case where the screen must decide. The other feeds
 * ClientConnection.runGame a full stream of settings codes.
 */
package connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.calsaren.core.ConnectionTarget;

import com.calnozo.calsaren.net.Game;
import com.calnozo.calsaren.net.gameserv.GameService;

import host.GameHost;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeatingRulesTest {
	/**
	 * Copies of every message the session sends to its screen, in arrival order. They are added on
	 * the main looper only when it runs.
	 */
	final List<Message> toScreen = new ArrayList<>();

	/** The negotiation session that the service makes for this bind, talking to a recording screen. */
	GameHost bind(int mask, String... names) throws Exception {
		// Same action and extras as a real screen's bind, so onBind creates the negotiation
		// session under that action key.
		Intent bind = new Intent().setAction("com.calnozo.calsaren.net.NEGOTIATION")
			.putExtra("com.calnozo.calsaren.net.IfData", new ConnectionTarget.IpTarget("lo", InetAddress.getByName("127.0.0.1")))
			.putExtra(Game.COMMON + "RemotePlayersMaskExtra", mask);
		for (int i = 0; i < names.length; i++)
			bind.putExtra(Game.COMMON + "PlayerName" + i, names[i]);
		GameService service = Robolectric.buildService(GameService.class, bind).create().get();
		service.onBind(bind);
		GameHost session = (GameHost) service.sessions.get("com.calnozo.calsaren.net.NEGOTIATION");
		// The session exists only after onBind, so the messenger can be replaced only then.
		// Message.obtain copies each message because Android recycles the original after dispatch.
		session.serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) {
				toScreen.add(Message.obtain(msg));
			}
		});
		return session;
	}

	/**
	 * A joiner's request as a peer would send it. It is code 83 with the engine version 5 header
	 * (13 bytes), then byte 7 with the app version as four little-endian bytes, byte 22 with the
	 * capabilities likewise, and byte 2 with the name as a chunk. The chunk holds a two-byte
	 * length (so names must be shorter than 256 characters) and then each char cast to a byte.
	 */
	static int[] join(String name, int version, int caps) {
		int[] b = new int[13 + 5 + 5 + 3 + name.length()];
		int[] head = {83, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, version, 0, 0, 0, 22, caps, 0, 0, 0, 2, name.length(), 0};
		System.arraycopy(head, 0, b, 0, head.length);
		for (int i = 0; i < name.length(); i++)
			b[head.length + i] = name.charAt(i);
		return b;
	}

	@Test
	public void aNameOfAnOpenSeatTakesItAndOtherwiseTheScreenChooses() throws Exception {
		GameHost session = bind(3, "Alice", "Bob", "Carol");
		HostThread host = (HostThread) session.host;
		Pipe carol = new Pipe(join("Carol", 27, 1));
		// The joiner's name equals the third name, whose seat is open, so it is seated without
		// asking. The reply is 3 followed by seat 2, and one open seat remains.
		assertTrue(host.handleJoin(carol));
		assertArrayEquals(new byte[] {3, 2}, carol.sent.toByteArray());
		assertEquals(1, host.openSlots);
		GameService.PeerInfo seated = session.getPlayer(2);
		assertEquals(5, seated.engineVersion);
		assertEquals(27, seated.appVersion);
		assertEquals(1, seated.capabilities);

		// Carol's seat is taken now: the screen is asked (22, open seats in arg1) and refuses.
		Pipe again = new Pipe(join("Carol", 27, 0));
		boolean[] joined = {true};
		// handleJoin blocks until the screen's answer arrives in codeQueue, so it runs on its own
		// thread while this one plays the screen.
		Thread t = new Thread(() -> {
			try {
				joined[0] = host.handleJoin(again);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		// codeQueue appears only once the host asks the screen. The test gives up after 500 polls
		// of 10 ms.
		for (int i = 0; session.codeQueue == null; i++) {
			assertTrue("the screen is asked", i < 500);
			Thread.sleep(10);
		}
		// The ask is posted to the main looper, so it reaches toScreen only after idle.
		Game.idle();
		Message ask = toScreen.get(toScreen.size() - 1);
		assertEquals(22, ask.what);
		assertEquals(1, ask.arg1);
		assertEquals("Carol", ask.getData().getString(Game.COMMON + "PlayerName"));
		// An answer of -1 refuses, so the peer gets 3 and -1 and the seat stays empty.
		session.codeQueue.add(-1);
		t.join(5000);
		assertFalse(joined[0]);
		assertArrayEquals(new byte[] {3, -1}, again.sent.toByteArray());
		assertEquals(1, host.openSlots);
		assertNull(session.getPlayer(1));
	}

	@Test
	public void theJoinerTakesEverySettingsCode() throws Exception {
		GameHost session = bind(0, "Bob");
		ClientConnection client = (ClientConnection) session.host;
		// Code 4 sets a name from a chunk whose first byte is the player index. Codes 5, 6, 10, 11
		// and 12 set the mode, file name, rubber configuration, tweaks and saved game from chunks.
		// Codes 8 and 9 give a player index, then the app version or capabilities as four
		// little-endian bytes. Code 99 with its one-byte chunk does not stop the run, which ends
		// at code 19.
		client.stream = new Pipe(
			4, 6, 0, 0, 'A', 'l', 'i', 'c', 'e',
			5, 1, 0, 2,
			6, 3, 0, 'f', '.', 's',
			8, 0, 31, 0, 0, 0,
			9, 0, 1, 0, 0, 0,
			8, 2, 40, 0, 0, 0,
			10, 1, 0, 7,
			11, 1, 0, 8,
			12, 2, 0, 9, 9,
			99, 1, 0, 0,
			19);
		client.peer = new GameService.PeerInfo(client.stream, 5, 20, 0);
		client.remoteSlot = 1;
		client.runGame();
		GameService service = session.service;
		assertEquals(1, service.sequence);
		assertEquals("Alice", service.playerNames.get(0));
		assertEquals("Bob", service.playerNames.get(1));
		assertEquals(31, session.getPlayer(0).appVersion);
		assertEquals(1, session.getPlayer(0).capabilities);
		assertEquals(2, session.lcsType);
		assertEquals("f.s", session.fileName);
		assertArrayEquals(new byte[] {7}, session.rubberConf);
		assertArrayEquals(new byte[] {8}, session.tweaks);
		assertArrayEquals(new byte[] {9, 9}, session.savedGame);
		// On code 19 the joiner sends back only code 20.
		assertArrayEquals(new byte[] {20}, ((Pipe) client.stream).sent.toByteArray());
		Game.idle();
		// Message 50 is the last thing the screen receives after the run.
		assertEquals(50, toScreen.get(toScreen.size() - 1).what);

		// A mode other than 2 is not taken, and a player index outside 0 to 2 is an error.
		client.stream = new Pipe(5, 1, 0, 1, 19);
		session.lcsType = 0;
		client.runGame();
		assertEquals(0, session.lcsType);
		// Player index 3 is outside 0 to 2, so the read fails before any integer bytes are used.
		client.stream = new Pipe(8, 3, 0, 0, 0, 0);
		try {
			client.runGame();
			fail();
		} catch (IOException e) {
			assertEquals("Invalid player index: 3", e.getMessage());
		}
	}
}

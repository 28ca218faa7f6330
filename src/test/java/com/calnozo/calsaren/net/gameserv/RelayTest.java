/*
 * Tests GameService and GameNetHandler, which relay between the game process and the network
 * peers. The first test runs a full host and joiner negotiation before the game binds. The other
 * tests use Relay, which connects peers over loopback sockets and records what the game receives.
 * Together they check forwarding in both directions, the ping and silence reports, the chat length
 * limit, and how broadcast filters peers by version.
 */
package com.calnozo.calsaren.net.gameserv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.calsaren.core.ChatRulesTest;
import app.signal.SignalHelper;

import com.calnozo.calsaren.net.Game;
import com.calnozo.calsaren.net.negfront.Negotiation;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RelayTest {
	@Test
	public void theGameTakesOverTheNegotiatedPeersAndTheUnsignedPackageIsRefused() throws Exception {
		// The host is for two players on a free port, and both sides share the same launch data.
		// gameStarts(2) is called before the game binds the host's service.
		byte[] ldata = Negotiation.launchData();
		int port = Negotiation.freePort();
		Negotiation host = new Negotiation(Negotiation.hostIntent(1, port, ldata, "Alice", "Bob"));
		host.awaitListening();
		Negotiation joiner = new Negotiation(Negotiation.joinIntent(port, ldata, "Bob"));
		Negotiation.gameStarts(2);

		// The game binds the host's service with its own action and says hello with message 1.
		Relay game = new Relay();
		// The service is bound with the game's action, and message 1, whose replyTo is the
		// recording messenger, says hello.
		Messenger relay = new Messenger(host.service.onBind(new Intent("com.calnozo.calsaren.net.GAME")));
		Message hello = Message.obtain(null, 1);
		hello.replyTo = game.game;
		relay.send(hello);
		// The game gets message 2 and then message 71 with arg1 0. The host's peer list is
		// cleared, and the joiner's input reads -1 because its connection has been closed.
		assertEquals(2, game.toGame(2).what);
		assertEquals(0, game.toGame(71).arg1);
		assertNull(host.service.peers);
		assertEquals(-1, joiner.service.peers.get(0).session.input.read());
	}

	@Test
	public void theGameBindsAndUnbindsWithoutANegotiation() {
		Intent bind = new Intent("com.calnozo.calsaren.net.GAME");
		GameService service = Robolectric.buildService(GameService.class, bind).create().get();
		assertNotNull(service.onBind(bind));
		// With no negotiation behind it, the service still returns a binder, and onUnbind returns
		// false.
		assertFalse(service.onUnbind(bind));
	}

	@Test
	public void packetsGoBetweenThePeersAndTheGame() throws Exception {
		// There are two peers at version 5, and the first thing each one receives is a ping.
		Relay r = new Relay(5, 5).start();
		assertArrayEquals(GameNetHandler.PING_PACKET, r.next(0));
		// Message 52 sends its wrapped bytes unchanged to every peer.
		r.fromGame(52, new byte[] {9, 1, 2});
		assertArrayEquals(new byte[] {9, 1, 2}, r.packet(0));
		assertArrayEquals(new byte[] {9, 1, 2}, r.packet(1));

		// With more than one peer, a packet from peer 0 goes to the game as message 51 and is also
		// forwarded unchanged to peer 1.
		r.send(0, 77, 5);
		Message m = r.toGame(51);
		assertArrayEquals(new byte[] {77, 5}, m.getData().getByteArray("com.calnozo.calsaren.Wrap"));
		assertArrayEquals(new byte[] {77, 5}, r.packet(1));

		// The chat packet's bytes are widened to ints and cast back in Relay.send, so negative
		// bytes survive. The game gets message 32 with arg1 1 and the text "hello", and peer 1
		// still receives the packet.
		byte[] chat = ChatRulesTest.chat(45, 1, 0, 99L, "hello");
		int[] chatInts = new int[chat.length];
		for (int i = 0; i < chat.length; i++)
			chatInts[i] = chat[i];
		r.send(0, chatInts);
		Message text = r.toGame(32);
		assertEquals(1, text.arg1);
		assertEquals("hello", SignalHelper.getWrappedString(text));
		assertArrayEquals(chat, r.packet(1));

		// Message 70 sends {112, 0} and message 73 sends {113, 0} to both peers.
		r.fromGame(70, null);
		assertArrayEquals(new byte[] {112, 0}, r.packet(0));
		assertArrayEquals(new byte[] {112, 0}, r.packet(1));
		r.fromGame(73, null);
		assertArrayEquals(new byte[] {113, 0}, r.packet(0));
		assertArrayEquals(new byte[] {113, 0}, r.packet(1));

		// Peer index 1 has id 2. Its {113, 2} reaches the game as message 61 with arg1 2 and is
		// also relayed to peer 0, while {112, 1} from peer 0 reaches the game as message 60 with
		// arg1 1.
		r.send(1, 113, 2);
		assertEquals(2, r.toGame(61).arg1);
		assertArrayEquals(new byte[] {113, 2}, r.packet(0));
		r.send(0, 112, 1);
		assertEquals(1, r.toGame(60).arg1);
	}

	@Test
	public void idlePeersArePingedAndASilentOneIsReported() throws Exception {
		Relay r = new Relay(5, 5).start();
		assertArrayEquals(GameNetHandler.PING_PACKET, r.next(0));
		assertArrayEquals(GameNetHandler.PING_PACKET, r.next(1));
		// 3 idle seconds: each writer pings again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertArrayEquals(GameNetHandler.PING_PACKET, r.next(0));
		assertArrayEquals(GameNetHandler.PING_PACKET, r.next(1));
		// 12 more seconds in which only the second peer speaks: the first is reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		// Only peer id 2 has spoken within the 12 seconds, so the game gets message 72 for id 1,
		// and peer id 2 is sent {113, 1}.
		r.send(1, 110);
		assertEquals(1, r.toGame(72).arg1);
		assertArrayEquals(new byte[] {113, 1}, r.packet(1));
	}

	@Test
	public void aTextTooLongForAChatPacketIsLoggedButSentToNoPeer() throws Exception {
		// start() is not called, so nothing drains the peer's packet queue, and the queue size
		// shows exactly what was sent to it.
		Relay r = new Relay(5);
		Message m = Message.obtain(null, 33);
		SignalHelper.setWrappedString(m, new String(new char[70000]).replace('\0', 'x'));
		r.handler.getMessenger().send(m);
		Game.idle();
		assertEquals(1, r.handler.chatLog.size());
		assertEquals(0, r.handler.peers.get(0).packets.size());
	}

	@Test
	public void eachCodeReachesOnlyPeersOfItsMinimumVersion() throws Exception {
		Relay r = new Relay(1, 2);
		GameNetHandler.PeerState old = r.handler.peers.get(0), current = r.handler.peers.get(1);
		// With versions 1 and 2, codes 45 to 48 reach only the version-2 peer. A null first
		// argument leaves out no peer.
		for (int code : new int[] {45, 46, 47, 48})
			r.handler.broadcast(null, new byte[] {(byte) code}, 1);
		assertEquals(0, old.packets.size());
		assertEquals(4, current.packets.size());
		// Passing current as the first argument leaves it out, and code 51 reaches the version-1
		// peer with both of its bytes.
		r.handler.broadcast(current, new byte[] {51, 1}, 2);
		assertEquals(1, old.packets.size());
		assertEquals(4, current.packets.size());
		assertEquals(2, old.packets.peek().length);
	}
}

package com.calnozo.calsaren.net.gameserv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import app.calsaren.core.ConnectionTarget;
import app.connection.SocketStreamConnection;

import com.calnozo.calsaren.net.Game;
import com.calnozo.calsaren.net.negfront.Negotiation;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The in-game relay with its peers connected over loopback: the test holds the remote end of each
 * connection and plays the game through a recording messenger.
 */
public class Relay {
	public final GameService service;
	public final GameNetHandler handler;
	public final List<Message> toGame = Collections.synchronizedList(new ArrayList<Message>());
	public final Messenger game = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override public void handleMessage(Message msg) {
			toGame.add(Message.obtain(msg));
		}
	});
	public final List<Socket> remotes = new ArrayList<>();

	/** Peers get ids 1, 2, ... and the given engine versions. */
	public Relay(int... versions) throws Exception {
		Intent bind = new Intent("com.calnozo.calsaren.net.GAME");
		service = Robolectric.buildService(GameService.class, bind).create().get();
		service.ifData = new ConnectionTarget.IpTarget("lo", InetAddress.getByName("127.0.0.1"));
		service.playerAppVersion = 30;
		handler = new GameNetHandler(service); // as GameService.onBind makes it for the game
		handler.peerMessenger = game;
		handler.peers = new ArrayList<>();
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			for (int i = 0; i < versions.length; i++) {
				Socket remote = new Socket();
				remote.bind(new InetSocketAddress("127.0.0.2", 0));
				remote.connect(server.getLocalSocketAddress(), 5000);
				remote.setSoTimeout(10000);
				remotes.add(remote);
				SocketStreamConnection local = new SocketStreamConnection(server.accept());
				handler.peers.add(new GameNetHandler.PeerState(i + 1, versions[i], local, local));
			}
		}
	}

	/** Behind the signature check: the peers' threads, as message 1 starts them when it passes. */
	public Relay start() {
		boolean relay = handler.peers.size() > 1;
		for (GameNetHandler.PeerState peer : handler.peers) {
			peer.lastActivity = SystemClock.uptimeMillis();
			(peer.writer = handler.new WriterThread(peer)).start();
			(peer.reader = handler.new ReaderThread(peer, relay)).start();
		}
		return this;
	}

	public void send(int peer, int... data) throws IOException {
		byte[] b = new byte[data.length + 2];
		b[0] = (byte) data.length;
		b[1] = (byte) (data.length >> 8);
		for (int i = 0; i < data.length; i++)
			b[i + 2] = (byte) data[i];
		remotes.get(peer).getOutputStream().write(b);
	}

	/** The next packet the peer gets, pings included. */
	public byte[] next(int peer) throws IOException {
		DataInputStream in = new DataInputStream(remotes.get(peer).getInputStream());
		int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
		byte[] b = new byte[length];
		in.readFully(b);
		return b;
	}

	/** The next packet other than a ping. */
	public byte[] packet(int peer) throws IOException {
		byte[] b;
		while (Arrays.equals(b = next(peer), GameNetHandler.PING_PACKET))
			;
		return b;
	}

	/** Waits for the game to get a message of that code, and takes it. */
	public Message toGame(int what) throws InterruptedException {
		Message[] found = new Message[1];
		Negotiation.until("message " + what + " to the game", 10000, () -> {
			synchronized (toGame) {
				for (Message m : toGame)
					if (m.what == what) {
						found[0] = m;
						toGame.remove(m);
						return true;
					}
			}
			return false;
		});
		return found[0];
	}

	/** A message from the game to the relay, with a reply messenger and optional wrapped bytes. */
	public void fromGame(int what, byte[] wrap) throws Exception {
		Message m = Message.obtain(null, what);
		m.replyTo = game;
		if (wrap != null) {
			Bundle b = new Bundle();
			b.putByteArray("com.calnozo.calsaren.Wrap", wrap);
			m.setData(b);
		}
		handler.getMessenger().send(m);
		Game.idle();
	}
}

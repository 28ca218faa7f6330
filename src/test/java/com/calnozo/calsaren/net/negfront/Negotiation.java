package com.calnozo.calsaren.net.negfront;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import app.calsaren.core.ConnectionTarget;

import com.calnozo.calsaren.net.Game;
import com.calnozo.calsaren.net.gameserv.GameService;

import host.GameHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** One side of a negotiation: its screen and the service the system bound to it. */
public class Negotiation {
	public static final String NET = "com.calnozo.calsaren.net.";

	public final ActivityController<NegotActivity> controller;
	public final NegotActivity activity;
	public GameService service;
	public final Intent bindIntent;

	/** The launch data that NetChoiceActivity hands on: this device's id, encrypted. */
	public static byte[] launchData() {
		return Game.startChoice("Alice", 0).licenseData;
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	/** An IP target on the loopback interface, as ConnectIPActivity fills it. */
	public static ConnectionTarget.IpTarget loopback(String local, int port, String peer) throws Exception {
		ConnectionTarget.IpTarget t = new ConnectionTarget.IpTarget("lo", InetAddress.getByName(local));
		t.port = port;
		t.hostName = peer;
		return t;
	}

	public static Intent intent(int remotePlayersMask, ConnectionTarget target, byte[] launchData, String... names) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NegotActivity.class)
			.putExtra(Game.COMMON + "RemotePlayersMaskExtra", remotePlayersMask)
			.putExtra(Game.COMMON + "PlayerAppVers", remotePlayersMask == 0 ? 27 : 30)
			.putExtra(NET + "IfData", target);
		if (launchData != null)
			i.putExtra(NET + "Ldata", launchData);
		for (int n = 0; n < names.length; n++)
			i.putExtra(Game.COMMON + "PlayerName" + n, names[n]);
		return i;
	}

	/** The host's launch: listening on 127.0.0.1 at the port, for the seats in the mask. */
	public static Intent hostIntent(int remotePlayersMask, int port, byte[] launchData, String... names) throws Exception {
		return intent(remotePlayersMask, loopback("127.0.0.1", port, null), launchData, names);
	}

	/** A joiner's launch: bound to 127.0.0.2 at the port, contacting the host at 127.0.0.1. */
	public static Intent joinIntent(int port, byte[] launchData, String name) throws Exception {
		return intent(0, loopback("127.0.0.2", port, "127.0.0.1"), launchData, name);
	}

	/** Creates the screen; the system makes the screen's service ready for its bind, then starts it. */
	public Negotiation(Intent launch) {
		controller = Robolectric.buildActivity(NegotActivity.class, launch).create();
		activity = controller.get();
		bindIntent = new Intent(activity, GameService.class).setAction(NET + "NEGOTIATION").putExtras(launch);
		service = Robolectric.buildService(GameService.class, bindIntent).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent,
			new ComponentName(app, GameService.class), service.onBind(bindIntent));
		controller.start().resume().visible();
	}

	/** Runs the main looper until the condition holds, failing after the given time. */
	public static void until(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			Game.idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Runs the main looper until the host's screen says it waits for connections. */
	public void awaitListening() throws InterruptedException {
		until("listening", 5000, () -> message().equals(Game.string(com.calnozo.calsaren.netlight.R.string.msgWaitingConn)));
	}

	/** The negotiation session that the bound service runs for this side. */
	public GameHost session() {
		return (GameHost) service.sessions.get(NET + "NEGOTIATION");
	}

	public String message() {
		return Game.text(activity, com.calnozo.calsaren.netlight.R.id.message).toString();
	}

	/** Waits until the screens have started the game's activity the given number of times. */
	public static List<Intent> gameStarts(int count) throws InterruptedException {
		List<Intent> starts = new ArrayList<>();
		until(count + " game starts", 20000, () -> {
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				if ("com.calnozo.calsaren.game.GameActivity".equals(next.getComponent().getClassName()))
					starts.add(next);
			return starts.size() == count;
		});
		return starts;
	}

	/** The collected start whose app versions are the given ones, or null. */
	public static Intent withVersions(List<Intent> starts, int... versions) {
		for (Intent i : starts)
			if (Arrays.equals(versions, i.getIntArrayExtra(Game.COMMON + "PlayerAppVers")))
				return i;
		return null;
	}
}

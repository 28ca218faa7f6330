package com.calnozo.calsaren.net;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import app.calsaren.core.ConnectionTarget;

import app.toast.CustomToast;

import java.net.Inet4Address;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the game and the system do around the screens, shared by the tests. */
public class Game {
	public static final String COMMON = "com.calnozo.calsaren.common.";

	/** The intent with which the game starts the network choice screen. */
	public static Intent choiceIntent(String playerName, int remotePlayersMask) {
		return new Intent(RuntimeEnvironment.getApplication(), NetChoiceActivity.class)
			.putExtra(COMMON + "Locale", Locale.ENGLISH)
			.putExtra(COMMON + "PlayerName0", playerName)
			.putExtra(COMMON + "RemotePlayersMaskExtra", remotePlayersMask)
			.putExtra(COMMON + "PlayerAppVers", 30);
	}

	public static NetChoiceActivity startChoice(String playerName, int remotePlayersMask) {
		NetChoiceActivity a = Robolectric.buildActivity(NetChoiceActivity.class,
			choiceIntent(playerName, remotePlayersMask)).setup().get();
		idle();
		return a;
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("expected " + expected.getSimpleName() + " started, got " + next);
		return Robolectric.buildActivity(expected, next);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Text of the last toast, CustomToast keeping its own text view. */
	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((CustomToast) t).textView.getText().toString();
	}

	public static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	public static CharSequence text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText();
	}

	/** Bluetooth present and on, with the connect permission granted. */
	public static BluetoothAdapter bluetoothOn() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/**
	 * Android's connectivity thread reports a change to every registered network callback; then
	 * the main looper runs what the reports posted. A failure on that thread is thrown here.
	 */
	public static void reportNetworkChange(Context context) throws Throwable {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Throwable[] failure = new Throwable[1];
		Thread connectivity = new Thread(() -> {
			try {
				for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
					cb.onCapabilitiesChanged(null, null);
			} catch (Throwable t) {
				failure[0] = t;
			}
		}, "ConnectivityThread");
		connectivity.start();
		connectivity.join();
		if (failure[0] != null)
			throw failure[0];
		idle();
	}

	/** Position of the first row of that type (and IP family) in the network list, or -1. */
	public static int rowOf(NetChoiceActivity a, Class<?> type, boolean ipv4) {
		List<ConnectionTarget> items = a.adapter.items;
		for (int i = 0; i < items.size(); i++) {
			ConnectionTarget t = items.get(i);
			if (type.isInstance(t) && (!(t instanceof ConnectionTarget.IpTarget)
					|| (((ConnectionTarget.IpTarget) t).address instanceof Inet4Address) == ipv4))
				return i;
		}
		return -1;
	}
}

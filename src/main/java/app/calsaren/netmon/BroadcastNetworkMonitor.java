/*
 * Watches connectivity through system broadcasts and runs a callback whenever a matching broadcast
 * arrives. startMonitoring stores the callback and registers one receiver for actions chosen by
 * the target. With no target, it listens for connectivity changes, plus Bluetooth state changes at
 * SDK 5 or higher. A BluetoothTarget listens for Bluetooth state only, and any other target for
 * connectivity only. stopMonitoring clears the callback and unregisters.
 */
package app.calsaren.netmon;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.compat.LocaleCompat;
import app.calsaren.core.ConnectionTarget;

@TargetApi(3)
public class BroadcastNetworkMonitor extends NetworkMonitor {
    public Runnable callback;

    public final Context context;

    /**
     * Copies callback once so the check and the call see the same value, even if stopMonitoring
     * clears the field meanwhile.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Runnable cb = callback;
            if (cb != null) {
                cb.run();
            }
        }
    };

    public BroadcastNetworkMonitor(Context context) {
        // Mode 0 makes NetworkMonitor.finalize call stopMonitoring.
        super(0);
        this.context = context;
    }

    @Override
    public void startMonitoring(Runnable callback, ConnectionTarget ct) {
        this.callback = callback;

        String[] intents;
        IntentFilter filter = new IntentFilter();

        if (ct == null) {
            if (LocaleCompat.SDK_INT >= 5) {
                intents = new String[] {
                    ConnectivityManager.CONNECTIVITY_ACTION,
                    BluetoothAdapter.ACTION_STATE_CHANGED
                };
            } else {
                intents = new String[] {
                    ConnectivityManager.CONNECTIVITY_ACTION
                };
            }

        } else {
            if (ct instanceof ConnectionTarget.BluetoothTarget) {
                intents = new String[] {
                    BluetoothAdapter.ACTION_STATE_CHANGED
                };
            } else {
                intents = new String[] {
                    ConnectivityManager.CONNECTIVITY_ACTION
                };
            }

        }


        for (String intent : intents) {
            filter.addAction(intent);
        }

        context.registerReceiver(receiver, filter);
    }

    @Override
    public void stopMonitoring() {
        // Unregistering happens only while a callback is set, so a second stop does nothing.
        // Errors from unregistering a receiver that is not registered are swallowed.
        if (callback != null) {
            callback = null;

            try {
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {}
        }
    }
}

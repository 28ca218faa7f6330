/*
 * Watches connectivity on API 21 and later through a registered NetworkCallback. startMonitoring
 * picks transport types by target, builds one request and registers networkCallback. Every
 * capability change posts report to the main thread, and report runs whatever callback is current.
 * stopMonitoring clears the callback and unregisters.
 */
package app.calsaren.netmon;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import app.calsaren.core.ConnectionTarget;

@TargetApi(21)
public class NetworkCallbackMonitor extends NetworkMonitor {
    /**
     * Non-Bluetooth transports, used for IP targets; Bluetooth is appended when no target is
     * given.
     */
    public static final int[] networkTransports =
        new int[] { NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_ETHERNET };

    public static final int[] bluetoothTransport = new int[] {NetworkCapabilities.TRANSPORT_BLUETOOTH};

    public Runnable callback;

    public final ConnectivityManager connectivityManager;

    /**
     * Only capability changes are handled. The body reads mainHandler and report when called,
     * after construction, so their later declaration does no harm.
     */
    public final ConnectivityManager.NetworkCallback networkCallback =
        new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network,
                NetworkCapabilities networkCapabilities) {
                // Android calls this on its connectivity thread; the callbacks touch views, so
                // they run on the main thread.
                mainHandler.post(report);
            }
        };

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final Runnable report = new Runnable() {
        @Override
        public void run() {
            // Read when the report runs, so one posted before stopMonitoring does not run the
            // callback after it.
            Runnable cb = callback;
            if (cb != null) {
                cb.run();
            }
        }
    };

    public NetworkCallbackMonitor(Context context) {
        super(0);
        this.connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void startMonitoring(final Runnable callback, ConnectionTarget ct) {
        this.callback = callback;
        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        int[] transports;

        if (ct == null) {
            // With no target there are 3 + 1 = 4 transports. A request with several transport
            // types matches a network that has any one of them.
            transports = new int[networkTransports.length + bluetoothTransport.length];

            System.arraycopy(networkTransports, 0, transports, 0, networkTransports.length);
            System.arraycopy(bluetoothTransport, 0, transports, networkTransports.length,
                bluetoothTransport.length);

        } else if (ct instanceof ConnectionTarget.BluetoothTarget) {
            transports = bluetoothTransport;
        } else {
            transports = networkTransports;
        }


        for (int transport : transports) {
            builder.addTransportType(transport);
        }

        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    @Override
    public void stopMonitoring() {
        // The guard on callback makes a repeated stop a no-op, which matters because unregistering
        // a callback that is not registered throws.
        if (callback != null) {
            callback = null;
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }
}

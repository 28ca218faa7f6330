/*
 * Describes where a connection goes and how to reach it: each target reports whether it can be
 * used now, plus a start delay, a retry count and a per-attempt timeout. The name drives every
 * decision. A BluetoothTarget counts as Bluetooth only when its name is exactly "btooth". An
 * IpTarget treats its name as a local network interface name.
 */
package app.calsaren.core;

import android.content.Context;

import bluetooth.BluetoothSupport;
import bluetooth.BluetoothSupportFactory;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public abstract class ConnectionTarget implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by both subclasses. BluetoothTarget compares it to "btooth", and IpTarget looks it up
     * as an interface name. It must be non-null for BluetoothTarget, since isBluetooth calls
     * equals on it.
     */
    public String name;

    public ConnectionTarget(String name) {
        this.name = name;
    }

    public abstract boolean isAvailable(Context context);

    public abstract int getDelayMillis();

    public abstract int getRetryCount();

    public abstract int getTimeoutMillis();

    public static class BluetoothTarget extends ConnectionTarget {
        private static final long serialVersionUID = 1L;
        public String address;
        public String description;
        public String label;

        public BluetoothTarget(String name, String address) {
            super(name);
            this.address = address;

        }

        /**
         * A Bluetooth-named target gets a 2000 ms delay, 4 tries and a 5000 ms timeout. Any other
         * name gets no delay, a single try and a 30000 ms timeout, as the three getters encode.
         */
        @Override
        public int getDelayMillis() {
            if (isBluetooth()) {
                return 2000;
            } else {
                return 0;
            }
        }

        @Override
        public int getRetryCount() {
            if (isBluetooth()) {
                return 4;
            } else {
                return 1;
            }
        }

        @Override
        public int getTimeoutMillis() {
            if (isBluetooth()) {
                return 5000;
            } else {
                return 30000;
            }
        }

        @Override
        public boolean isAvailable(Context context) {
            // Unavailable when no BluetoothSupport can be created, the name is not "btooth" or
            // Bluetooth is off.
            BluetoothSupport support = BluetoothSupportFactory.create(context);
            if (support == null) {
                return false;
            } else {
                return (this.isBluetooth() ? support.isEnabled() : false);
            }

        }

        /**
         * Exact, case-sensitive match: "Btooth" or "btooth0" is not Bluetooth.
         */
        public boolean isBluetooth() {
            return name.equals("btooth");
        }

    }

    public static class IpTarget extends ConnectionTarget {
        private static final long serialVersionUID = 1L;
        public InetAddress address;
        public String hostName;
        public int port;

        public IpTarget(String name, InetAddress address) {
            super(name);
            this.address = address;
        }

        /**
         * Fixed values whatever the name: 2000 ms delay, 4 tries and 5000 ms per try, the same as
         * a Bluetooth-named BluetoothTarget.
         */
        @Override
        public int getDelayMillis() {
            return 2000;
        }

        @Override
        public int getRetryCount() {
            return 4;
        }

        @Override
        public int getTimeoutMillis() {
            return 5000;
        }

        @Override
        public boolean isAvailable(Context context) {
            boolean available = false;
            try {
                // Looks the name up as an interface name, such as "wlan0". A null result means no
                // such interface exists.
                NetworkInterface byName = NetworkInterface.getByName(name);
                if (byName != null) {
                    Enumeration<InetAddress> inetAddresses = byName.getInetAddresses();
                    // Only the presence of at least one bound address, of any family, is tested.
                    if (inetAddresses.hasMoreElements()) {
                        available = true;
                    }
                }
            } catch (SocketException e) {
                // lookup failed: the interface counts as unavailable
            }

            return available;
        }
    }
}

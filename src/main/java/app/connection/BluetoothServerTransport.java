/*
 * Accepts incoming Bluetooth RFCOMM connections for the server side of the connection layer.
 * listen registers a service record under SERVICE_UUID and must run before accept. accept blocks
 * until a client connects and wraps the socket in a BluetoothStreamConnection. close releases the
 * listening socket and clears the field, so a later listen starts afresh.
 */
package app.connection;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import bluetooth.BluetoothSupportFactory;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Server side i/o
 */
@TargetApi(5)
public class BluetoothServerTransport implements ServerTransport {
    
    /**
     * Clients build their sockets with this same UUID in BluetoothStreamConnection.connect, so
     * both ends must agree on it.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("367a8bb0-8d77-47a0-97ad-b1d3a7bd7e04");
    
    public BluetoothServerSocket serverSocket;
    public BluetoothAdapter adapter;
    
    public BluetoothServerTransport(Context context) {
        adapter = BluetoothSupportFactory.create(context).adapter;
    }

    @Override public boolean hasNoBondedDevices() {
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        return devices.isEmpty();
    }
    @Override public void close() {
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException e) { }
            serverSocket = null;
        }
    }
    @Override public StreamConnection accept() throws IOException {
        BluetoothSocket socket = serverSocket.accept();
        return new BluetoothStreamConnection(socket);
    }
    @Override public void listen() throws IOException {
        String name = "com.example.calsaren.bt";
        serverSocket = adapter.listenUsingRfcommWithServiceRecord(name, SERVICE_UUID);
    }

}

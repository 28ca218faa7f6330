/*
 * Carries a byte stream over a Bluetooth RFCOMM socket, either one handed over by the server's
 * accept or one opened to a stored target. The first constructor fills input and output at once.
 * The second only records the target, so connect must be called before the streams exist. close
 * and connect both drop the current socket, and getRemoteName falls back from the live device's
 * name to the target's label.
 */
package app.connection;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.calsaren.core.ConnectionTarget.BluetoothTarget;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Implementation of stream connection on top of Bluetooth sockets
 */
@TargetApi(5)
public class BluetoothStreamConnection extends StreamConnection {

    public BluetoothSocket socket;
    public BluetoothAdapter adapter;
    public BluetoothTarget deviceInfo;
    
    public BluetoothStreamConnection(BluetoothSocket socket) throws IOException {
        this.socket = socket;
        input = this.socket.getInputStream();
        output = this.socket.getOutputStream();
    }
    public BluetoothStreamConnection(BluetoothTarget bt) {
        deviceInfo = bt;
        try {
            Class<BluetoothAdapter> cls = BluetoothAdapter.class;
            // The default adapter is fetched by reflection; if that throws, the exception is
            // swallowed and adapter stays null.
            Method method = cls.getMethod("getDefaultAdapter");
            adapter = (BluetoothAdapter)method.invoke(null);
        }
        catch (Exception e) { }
    }
    @Override public void close() {
        if (socket != null) {
            try { socket.close(); } catch (IOException e) { }
            socket = null;
        }
    }
    @Override public boolean connect(int howLong) throws IOException {
        // A socket from an earlier attempt is closed before it is replaced.
        close();
        // getRemoteDevice expects a hardware address string, so the target's description must hold
        // one.
        BluetoothDevice device = adapter.getRemoteDevice(deviceInfo.description);
        socket = device.createRfcommSocketToServiceRecord(BluetoothServerTransport.SERVICE_UUID);
        input = null; 
        output = null;
        socket.connect();
        input = socket.getInputStream(); 
        output = socket.getOutputStream();
        return true;
    }
    @Override public String getRemoteName() {
        if (socket != null) {
            BluetoothDevice device = socket.getRemoteDevice();
            return device.getName();
        }
        if (deviceInfo != null) {
            return deviceInfo.label;
        }
        return null; 
    }
}

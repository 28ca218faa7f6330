/*
 * Carries a byte stream over a TCP socket, built either around a socket from
 * SocketServerTransport.accept or around an IpTarget to dial later. connect resets any earlier
 * socket and streams and resolves the target's host name. It then binds locally to the target's
 * address and port with address reuse and connects within the given timeout. getRemoteName and
 * toString read the live socket, giving null or "null" once it is closed.
 */
package app.connection;

import app.calsaren.core.ConnectionTarget.IpTarget;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * TCP/IP client connection.
 */
public class SocketStreamConnection extends StreamConnection {

    public Socket socket;
    public IpTarget endpoint;
    
    public SocketStreamConnection(Socket socket) throws IOException {
        this.socket = socket;
        input = this.socket.getInputStream();
        output = this.socket.getOutputStream();
    }
    public SocketStreamConnection(IpTarget ip) {
        endpoint = ip;
    }
    @Override public void close() {
        if (socket != null) {
            try { socket.close(); } catch (IOException e) { }
            socket = null;
        }
    }
    @Override public boolean connect(int howLong) throws IOException {
        // Cleared first so a failed attempt leaves no stale streams or socket.
        close();
        input = null; 
        output = null;
        String hostName = endpoint.hostName;
        InetAddress address = endpoint.address;
        if (address instanceof Inet4Address) {
            address = Inet4Address.getByName(hostName);
        }
        else {
            address = Inet6Address.getByName(hostName);
        }
        SocketAddress remote = new InetSocketAddress(address, endpoint.port);
        socket = new Socket();
        socket.setReuseAddress(true);
        SocketAddress local = new InetSocketAddress(endpoint.address, endpoint.port);
        socket.bind(local);
        // howLong is the connect timeout in milliseconds; per java.net.Socket, zero waits without
        // limit and expiry throws SocketTimeoutException.
        socket.connect(remote, howLong);
        input = socket.getInputStream(); 
        output = socket.getOutputStream();
        return false;
    }
    @Override public String getRemoteName() {
        if (socket == null) return null;
        InetSocketAddress addr = (InetSocketAddress)socket.getRemoteSocketAddress();
        // Yields the peer's numeric IP address as text rather than a resolved host name.
        return addr.getAddress().getHostAddress();
    }
    @Override public String toString() {
        return String.valueOf(socket);
    }
}

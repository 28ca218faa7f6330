/*
 * Listens for TCP connections on the address and port of an IpTarget and hands each accepted
 * socket over as a SocketStreamConnection. listen must run before accept. close releases the port
 * and nulls the socket so listen can be repeated.
 */
package app.connection;

import app.calsaren.core.ConnectionTarget.IpTarget;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * TCP/IP server side implementation
 */
public class SocketServerTransport implements ServerTransport {
    
    public ServerSocket serverSocket;
    public IpTarget endpoint;
    
    public SocketServerTransport(IpTarget endpoint) {
        this.endpoint = endpoint;
    }
    @Override public boolean hasNoBondedDevices() {
        // TCP has no pairing, so this transport never reports a lack of bonded devices.
        return false;
    }
    @Override public void close() {
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException e) { }
            serverSocket = null;
        }
    }
    @Override public StreamConnection accept() throws IOException {
        Socket socket = serverSocket.accept();
        return new SocketStreamConnection(socket);
    }
    @Override public void listen() throws IOException {
        serverSocket = new ServerSocket(); 
        // Address reuse is set on the unbound socket because it only takes effect before bind.
        serverSocket.setReuseAddress(true);
        SocketAddress address = new InetSocketAddress(endpoint.address, endpoint.port);
        serverSocket.bind(address);
    }

}

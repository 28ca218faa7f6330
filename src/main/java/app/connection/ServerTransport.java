package app.connection;

import java.io.IOException;

/**
 * Server side of a transport: listens and accepts connections.
 */
public interface ServerTransport {
    
    public void close();
    public StreamConnection accept() throws IOException;
    /**
     * Must be called before accept, which uses the socket it creates.
     */
    public void listen() throws IOException;
    public boolean hasNoBondedDevices();
}

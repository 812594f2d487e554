/*
 * Opens a TCP socket to a bureau host within a connect timeout and returns it as a
 * StreamRawConnection whose setTimeout sets the socket's read timeout. Any failure closes the
 * socket and is wrapped in ConnectorException.
 */
package com.braberix.headstart.spi.android;

import android.content.Context;

import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.SyncRawConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Opens a TCP socket to the host and port the terminal names for its bureau traffic.
 */
public class AndroidBureauConnector implements BureauConnector {

    public AndroidBureauConnector(Context context) {
        super();
    }

    @Override
    public SyncRawConnection openConnection(String host, int port, int timeoutMillis) throws ConnectorException {
        // Created unconnected, so the socket already exists and can be closed when connect fails.
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMillis);
            return new StreamRawConnection(socket.getInputStream(), socket.getOutputStream(), socket) {
                @Override
                public void setTimeout(int timeout) throws ConnectionException {
                    try {
                        // A longer wait then throws SocketTimeoutException, which
                        // StreamRawConnection reports as ConnectionTimeoutException. A value of 0
                        // waits without limit.
                        socket.setSoTimeout(timeout);
                    } catch (SocketException e) {
                        throw new ConnectionException(e);
                    }
                }
            };
        } catch (IOException | RuntimeException e) {
            // Also reached for runtime failures, such as a port outside 0..65535 or a negative
            // timeout.
            try {
                socket.close();
            } catch (IOException ignored) {
                // the connect failure is what counts
            }
            throw new ConnectorException(e);
        }
    }
}

/*
 * Holds a host name or address string with a port checked to lie in 0 to 65535, and converts it to
 * java.net address types; equals and hashCode use both parts.
 */
package com.braberix.util.net;

import com.braberix.util.Assert;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class HostPort {

    private String host;

    private int port;

    public HostPort(String host, int port) {
        Assert.notNull(host);
        this.host = host;
        Assert.inRangeInclusive(port, 0, 65535, "Bad port value.");
        this.port = port;
    }

    public HostPort(InetAddress address, int port) {
        // A null address gives an empty host string rather than failing the null check.
        this(address != null ? address.getHostAddress() : "", port);
    }

    public HostPort(InetSocketAddress address) {
        // getHostName may trigger a reverse name lookup when the socket address was built from an
        // IP address.
        this(address.getHostName(), address.getPort());
    }

    /**
     * Leaves host null and port 0 until the setters are called.
     */
    public HostPort() {
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        Assert.notNull(host);
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        Assert.inRangeInclusive(port, 0, 65535, "Bad port value.");
        this.port = port;
    }

    public InetAddress toInetAddress() throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    public InetSocketAddress toInetSocketAddress() {
        return new InetSocketAddress(host, port);
    }

    public boolean equals(Object object) {
        boolean result = false;
        if (this == object) {
            result = true;
        } else {
            // Requires the exact same class, so a subclass instance never equals a plain HostPort.
            if (object != null && getClass() == object.getClass()) {
                HostPort other = (HostPort) object;
                if (port == other.port && host.equals(other.host))  {
                    result = true;
                }
            }
        }
        return result;
    }

    public int hashCode() {
        // For host "a" and port 80 this is 97 * 31 + 80 = 3087.
        return host.hashCode() * 31 + port;
    }

    public String toString() {
        return host + ":" + port;
    }

}

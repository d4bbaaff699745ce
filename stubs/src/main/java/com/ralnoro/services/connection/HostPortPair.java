/*
 * Stand-in for the platform's host and port of one server connection.
 */
package com.ralnoro.services.connection;

/**
 * A host name and a port. Host names compare without regard to case.
 */
public final class HostPortPair
{
    private final String host;
    private final int port;

    public HostPortPair(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    /** @return the host name */
    public String getHost()
    {
        return host;
    }

    /** @return the port */
    public int getPort()
    {
        return port;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof HostPortPair && ((HostPortPair) other).port == port
            && String.valueOf(((HostPortPair) other).host).equalsIgnoreCase(String.valueOf(host));
    }

    @Override
    public int hashCode()
    {
        return String.valueOf(host).toLowerCase(java.util.Locale.ROOT).hashCode() * 31 + port;
    }

    @Override
    public String toString()
    {
        return host + ":" + port;
    }
}

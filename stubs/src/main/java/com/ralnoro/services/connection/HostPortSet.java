/*
 * Stand-in for the platform's set of the hosts and ports of a server cluster.
 */
package com.ralnoro.services.connection;

import java.util.LinkedHashSet;

/**
 * The host and port pairs of the servers of a cluster, in the order they were added.
 */
public class HostPortSet extends LinkedHashSet<HostPortPair>
{
    private static final long serialVersionUID = 1L;
}

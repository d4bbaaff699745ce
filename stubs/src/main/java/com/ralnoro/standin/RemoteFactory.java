/*
 * Stand-in metadata server, client side: the remote metadata API's factory over a signed-on connection.
 */
package com.ralnoro.standin;

import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;

/**
 * Makes object stores over the working copy of one metadata server connection.
 */
public class RemoteFactory implements MdFactory
{
    private final MetadataServer server;

    public RemoteFactory(MetadataServer server)
    {
        this.server = server;
    }

    /** @return the server the factory works with */
    public MetadataServer getServer()
    {
        return server;
    }

    public MdObjectStore createObjectStore(MdObjectStore parent, String name)
    {
        return new RemoteStore(this);
    }

    public RemoteOMIUtil getOMIUtil()
    {
        return new RemoteOMIUtil(server);
    }
}

/*
 * Stand-in metadata server, client side: the remote metadata API's object store over a signed-on
 * connection's working copy.
 */
package com.ralnoro.standin;

import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;

/**
 * An object store; its objects are the working copy's records.
 */
public class RemoteStore implements MdObjectStore
{
    private final RemoteFactory factory;

    public RemoteStore(RemoteFactory factory)
    {
        this.factory = factory;
    }

    /** @return the connection the store works over */
    public ServerLink getLink()
    {
        return factory.getServer().getLink();
    }

    public MdFactory getFactory()
    {
        return factory;
    }

    public void dispose()
    {
    }
}

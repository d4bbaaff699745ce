/*
 * Stand-in metadata server, client side: the remote metadata API's factory over a signed-on connection.
 */
package com.ralnoro.standin;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;

import java.rmi.RemoteException;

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

    public CMetadata createComplexMetadataObject(MdObjectStore store, String name, String type, String repositoryPrefix)
        throws RemoteException
    {
        RemoteStore remoteStore = (RemoteStore) store;
        return remoteStore.object(remoteStore.getChanges().create(repositoryPrefix, type, name));
    }

    public RemoteConnection getConnection()
    {
        return new RemoteConnection(server.getLink());
    }
}

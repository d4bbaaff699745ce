/*
 * Stand-in metadata server, client side: a child of a server view. It shares the connection and its
 * working copy, and keeps its own object store; the folders it makes or changes go into that store too,
 * and flush() writes them all.
 */
package com.ralnoro.standin;

import com.ralnoro.services.information.OMIChildServer;

import java.rmi.RemoteException;

/**
 * A child server.
 */
public class ChildServer extends MetadataServer implements OMIChildServer
{
    public ChildServer(ServerLink link)
    {
        super(link);
    }

    @Override
    Changes changes()
    {
        return getObjectStore().getChanges();
    }

    public void flush() throws RemoteException
    {
        getObjectStore().getChanges().commit();
    }

    public void close()
    {
        getObjectStore().dispose();
    }
}

/*
 * Stand-in for the remote metadata API's factory. The stand-in's implementation is
 * com.ralnoro.standin.RemoteFactory.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * Makes object stores and metadata objects.
 */
public interface MdFactory
{
    /**
     * @param parent the store the new one belongs under, may be null
     * @param name a name for the store
     * @return a new object store
     */
    MdObjectStore createObjectStore(MdObjectStore parent, String name) throws RemoteException;

    /** @return the query helper */
    MdOMIUtil getOMIUtil() throws RemoteException;
}

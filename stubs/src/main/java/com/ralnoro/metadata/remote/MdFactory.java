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

    /**
     * Makes a new object in a store; it is written when the store is.
     * @param store the store
     * @param name the object's name
     * @param type the metadata type
     * @param repositoryPrefix the 8-character id prefix of the repository the object goes into
     * @return the new object
     */
    CMetadata createComplexMetadataObject(MdObjectStore store, String name, String type, String repositoryPrefix)
        throws RemoteException;

    /** @return the connection the factory works over */
    MdOMRConnection getConnection() throws RemoteException;
}

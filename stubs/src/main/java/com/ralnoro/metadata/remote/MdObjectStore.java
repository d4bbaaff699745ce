/*
 * Stand-in for the remote metadata API's object store. The stand-in's implementation is
 * com.ralnoro.standin.RemoteStore.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;

/**
 * The metadata objects one unit of work reads and changes.
 */
public interface MdObjectStore
{
    /** @return the factory that made this store */
    MdFactory getFactory() throws RemoteException;

    /** Releases the store. */
    void dispose() throws RemoteException;

    /** @return the new and changed objects not yet written */
    @SuppressWarnings("rawtypes")
    List getChangedObjects() throws RemoteException;

    /** @return the ids of the objects deleted and not yet written */
    @SuppressWarnings("rawtypes")
    List getDeletedObjects() throws RemoteException;
}

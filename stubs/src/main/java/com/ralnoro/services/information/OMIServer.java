/*
 * Stand-in for the platform's metadata server connection that also offers the remote object API.
 */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;

import java.rmi.RemoteException;

/**
 * A metadata server reached through the metadata interface.
 */
public interface OMIServer extends MetadataServerInterface
{
    /** @return the remote object API's factory for this server */
    MdFactory getMdFactory() throws RemoteException;

    /** @return the server's own object store */
    MdObjectStore getObjectStore();
}

/*
 * Stand-in for the platform's metadata server connection that also offers the remote object API.
 */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.services.connection.HostPortSet;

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

    /** @return the hosts and ports of the server's cluster; the stand-in reports the address it listens on */
    HostPortSet getClusterConnections() throws RemoteException;
}

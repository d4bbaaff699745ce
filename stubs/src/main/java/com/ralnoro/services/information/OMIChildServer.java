/*
 * Stand-in for the platform's child view of a metadata server: a server view with its own object store,
 * whose changes are written together. The stand-in's implementation is com.ralnoro.standin.ChildServer.
 */
package com.ralnoro.services.information;

import java.rmi.RemoteException;

/**
 * A child server made by MetadataServerInterface.newChild.
 */
public interface OMIChildServer extends OMIServer
{
    /** Writes the changes of the child's object store; new objects get their final ids in place. */
    void flush() throws RemoteException;

    /** Releases the child. */
    void close() throws RemoteException;
}

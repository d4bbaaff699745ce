/*
 * Stand-in for the remote metadata API's connection to the metadata server, with the members the project
 * calls. The stand-in's implementation is com.ralnoro.standin.RemoteConnection.
 */
package com.ralnoro.metadata.remote;

import com.ralnoro.meta.SASOMI.ISecurityAdmin;

import java.rmi.RemoteException;

/**
 * The connection a factory works over.
 */
public interface MdOMRConnection
{
    /** @return the handle of the connection, for the interfaces made from it */
    Object getCMRHandle() throws RemoteException;

    /**
     * @param handle the connection's handle
     * @return the security administration interface over the connection
     */
    ISecurityAdmin MakeISecurityAdminConnection(Object handle) throws RemoteException;
}

/*
 * Stand-in for the platform's user context: a signed-on user and the metadata server that signed it on.
 */
package com.ralnoro.services.user;

import com.ralnoro.services.information.MetadataServerInterface;

import java.rmi.RemoteException;

/**
 * A signed-on user.
 */
public interface UserContextInterface
{
    /** @return the metadata server that authenticated the user */
    MetadataServerInterface getAuthServer() throws RemoteException;
}

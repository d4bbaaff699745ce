/*
 * Stand-in for the remote metadata API's login (UserID, Password) of an identity; see CMetadata.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A login: a user id and password in an authentication domain.
 */
public interface Login extends Root
{
    /** @return the authentication domain of the login (association Domain), or null */
    AuthenticationDomain getDomain() throws RemoteException;
}

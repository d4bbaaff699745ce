/*
 * Stand-in for the remote metadata API's Login type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A login of an identity: user id and password in an authentication domain.
 */
public interface Login extends Root
{
    void setUserID(String userId) throws RemoteException;

    void setPassword(String password) throws RemoteException;

    AuthenticationDomain getDomain() throws RemoteException;

    void setDomain(AuthenticationDomain domain) throws RemoteException;

    Identity getAssociatedIdentity() throws RemoteException;

    void setAssociatedIdentity(Identity identity) throws RemoteException;
}

/*
 * Stand-in for the remote metadata API's AccessControlEntry type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * An access control entry: identities and their permissions.
 */
public interface AccessControlEntry extends AccessControl
{
    AssociationList getIdentities() throws RemoteException;

    AssociationList getPermissions() throws RemoteException;
}

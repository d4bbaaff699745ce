/*
 * Stand-in for the remote metadata API's Identity type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A person or a group.
 */
public interface Identity extends Root
{
    String getDisplayName() throws RemoteException;

    void setDisplayName(String displayName) throws RemoteException;

    /** @return the groups the identity is a member of */
    AssociationList getIdentityGroups() throws RemoteException;

    AssociationList getLogins() throws RemoteException;
}

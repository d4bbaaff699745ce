/*
 * Stand-in for the remote metadata API's IdentityGroup type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A group of identities, or a role (PublicType Role).
 */
public interface IdentityGroup extends Identity
{
    AssociationList getMemberIdentities() throws RemoteException;

    void setGroupType(String groupType) throws RemoteException;
}

/*
 * Stand-in for the information service's identity (a user or a group). The stand-in's implementation is
 * com.ralnoro.standin.IdentityView over Person and IdentityGroup objects.
 */
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

/**
 * A user or a group.
 */
public interface IdentityInterface extends MetadataInterface
{
    /** @return the identity's name */
    String getName() throws RemoteException;

    /** @return "User" for a user, "UserGroup" for a group */
    String getType() throws RemoteException;
}

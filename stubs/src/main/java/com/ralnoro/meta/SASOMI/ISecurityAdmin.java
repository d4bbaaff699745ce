/*
 * Stand-in for the metadata server's security administration interface, with the members the project
 * calls. The stand-in's implementation is com.ralnoro.standin.RemoteConnection.
 */
package com.ralnoro.meta.SASOMI;

import java.rmi.RemoteException;

/**
 * Sets the authorizations on metadata objects.
 */
public interface ISecurityAdmin
{
    /**
     * Grants or denies permissions on an object, as access control entries of the object: one entry per
     * identity, holding a Permission per permission name with Type GRANT or DENY.
     * @param context an authorization context, may be ""
     * @param resource the object, "omsobj:Type/Id"
     * @param flags request flags
     * @param authorizations rows of {identity type (Person, IdentityGroup or Role), identity name, "G" to
     *            grant or "D" to deny, permission name, condition or ""}
     * @throws RemoteException when the object or an identity does not exist, or a row is not valid
     */
    void SetAuthorizationsOnObj(String context, String resource, int flags, String[][] authorizations)
        throws RemoteException;
}

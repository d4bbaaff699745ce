/*
 * Stand-in for the information service's authorizations of an object or an access control template. The
 * stand-in's implementation is com.ralnoro.standin.Authorizations.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Reads and changes the permissions identities have; changes are written by commit().
 */
public interface AuthorizationBaseInterface
{
    /**
     * @return one authorization for each identity named by the access controls that apply, holding its
     *  explicit and its other (effective) permissions
     */
    List<AuthorizationInfoInterface> getAuthorizationsAll() throws ServiceException, RemoteException;

    /**
     * @param identity a user or group
     * @param permissions the permission names to report, or null for all
     * @return the identity's explicit and effective permissions; never null
     */
    AuthorizationInfoInterface getAuthorizations(IdentityInterface identity, List<String> permissions)
        throws ServiceException, RemoteException;

    /**
     * Changes the explicit permissions of an identity: GRANT and DENY set a permission, REMOVE drops it.
     */
    void setAuthorizations(IdentityInterface identity, List<PermissionInfoInterface> permissions)
        throws ServiceException, RemoteException;

    /** Changes the explicit permissions of each authorization's identity. */
    void setAuthorizations(List<AuthorizationInfoInterface> authorizations) throws ServiceException, RemoteException;

    /** Writes the changes to the server. */
    void commit() throws ServiceException, RemoteException;
}

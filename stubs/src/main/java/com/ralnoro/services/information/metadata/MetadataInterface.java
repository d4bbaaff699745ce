/*
 * Stand-in for the platform's information service view of a metadata object. The stand-in's implementation
 * is com.ralnoro.standin.MetadataView.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

/**
 * A metadata object.
 */
public interface MetadataInterface
{
    /** @return the object's path */
    PathUrl getPathUrl() throws ServiceException, RemoteException;

    /** Deletes the object on the server. */
    void delete() throws ServiceException, RemoteException;

    /** @return true once the object has been deleted */
    boolean isDeleted() throws RemoteException;

    /** Writes the object's changes, and any new objects it refers to, to the server. */
    void update() throws ServiceException, RemoteException;

    /** @return the object's authorizations and applied access control templates */
    AuthorizationUtilInterface getAuthorizationUtil() throws ServiceException, RemoteException;
}

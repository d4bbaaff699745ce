/*
 * Stand-in for the information service's access control template. The stand-in's implementation is
 * com.ralnoro.standin.TemplateView.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.RepositoryInterface;

import java.rmi.RemoteException;

/**
 * An access control template: a named set of access controls that can be applied to objects.
 */
public interface AccessControlTemplateInterface extends MetadataInterface
{
    String getName() throws RemoteException;

    /** @return the repository that holds the template */
    RepositoryInterface getRepository() throws ServiceException, RemoteException;

    /** @return the name of the repository that holds the template */
    String getRepositoryName() throws ServiceException, RemoteException;

    /** @return the template as a remote metadata API object (an AccessControlTemplate) */
    CMetadata getRepositoryEntity() throws ServiceException, RemoteException;

    /** @return the authorizations the template defines */
    AuthorizationBaseInterface getAuthorizationDefinitionUtil() throws ServiceException, RemoteException;
}

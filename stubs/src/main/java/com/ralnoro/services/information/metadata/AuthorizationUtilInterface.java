/*
 * Stand-in for the information service's authorizations of a metadata object, with its applied access
 * control templates.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * The authorizations of an object and the templates applied to it.
 */
public interface AuthorizationUtilInterface extends AuthorizationBaseInterface
{
    /** @return a copy of the list of templates applied to the object */
    List<AccessControlTemplateInterface> getACTs() throws ServiceException, RemoteException;

    /** Applies a template to the object. */
    void applyACT(AccessControlTemplateInterface act) throws ServiceException, RemoteException;

    /** Removes a template from the object. */
    void removeACT(AccessControlTemplateInterface act) throws ServiceException, RemoteException;
}

/*
 * Stand-in for the platform's details processor of a public object. The stand-in's implementation is
 * com.ralnoro.standin.PublicObjectView.
 */
package com.ralnoro.services.information.publicobject;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;

/**
 * The descriptive details of a public object.
 */
public interface DetailsProcessorInterface
{
    /** @return the display name, else the name */
    String getDisplayName() throws ServiceException, RemoteException;

    /** @return the description, "" when there is none */
    String getDescription() throws ServiceException, RemoteException;

    /** @return when the object was created (never null) */
    Date getCreateDate() throws ServiceException, RemoteException;

    /** @return when the object was last changed (never null) */
    Date getModifyDate() throws ServiceException, RemoteException;

    /** @return the user who created the object, or null when unknown */
    ResponsibilityDetails getCreatedByDetails() throws ServiceException, RemoteException;

    /** @return the user who last changed the object, or null when unknown */
    ResponsibilityDetails getModifiedByDetails() throws ServiceException, RemoteException;

    /** @return the object's keywords */
    List<String> getKeywords() throws ServiceException, RemoteException;

    /** @return the people responsible for the object, with their roles */
    List<ResponsibilityDetails> getResponsibilities() throws ServiceException, RemoteException;
}

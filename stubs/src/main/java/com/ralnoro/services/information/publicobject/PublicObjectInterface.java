/*
 * Stand-in for the platform's information service view of a public object (an object found by a search).
 * The stand-in's implementation is com.ralnoro.standin.PublicObjectView.
 */
package com.ralnoro.services.information.publicobject;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.PathUrl;

import java.rmi.RemoteException;

/**
 * A public object: its path, type, container and id, and the processors that give more about it.
 */
public interface PublicObjectInterface
{
    /** @return the object's path, or null when no folder holds it */
    PathUrl getPathUrl() throws ServiceException, RemoteException;

    /** @return the descriptor of the object's public type, or null when the type dictionary has none */
    TypeDescriptorInterface getTypeDescriptor() throws ServiceException, RemoteException;

    /** @return the folder that holds the object, or null */
    PublicObjectContainerInterface getContainer() throws ServiceException, RemoteException;

    /** @return the object's name */
    String getName() throws ServiceException, RemoteException;

    /** @return the object's metadata id */
    String getIdentifier() throws ServiceException, RemoteException;

    /**
     * @param interfaceName the class name of a processor interface, such as DetailsProcessorInterface's
     * @return the processor, or null when the object offers none of that name
     */
    Object getProcessorInterface(String interfaceName) throws ServiceException, RemoteException;
}

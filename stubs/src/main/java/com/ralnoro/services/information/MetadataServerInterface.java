/*
 * Stand-in for the platform's information service view of a metadata server. The stand-in's implementation
 * is com.ralnoro.standin.MetadataServer.
 */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.List;

/**
 * A metadata server as the information service shows it: folders, objects by path, repositories.
 */
public interface MetadataServerInterface
{
    /** @return the root folder of the Foundation repository, or null when there is none */
    FolderInterface getRootFolder() throws ServiceException, RemoteException;

    /** @return the object at that path, or null when there is none */
    MetadataInterface getObjectByPath(PathUrl path) throws ServiceException, RemoteException;

    /** @return the Foundation repository, or null when there is none */
    RepositoryInterface getFoundationRepository() throws ServiceException, RemoteException;

    /** @return the repository of that name, or null when there is none */
    RepositoryInterface getRepository(String name) throws ServiceException, RemoteException;

    /** @return the host name the server was reached at */
    String getHost() throws RemoteException;

    /** @return the port the server was reached at */
    int getPort() throws RemoteException;

    /** @return the public types by type name, from the Foundation repository's TypeDefinition objects */
    Map<String, TypeDescriptorInterface> getTypeDictionaryMap() throws ServiceException, RemoteException;

    /**
     * @param filter what to select; its components must all hold
     * @return the objects of every repository that the filter selects
     */
    <T> List<T> search(Filter filter) throws ServiceException, RemoteException;

    /**
     * Makes a new object, written to the server by its update().
     * @param repositoryId the id of the repository that gets it, A0000001.RRRRRRRR
     * @param name its name
     * @param type its metadata type, such as AccessControlTemplate
     * @return the new object
     */
    MetadataInterface newMetadata(String repositoryId, String name, String type) throws ServiceException, RemoteException;
    /**
     * @param isolated whether the child keeps its own object store (the stand-in's children always do)
     * @return a child server, an OMIChildServer whose changes are written by its flush()
     */
    MetadataServerInterface newChild(boolean isolated) throws ServiceException, RemoteException;

    /**
     * @param object a remote metadata object
     * @return the information service view of it, a FolderInterface for a folder
     */
    MetadataInterface factoryProcess(Root object) throws ServiceException, RemoteException;
}

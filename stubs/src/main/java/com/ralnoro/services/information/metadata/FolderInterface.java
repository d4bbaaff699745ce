/*
 * Stand-in for the platform's information service view of a folder. The stand-in's implementation is
 * com.ralnoro.standin.FolderView.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * A folder: subfolders and the objects filed in it.
 */
public interface FolderInterface extends MetadataInterface
{
    /** @return the subfolder of that name, or null */
    FolderInterface getSubfolder(String name) throws ServiceException, RemoteException;

    /** Makes a subfolder; it is written to the server by its update(). */
    FolderInterface makeSubfolder(String name) throws ServiceException, RemoteException;

    /** @return true when the folder holds no subfolder and no object */
    boolean isEmpty() throws ServiceException, RemoteException;

    /** @return the subfolders and objects */
    List<MetadataInterface> getChildren() throws ServiceException, RemoteException;

    /** @return the folder's description */
    String getDescription() throws RemoteException;

    /** Sets the folder's description. */
    void setDescription(String description) throws RemoteException;

    /** @return the folder's Tree object, in the object store of the server the folder was read through */
    CMetadata getRepositoryEntity() throws RemoteException;
}

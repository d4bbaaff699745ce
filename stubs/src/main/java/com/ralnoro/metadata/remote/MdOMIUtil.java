/*
 * Stand-in for the remote metadata API's query helper. The stand-in's implementation is
 * com.ralnoro.standin.RemoteOMIUtil.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Reads metadata objects from the server into a store.
 */
public interface MdOMIUtil
{
    /** @return the id of the Foundation repository, A0000001.RRRRRRRR */
    String getFoundationReposID() throws MdException, RemoteException;

    /**
     * Finds the objects of a type in a repository that an XMLSelect search selects.
     * @param store the store the objects are read into
     * @param reposId the repository id
     * @param type the metadata type
     * @param flags request flags
     * @param options the request options, with {@code <XMLSelect search="Type[@Attr='value' and ...]"/>}
     * @return the objects found
     */
    @SuppressWarnings("rawtypes")
    List getMetadataObjectsSubset(MdObjectStore store, String reposId, String type, int flags, String options)
        throws MdException, RemoteException;

    /**
     * Reads an object by id, with its associations.
     * @param store the store the object is read into
     * @param type the metadata type
     * @param id the object id
     * @param template an association template, may be null
     * @param templateType the template's type, may be null
     * @param options request options, may be null
     * @param flags request flags
     * @return the object, or null when there is no object of that type with that id
     */
    CMetadata getMetadataAllDepths(MdObjectStore store, String type, String id, String template, String templateType,
        String options, int flags) throws MdException, RemoteException;
}

/*
 * Stand-in for the remote metadata API's base type of every metadata object. The stand-in serves every
 * remote object type through com.ralnoro.standin.RemoteObject: a getter or setter of a text, number or
 * flag reads or sets the attribute of that name, a getter of a list or of another object reads the
 * association of that name.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A metadata object of the remote metadata API.
 */
public interface CMetadata
{
    /** @return the object id, RRRRRRRR.xxxxxxxx */
    String getId() throws RemoteException;

    /** @return the object's name */
    String getName() throws RemoteException;

    /** Sets the object's name. */
    void setName(String name) throws RemoteException;

    /** @return the store the object belongs to */
    MdObjectStore getObjectStore() throws RemoteException;

    /** @return true until the object has been written to the server */
    boolean isNewObject() throws RemoteException;

    /** Deletes the object when its store is written. */
    void delete() throws RemoteException;
}

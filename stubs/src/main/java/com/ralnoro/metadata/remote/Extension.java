/*
 * Stand-in for the remote metadata API's Extension type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * An extended attribute of an object.
 */
public interface Extension extends Root
{
    String getValue() throws RemoteException;

    void setValue(String value) throws RemoteException;

    void setExtensionType(String extensionType) throws RemoteException;

    /** Sets the object the extension belongs to (its Extensions). */
    void setOwningObject(Root object) throws RemoteException;
}

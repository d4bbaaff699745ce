/*
 * Stand-in for the remote metadata API's Keyword type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A keyword of objects.
 */
public interface Keyword extends Root
{
    /** @return the objects the keyword is attached to */
    AssociationList getObjects() throws RemoteException;
}

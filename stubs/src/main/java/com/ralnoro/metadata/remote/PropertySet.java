/*
 * Stand-in for the remote metadata API's PropertySet type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A named set of properties of an object.
 */
public interface PropertySet extends Root
{
    AssociationList getSetProperties() throws RemoteException;

    void setPropertySetName(String name) throws RemoteException;

    /** Sets the object the set belongs to (its PropertySets). */
    void setOwningObject(Root object) throws RemoteException;
}

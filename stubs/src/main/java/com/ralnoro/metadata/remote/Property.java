/*
 * Stand-in for the remote metadata API's Property type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A property of an object or of a property set.
 */
public interface Property extends Root
{
    String getPropertyName() throws RemoteException;

    void setPropertyName(String propertyName) throws RemoteException;

    String getDefaultValue() throws RemoteException;

    void setDefaultValue(String defaultValue) throws RemoteException;

    void setSQLType(int sqlType) throws RemoteException;

    int getIsRequired() throws RemoteException;

    void setIsRequired(int isRequired) throws RemoteException;

    int getIsUpdateable() throws RemoteException;

    void setIsUpdateable(int isUpdateable) throws RemoteException;

    int getIsVisible() throws RemoteException;

    void setIsVisible(int isVisible) throws RemoteException;

    /** Sets the object the property belongs to (its Properties). */
    void setAssociatedObject(Root object) throws RemoteException;

    /** Sets the property set the property belongs to (its SetProperties). */
    void setAssociatedPropertySet(PropertySet set) throws RemoteException;
}

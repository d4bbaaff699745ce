/*
 * Stand-in for the remote metadata API's ApplicationAction type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A capability of an application.
 */
public interface ApplicationAction extends Root
{
    String getActionIdentifier() throws RemoteException;

    void setActionIdentifier(String actionIdentifier) throws RemoteException;

    String getActionType() throws RemoteException;

    void setActionType(String actionType) throws RemoteException;
}

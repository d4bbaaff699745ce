/*
 * Stand-in for the remote metadata API's TextStore type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A stored text, such as a note of an object (its Notes).
 */
public interface TextStore extends Root
{
    String getTextRole() throws RemoteException;

    void setTextRole(String textRole) throws RemoteException;

    void setTextType(String textType) throws RemoteException;

    String getStoredText() throws RemoteException;

    void setStoredText(String text) throws RemoteException;
}

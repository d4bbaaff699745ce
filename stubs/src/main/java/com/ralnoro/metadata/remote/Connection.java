/*
 * Stand-in for the remote metadata API's Connection type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A connection of a deployed component.
 */
public interface Connection extends Root
{
    /** Sets the component the connection comes from. */
    void setSource(DeployedComponent source) throws RemoteException;
}

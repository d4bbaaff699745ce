/*
 * Stand-in for the remote metadata API's Permission type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A permission of an access control entry; its Type is Grant or Deny.
 */
public interface Permission extends Root
{
    String getType() throws RemoteException;
}

/*
 * Stand-in for the remote metadata API's AccessControlTemplate type; see CMetadata.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * An access control template: its entries are its AccessControlItems.
 */
public interface AccessControlTemplate extends AccessControl
{
    /** Sets the public type; "ACT" for the templates the access commands find. */
    void setPublicType(String publicType) throws RemoteException;

    /** Sets the usage version. */
    void setUsageVersion(double usageVersion) throws RemoteException;
}

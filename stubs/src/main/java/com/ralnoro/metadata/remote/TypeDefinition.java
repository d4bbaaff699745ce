/*
 * Stand-in for the remote metadata API's TypeDefinition type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * The definition of a public object type.
 */
public interface TypeDefinition extends Root
{
    void setAllowsChildren(int allowsChildren) throws RemoteException;

    void setApplicablePermissions(String permissions) throws RemoteException;

    void setContainerAssociation(String association) throws RemoteException;

    void setContainerType(String containerType) throws RemoteException;

    void setDefaultIcon(String icon) throws RemoteException;

    void setDefaultLocation(String location) throws RemoteException;

    void setDefaultUpdatesAllowed(int allowed) throws RemoteException;

    void setDefinitionVersion(int version) throws RemoteException;

    void setJavaClass(String javaClass) throws RemoteException;

    void setMetadataType(String metadataType) throws RemoteException;

    void setSupportedObjectVersionMax(int version) throws RemoteException;

    void setSupportedObjectVersionMin(int version) throws RemoteException;

    void setTypeName(String typeName) throws RemoteException;
}

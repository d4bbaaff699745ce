/*
 * Stand-in for the remote metadata API's DeployedComponent type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A deployed component, such as a service of an application.
 */
public interface DeployedComponent extends SoftwareComponent
{
    /** @return the connections whose Source this component is */
    AssociationList getSourceConnections() throws RemoteException;

    /** Sets the component this one is deployed for. */
    void setDescriptiveComponent(SoftwareComponent component) throws RemoteException;
}

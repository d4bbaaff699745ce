/*
 * Stand-in for the remote metadata API's SoftwareComponent type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A software component, such as an application (PublicType Application).
 */
public interface SoftwareComponent extends Root
{
    String getClassIdentifier() throws RemoteException;

    void setClassIdentifier(String classIdentifier) throws RemoteException;

    int getMajor() throws RemoteException;

    void setMajor(int major) throws RemoteException;

    int getMinor() throws RemoteException;

    void setMinor(int minor) throws RemoteException;

    String getPlatform() throws RemoteException;

    void setPlatform(String platform) throws RemoteException;

    String getProductIdentifier() throws RemoteException;

    void setProductIdentifier(String productIdentifier) throws RemoteException;

    String getProductName() throws RemoteException;

    void setProductName(String productName) throws RemoteException;

    String getSoftwareVersion() throws RemoteException;

    void setSoftwareVersion(String softwareVersion) throws RemoteException;

    String getSpecVendor() throws RemoteException;

    void setSpecVendor(String specVendor) throws RemoteException;

    String getSpecVersion() throws RemoteException;

    void setSpecVersion(String specVersion) throws RemoteException;

    String getVendor() throws RemoteException;

    void setVendor(String vendor) throws RemoteException;

    String getVendorIdentifier() throws RemoteException;

    void setVendorIdentifier(String vendorIdentifier) throws RemoteException;

    /** @return the deployed components that describe this component (their DescriptiveComponent) */
    AssociationList getDeployedComponents() throws RemoteException;

    /** @return the trees that belong to this component (their SoftwareComponents) */
    AssociationList getSoftwareTrees() throws RemoteException;

    /** @return the components this one implements */
    AssociationList getImplementedObjects() throws RemoteException;
}

/*
 * Stand-in for the remote metadata API's common type of metadata objects; see CMetadata.
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A metadata object with the attributes common to all types.
 */
public interface Root extends CMetadata
{
    String getDesc() throws RemoteException;

    void setDesc(String desc) throws RemoteException;

    String getPublicType() throws RemoteException;

    void setPublicType(String publicType) throws RemoteException;

    void setUsageVersion(double usageVersion) throws RemoteException;

    /** @return the folders or trees the object is filed in (their Members) */
    AssociationList getTrees() throws RemoteException;

    /** @return the object's keywords (their Objects) */
    AssociationList getKeywords() throws RemoteException;

    /** @return the object's properties (their AssociatedObject) */
    AssociationList getProperties() throws RemoteException;

    /** @return the object's property sets (their OwningObject) */
    AssociationList getPropertySets() throws RemoteException;

    /** @return the object's prompts (their PromptEnabledObject) */
    AssociationList getPrompts() throws RemoteException;

    /** @return the object's access control entries and applied templates (their Objects) */
    AssociationList getAccessControls() throws RemoteException;

    /** @return the object's notes, TextStore objects */
    AssociationList getNotes() throws RemoteException;

    /** @return the object's extended attributes (their OwningObject) */
    AssociationList getExtensions() throws RemoteException;
}

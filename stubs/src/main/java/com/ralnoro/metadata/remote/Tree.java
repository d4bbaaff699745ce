/*
 * Stand-in for the remote metadata API's Tree type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.util.List;
import java.rmi.RemoteException;

/**
 * A tree: a folder, or a tree of an application's capabilities or directives.
 */
public interface Tree extends Root
{
    /** @return the trees below this one */
    List<Tree> getSubTrees() throws RemoteException;

    /** @return the objects filed in this tree */
    List<Root> getMembers() throws RemoteException;

    /** @return the software components this tree belongs to */
    AssociationList getSoftwareComponents() throws RemoteException;

    void setParentTree(Tree parent) throws RemoteException;

    void setTreeType(String treeType) throws RemoteException;
}

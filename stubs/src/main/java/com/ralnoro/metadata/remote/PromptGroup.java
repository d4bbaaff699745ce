/*
 * Stand-in for the remote metadata API's PromptGroup type, with the members the project calls; served by
 * com.ralnoro.standin.RemoteObject (getters and setters of attributes and associations).
 */
package com.ralnoro.metadata.remote;

import java.rmi.RemoteException;

/**
 * A group of prompts; its definition is XML text (GroupInfo).
 */
public interface PromptGroup extends AbstractPrompt
{
    String getGroupInfo() throws RemoteException;

    void setGroupInfo(String groupInfo) throws RemoteException;

    void setGroupType(int groupType) throws RemoteException;

    /** Sets the object the prompts belong to (its Prompts). */
    void setPromptEnabledObject(Root object) throws RemoteException;
}

/*
 * Stand-in for the metadata management client's descriptor of the Foundation repository.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import com.ralnoro.standin.RepositoryData;

/**
 * The Foundation repository, which holds the root folder.
 */
public class FoundationRepository extends Repository
{
    public FoundationRepository()
    {
        super(RepositoryData.FOUNDATION);
    }

    /** Sets the folder path, such as /Users, that is made under the root folder for the users' folders. */
    public void setPathtoUsersRootFolder(String path)
    {
        attributes.put("UsersRootFolder", path);
    }
}

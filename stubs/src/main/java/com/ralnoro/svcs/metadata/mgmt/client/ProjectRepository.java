/*
 * Stand-in for the metadata management client's descriptor of a project repository.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import com.ralnoro.standin.RepositoryData;

/**
 * A project repository, owned by a user.
 */
public class ProjectRepository extends Repository
{
    public ProjectRepository()
    {
        super(RepositoryData.PROJECT);
    }

    public void setProjectOwner(String owner)
    {
        attributes.put("Owner", owner);
    }
}

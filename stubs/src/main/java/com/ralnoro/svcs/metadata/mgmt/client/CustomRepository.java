/*
 * Stand-in for the metadata management client's descriptor of a custom repository.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import com.ralnoro.standin.RepositoryData;

/**
 * A custom repository.
 */
public class CustomRepository extends Repository
{
    public CustomRepository()
    {
        super(RepositoryData.CUSTOM);
    }
}

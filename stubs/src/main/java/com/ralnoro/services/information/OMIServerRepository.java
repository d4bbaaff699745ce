/*
 * Stand-in for the platform's repository of a metadata server, over the stand-in server's repository data.
 */
package com.ralnoro.services.information;

import com.ralnoro.standin.RepositoryData;

/**
 * A repository of the stand-in metadata server.
 */
public class OMIServerRepository implements OMIRepositoryInterface
{
    private final RepositoryData repository;

    public OMIServerRepository(RepositoryData repository)
    {
        this.repository = repository;
    }

    public String getDefaultRepositoryId()
    {
        return repository.id;
    }

    public String getDefaultRepositoryName()
    {
        return repository.name();
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof OMIServerRepository && ((OMIServerRepository) other).repository.id.equals(repository.id);
    }

    @Override
    public int hashCode()
    {
        return repository.id.hashCode();
    }
}

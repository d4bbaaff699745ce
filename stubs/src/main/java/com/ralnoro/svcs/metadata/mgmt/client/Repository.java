/*
 * Stand-in for the metadata management client's repository descriptor, over a repository of the stand-in
 * metadata server.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import com.ralnoro.standin.RepositoryData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A repository: its attributes as the stand-in server keeps them (Name, Type, Desc, Path, ...).
 */
public abstract class Repository
{
    /** The access a repository allows. */
    public enum Access
    {
        FULL, READ_ONLY, OFFLINE
    }

    /** The repository id, null until it is created. */
    String id;

    /** The attributes sent to the server when the repository is created. */
    final Map<String, String> attributes = new LinkedHashMap<String, String>();

    protected Repository(String type)
    {
        attributes.put("Type", type);
    }

    /** @return a descriptor of a repository of the server */
    static Repository of(RepositoryData data)
    {
        String type = data.get("Type");
        Repository repository = RepositoryData.FOUNDATION.equals(type) ? new FoundationRepository()
            : RepositoryData.PROJECT.equals(type) ? new ProjectRepository() : new CustomRepository();
        repository.attributes.putAll(data.attributes);
        repository.id = data.id;
        return repository;
    }

    public String getName()
    {
        String name = attributes.get("Name");
        return name == null ? "" : name;
    }

    public void setName(String name)
    {
        attributes.put("Name", name);
    }

    public void setDescription(String description)
    {
        attributes.put("Desc", description);
    }

    /** Sets the repository's base folder on the server's file system. */
    public void setPath(String path)
    {
        attributes.put("Path", path);
    }

    /** Sets whether the server creates the path when it does not exist. */
    public void setCreateRepositoryPath(boolean create)
    {
        attributes.put("CreatePath", String.valueOf(create));
    }

    /** @return the access the repository allows now: its Access attribute, FULL when it has none */
    public Access getEffectiveAccess()
    {
        String access = attributes.get("Access");
        return access == null ? Access.FULL : Access.valueOf(access);
    }
}

/*
 * Stand-in metadata server: everything the server keeps, saved as one file under its data dir.
 */
package com.ralnoro.standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The repositories, the server state and the history of backups and recoveries.
 */
public final class ServerData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Server states. */
    public static final String ONLINE = "ONLINE";
    public static final String PAUSED = "ADMINISTRATION";
    public static final String OFFLINE = "OFFLINE";

    /** The repositories by id, the Foundation repository first. */
    public final Map<String, RepositoryData> repositories = new LinkedHashMap<String, RepositoryData>();

    /** The server state: ONLINE, ADMINISTRATION (paused) or OFFLINE. */
    public String state = ONLINE;

    /** The comment given when the state last changed. */
    public String stateComment = "";

    /** Backup and recovery records, oldest first; each a map of its fields (Name, Kind, Start, ...). */
    public final List<Map<String, String>> history = new ArrayList<Map<String, String>>();

    /** @return the Foundation repository, or null when there is none yet */
    public RepositoryData foundation()
    {
        for (RepositoryData repository : repositories.values())
        {
            if (RepositoryData.FOUNDATION.equals(repository.get("Type")))
            {
                return repository;
            }
        }
        return null;
    }

    /** @return the repository of that name (case ignored), or null */
    public RepositoryData repositoryNamed(String name)
    {
        for (RepositoryData repository : repositories.values())
        {
            if (repository.name().equalsIgnoreCase(name))
            {
                return repository;
            }
        }
        return null;
    }

    /** @return the repository whose objects carry this id prefix, or null */
    public RepositoryData repositoryForPrefix(String prefix)
    {
        for (RepositoryData repository : repositories.values())
        {
            if (repository.prefix().equals(prefix))
            {
                return repository;
            }
        }
        return null;
    }

    /** @return the object with that id, or null */
    public MdRecord find(String id)
    {
        if (id == null || id.length() < 8)
        {
            return null;
        }
        RepositoryData repository = repositoryForPrefix(id.substring(0, 8));
        return repository == null ? null : repository.objects.get(id);
    }
}

/*
 * Stand-in for the metadata management client's repository service: creates, lists, deletes, upgrades and
 * ports the repositories of the stand-in metadata server.
 */
package com.ralnoro.svcs.metadata.mgmt.client;

import com.ralnoro.standin.Changes;
import com.ralnoro.standin.MdRecord;
import com.ralnoro.standin.RepositoryData;
import com.ralnoro.standin.ServerData;
import com.ralnoro.standin.ServiceStandIn;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The repository service.
 */
public class MetadataRepositoryService extends ServiceStandIn
{
    /** The repository format that upgrade brings every repository to. */
    public static final String CURRENT_FORMAT = "4";

    /** @return the Foundation repository, or null when there is none yet */
    public Repository getFoundationRepository()
    {
        RepositoryData foundation = data().foundation();
        return foundation == null ? null : Repository.of(foundation);
    }

    /** @return every repository, the Foundation repository first */
    public List<Repository> getRepositories()
    {
        List<Repository> repositories = new ArrayList<Repository>();
        for (RepositoryData repository : data().repositories.values())
        {
            repositories.add(Repository.of(repository));
        }
        return repositories;
    }

    /**
     * @param name a repository name, case ignored
     * @return the repository
     * @throws RepositoryDoesNotExistException when no repository has that name
     */
    public Repository getRepositoryByName(String name) throws RepositoryDoesNotExistException
    {
        RepositoryData repository = data().repositoryNamed(name);
        if (repository == null)
        {
            throw new RepositoryDoesNotExistException(name);
        }
        return Repository.of(repository);
    }

    /**
     * Creates a repository; the Foundation repository gets its root folder and, when asked, the folders
     * of the users' root folder path. A refusal (a name in use, a second Foundation repository) is logged
     * and ends with status ERROR.
     */
    public RepositoryCreationResult createRepository(Repository repository)
    {
        try
        {
            RepositoryData created = (RepositoryData) call("createRepository",
                new LinkedHashMap<String, String>(repository.attributes));
            String usersRoot = repository.attributes.get("UsersRootFolder");
            if (usersRoot != null)
            {
                makeFolders(created, usersRoot);
            }
            logger.info("The " + created.get("Type").toLowerCase() + " repository " + created.name() + " has the id "
                + created.id + " and the path " + created.get("Path") + ".");
            return new RepositoryCreationResult(Operation.Status.SUCCESS, created.attributes);
        }
        catch (RuntimeException | RemoteException e)
        {
            logger.error(e.getMessage());
            return new RepositoryCreationResult(Operation.Status.ERROR, repository.attributes);
        }
    }

    private void makeFolders(RepositoryData foundation, String path) throws RemoteException
    {
        ServerData data = data();
        Changes changes = new Changes(link());
        MdRecord parent = data.find(foundation.get("RootFolder"));
        for (String name : path.split("/"))
        {
            if (name.length() > 0)
            {
                MdRecord folder = changes.create(foundation.prefix(), "Tree", name);
                folder.set("PublicType", "Folder");
                changes.link(parent, "SubTrees", folder);
                parent = folder;
            }
        }
        changes.commit();
    }

    /** Deletes a repository and its objects. */
    public void deleteRepository(Repository repository)
    {
        call("deleteRepository", repository.id);
    }

    /** Brings every repository to the current format. */
    public UpgradeResult upgradeAllRepositories()
    {
        return setAll("FormatVersion", CURRENT_FORMAT, "upgraded to format " + CURRENT_FORMAT);
    }

    /** Ports every repository to the data representation of the server's platform. */
    public UpgradeResult portAllRepositories()
    {
        String platform = System.getProperty("os.name") + " " + System.getProperty("os.arch");
        return setAll("Platform", platform, "ported to " + platform);
    }

    private UpgradeResult setAll(String attribute, String value, String done)
    {
        List<Repository> repositories = getRepositories();
        for (Repository repository : repositories)
        {
            call("setRepositoryAttributes", repository.id, Collections.singletonMap(attribute, value));
            logger.info("The repository " + repository.getName() + " is " + done + ".");
        }
        if (repositories.isEmpty())
        {
            logger.warn("The server has no repository.");
        }
        return new UpgradeResult(Operation.Status.SUCCESS, repositories.isEmpty());
    }
}

/*
 * Stand-in metadata server, client side: the information service's and the remote object API's view of
 * the stand-in server, over one signed-on ServerLink and its working copy of the objects.
 */
package com.ralnoro.standin;

import com.ralnoro.services.connection.HostPortPair;
import com.ralnoro.services.connection.HostPortSet;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.metadata.remote.Root;
import com.ralnoro.services.information.MetadataServerInterface;
import com.ralnoro.services.information.OMIServer;
import com.ralnoro.services.information.OMIServerRepository;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

/**
 * The metadata server a signed-on user works with.
 */
public class MetadataServer implements OMIServer
{
    private final ServerLink link;
    private final RemoteFactory factory;
    private final RemoteStore store;

    public MetadataServer(ServerLink link)
    {
        this.link = link;
        factory = new RemoteFactory(this);
        store = new RemoteStore(factory);
    }

    /** @return the connection to the stand-in server */
    public ServerLink getLink()
    {
        return link;
    }

    /**
     * @param record an object of the working copy
     * @return the information service view of it
     */
    public MetadataInterface view(MdRecord record)
    {
        if (record == null)
        {
            return null;
        }
        if ("Tree".equals(record.type) && FolderView.isFolder(record))
        {
            return new FolderView(this, record);
        }
        if ("Table".equals(publicType(record)))
        {
            return new TableView(this, record);
        }
        return new MetadataView(this, record);
    }

    /** @return the public type of an object: its PublicType attribute, else its metadata type */
    public static String publicType(MdRecord record)
    {
        String publicType = record.get("PublicType");
        return publicType.length() > 0 ? publicType : record.type;
    }

    public FolderInterface getRootFolder() throws RemoteException
    {
        RepositoryData foundation = link.data().foundation();
        if (foundation == null)
        {
            return null;
        }
        return new FolderView(this, foundation.objects.get(foundation.get("RootFolder")));
    }

    public MetadataInterface getObjectByPath(PathUrl path) throws RemoteException
    {
        FolderView folder = (FolderView) getRootFolder();
        if (folder == null)
        {
            return null;
        }
        for (String name : path.getParentPath().split("/"))
        {
            if (name.length() > 0)
            {
                folder = folder.getSubfolder(name);
                if (folder == null)
                {
                    return null;
                }
            }
        }
        if (path.getName().length() == 0)
        {
            return folder;
        }
        if (path.getType() == null || "Folder".equals(path.getType()))
        {
            return folder.getSubfolder(path.getName());
        }
        for (String id : folder.record.assoc("Members"))
        {
            MdRecord member = link.find(id);
            if (member != null && member.name().equals(path.getName()) && publicType(member).equals(path.getType()))
            {
                return view(member);
            }
        }
        return null;
    }

    public RepositoryInterface getFoundationRepository() throws RemoteException
    {
        RepositoryData foundation = link.data().foundation();
        return foundation == null ? null : new OMIServerRepository(foundation);
    }

    public RepositoryInterface getRepository(String name) throws RemoteException
    {
        RepositoryData repository = link.data().repositoryNamed(name);
        return repository == null ? null : new OMIServerRepository(repository);
    }

    public RemoteFactory getMdFactory()
    {
        return factory;
    }

    public RemoteStore getObjectStore()
    {
        return store;
    }

    public String getHost()
    {
        return link.getHost();
    }

    public int getPort()
    {
        return link.getPort();
    }

    public Map<String, TypeDescriptorInterface> getTypeDictionaryMap() throws RemoteException
    {
        Map<String, TypeDescriptorInterface> types = new LinkedHashMap<String, TypeDescriptorInterface>();
        RepositoryData foundation = link.data().foundation();
        if (foundation != null)
        {
            for (MdRecord record : foundation.objects.values())
            {
                if ("TypeDefinition".equals(record.type))
                {
                    types.put(record.get("TypeName"), new TypeView(link, record));
                }
            }
        }
        return types;
    }

    public HostPortSet getClusterConnections() throws RemoteException
    {
        String[] address = (String[]) link.call("address");
        HostPortSet set = new HostPortSet();
        set.add(new HostPortPair(address[0], Integer.parseInt(address[1])));
        return set;
    }

    /**
     * Selects the objects of every repository whose attributes equal the filter's values; the PublicType of
     * a Person or IdentityGroup without one is User or UserGroup. Identities and access control templates
     * come as their views (IdentityView, TemplateView).
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> search(Filter filter) throws RemoteException
    {
        List<T> found = new ArrayList<T>();
        for (RepositoryData repository : link.data().repositories.values())
        {
            for (MdRecord record : repository.objects.values())
            {
                if (matches(record, filter.getFilterComponent()))
                {
                    found.add((T) Authorizations.view(this, record));
                }
            }
        }
        return found;
    }

    private static boolean matches(MdRecord record, FilterComponent component)
    {
        if (component.getOperator() != 0)
        {
            throw new UnsupportedOperationException("The stand-in searches only with operator 0 (equals).");
        }
        String value = component.getAttribute().equals("PublicType") ? IdentityView.publicType(record)
            : record.get(component.getAttribute());
        if (!value.equals(component.getValue()))
        {
            return false;
        }
        for (FilterComponent each : component.getComponents())
        {
            if (!matches(record, each))
            {
                return false;
            }
        }
        return true;
    }

    public MetadataInterface newMetadata(String repositoryId, String name, String type) throws RemoteException
    {
        return Authorizations.view(this, link.changes().create(repositoryId.substring(9), type, name));
    }

    /** @return the changes the folder views make, written by their update(); a child's go with its store */
    Changes changes()
    {
        return link.changes();
    }

    public MetadataServerInterface newChild(boolean isolated)
    {
        return new ChildServer(link);
    }

    public MetadataInterface factoryProcess(Root object)
    {
        return view(RemoteObject.recordOf(object));
    }
}

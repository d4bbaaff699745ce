/*
 * Stand-in for the platform's search (information service search): finds the objects of the stand-in
 * server's working copy that meet every filter, in a folder, a folder tree or the whole server, sorted by
 * the result details' sort order.
 */
package com.ralnoro.services.information.search;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.information.publicobject.PublicObjectInterface;
import com.ralnoro.services.information.publicobject.TypeDescriptorInterface;
import com.ralnoro.standin.FolderView;
import com.ralnoro.standin.MdRecord;
import com.ralnoro.standin.MetadataServer;
import com.ralnoro.standin.MetadataView;
import com.ralnoro.standin.PublicObjectView;
import com.ralnoro.standin.RepositoryData;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A search: its filters (all must match), its folder scope and its result details.
 */
public class Search
{
    private final MetadataServer server;
    private final List<SearchFilter> filters = new ArrayList<SearchFilter>();
    private final ResultDetails resultDetails = new ResultDetails();
    private PathUrl folder;
    private boolean recursive;

    Search(MetadataServer server)
    {
        this.server = server;
    }

    /** Adds a filter that every object found must meet. */
    public void addFilter(SearchFilter filter)
    {
        filters.add(filter);
    }

    /**
     * Limits the search to a folder.
     * @param folder the folder's path
     * @param recursive true for the folder and all its subfolders, false for the folder's direct children
     */
    public void setFolderScope(PathUrl folder, boolean recursive)
    {
        this.folder = folder;
        this.recursive = recursive;
    }

    /** @return the details of how results are given */
    public ResultDetails getResultDetails()
    {
        return resultDetails;
    }

    /**
     * @return the objects that meet every filter, sorted
     * @throws ServiceException when the scope folder does not exist
     */
    public List<PublicObjectInterface> search() throws ServiceException, RemoteException
    {
        List<MdRecord> candidates = new ArrayList<MdRecord>();
        if (folder == null)
        {
            for (RepositoryData repository : server.getLink().data().repositories.values())
            {
                candidates.addAll(repository.objects.values());
            }
        }
        else
        {
            MetadataInterface scope = server.getObjectByPath(folder);
            if (!(scope instanceof FolderView))
            {
                throw new ServiceException("No folder has the path " + folder.getDisplayPath() + ".");
            }
            addChildren((FolderView) scope, candidates);
        }
        Map<String, TypeDescriptorInterface> types = server.getTypeDictionaryMap();
        List<PublicObjectView> found = new ArrayList<PublicObjectView>();
        final Map<PublicObjectView, List<Comparable<Object>>> keys = new IdentityHashMap<PublicObjectView, List<Comparable<Object>>>();
        for (MdRecord record : candidates)
        {
            PublicObjectView object = new PublicObjectView(server, record, types);
            if (matches(object))
            {
                found.add(object);
                keys.put(object, resultDetails.sortKeys(object));
            }
        }
        Collections.sort(found, new Comparator<PublicObjectView>()
        {
            public int compare(PublicObjectView one, PublicObjectView other)
            {
                for (int i = 0; i < keys.get(one).size(); i++)
                {
                    int order = keys.get(one).get(i).compareTo(keys.get(other).get(i));
                    if (order != 0)
                    {
                        return order;
                    }
                }
                return 0;
            }
        });
        return new ArrayList<PublicObjectInterface>(found);
    }

    private boolean matches(PublicObjectView object) throws RemoteException
    {
        for (SearchFilter filter : filters)
        {
            if (!filter.matches(object))
            {
                return false;
            }
        }
        return true;
    }

    private void addChildren(FolderView folder, List<MdRecord> candidates) throws RemoteException
    {
        for (MetadataInterface child : folder.getChildren())
        {
            candidates.add(((MetadataView) child).getRecord());
            if (recursive && child instanceof FolderView)
            {
                addChildren((FolderView) child, candidates);
            }
        }
    }
}

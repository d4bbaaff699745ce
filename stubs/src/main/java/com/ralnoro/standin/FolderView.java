/*
 * Stand-in metadata server, client side: the information service's view of a folder, a Tree object whose
 * subfolders are its SubTrees and whose objects are its Members.
 */
package com.ralnoro.standin;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.information.metadata.FolderInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder.
 */
public class FolderView extends MetadataView implements FolderInterface
{
    public FolderView(MetadataServer server, MdRecord record)
    {
        super(server, record);
    }

    /** @return true when the Tree object is a folder or the root folder */
    static boolean isFolder(MdRecord record)
    {
        String publicType = record.get("PublicType");
        return publicType.equals("Folder") || publicType.equals("RootFolder");
    }

    @Override
    public PathUrl getPathUrl() throws RemoteException
    {
        if (record.get("PublicType").equals("RootFolder"))
        {
            return PathUrl.newPathUrlFromAbsolutePath(server, "/");
        }
        return PathUrl.newPathUrlFromAbsolutePath(server, folderPath() + record.name() + "(Folder)");
    }

    public FolderView getSubfolder(String name) throws RemoteException
    {
        for (String id : record.assoc("SubTrees"))
        {
            MdRecord child = server.getLink().find(id);
            if (child != null && isFolder(child) && child.name().equals(name))
            {
                return new FolderView(server, child);
            }
        }
        return null;
    }

    public FolderInterface makeSubfolder(String name) throws RemoteException
    {
        MdRecord folder = server.changes().create(record.prefix(), "Tree", name);
        folder.set("PublicType", "Folder");
        server.changes().link(record, "SubTrees", folder);
        return new FolderView(server, folder);
    }

    public boolean isEmpty()
    {
        return record.assoc("SubTrees").isEmpty() && record.assoc("Members").isEmpty();
    }

    public List<MetadataInterface> getChildren() throws RemoteException
    {
        List<MetadataInterface> children = new ArrayList<MetadataInterface>();
        for (String association : new String[] { "SubTrees", "Members" })
        {
            for (String id : record.assoc(association))
            {
                MdRecord child = server.getLink().find(id);
                if (child != null)
                {
                    children.add(server.view(child));
                }
            }
        }
        return children;
    }

    public String getDescription()
    {
        return record.get("Desc");
    }

    public void setDescription(String description)
    {
        record.set("Desc", description);
        server.changes().touch(record);
    }

    public CMetadata getRepositoryEntity()
    {
        return server.getObjectStore().object(record);
    }
}

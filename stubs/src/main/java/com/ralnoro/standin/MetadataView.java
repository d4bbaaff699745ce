/*
 * Stand-in metadata server, client side: the information service's view of one object of the working copy.
 */
package com.ralnoro.standin;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.AuthorizationUtilInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PathUrl;

import java.rmi.RemoteException;
import java.util.List;

/**
 * A metadata object, read from and written to its record.
 */
public class MetadataView implements MetadataInterface
{
    protected final MetadataServer server;
    protected final MdRecord record;
    private boolean deleted = false;

    public MetadataView(MetadataServer server, MdRecord record)
    {
        this.server = server;
        this.record = record;
    }

    /** @return the record behind this view */
    public MdRecord getRecord()
    {
        return record;
    }

    /** @return the folder that holds the object, or null */
    protected MdRecord parentFolder() throws RemoteException
    {
        List<String> parents = record.assoc("Tree".equals(record.type) ? "ParentTree" : "Trees");
        return parents.isEmpty() ? null : server.getLink().find(parents.get(0));
    }

    /** @return the display path of the folder that holds the object, ending with "/" */
    protected String folderPath() throws RemoteException
    {
        MdRecord parent = parentFolder();
        return parent == null ? "/" : ((MetadataView) server.view(parent)).getPathUrl().getDisplayPath();
    }

    public PathUrl getPathUrl() throws RemoteException
    {
        return PathUrl.newPathUrlFromAbsolutePath(server, folderPath() + record.name() + "(" + MetadataServer.publicType(record) + ")");
    }

    public void delete() throws ServiceException, RemoteException
    {
        server.getLink().changes().delete(record.id);
        server.getLink().changes().commit();
        deleted = true;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void update() throws ServiceException, RemoteException
    {
        server.getLink().changes().touch(record);
        server.getLink().changes().commit();
    }

    /** @return the server this view belongs to */
    public MetadataServer getServer()
    {
        return server;
    }

    public AuthorizationUtilInterface getAuthorizationUtil()
    {
        return new Authorizations(server, record, false);
    }
}

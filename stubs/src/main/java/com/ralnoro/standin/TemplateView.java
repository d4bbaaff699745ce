/*
 * Stand-in metadata server, client side: the information service's view of an access control template, an
 * AccessControlTemplate record (PublicType ACT) whose entries are its AccessControlItems.
 */
package com.ralnoro.standin;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.services.information.OMIServerRepository;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.metadata.AccessControlTemplateInterface;
import com.ralnoro.services.information.metadata.AuthorizationBaseInterface;

import java.rmi.RemoteException;

/**
 * An access control template.
 */
public class TemplateView extends MetadataView implements AccessControlTemplateInterface
{
    public TemplateView(MetadataServer server, MdRecord record)
    {
        super(server, record);
    }

    public String getName()
    {
        return record.name();
    }

    public RepositoryInterface getRepository() throws RemoteException
    {
        return new OMIServerRepository(server.getLink().data().repositoryForPrefix(record.prefix()));
    }

    public String getRepositoryName() throws RemoteException
    {
        return server.getLink().data().repositoryForPrefix(record.prefix()).name();
    }

    public CMetadata getRepositoryEntity()
    {
        return server.getObjectStore().object(record);
    }

    public AuthorizationBaseInterface getAuthorizationDefinitionUtil()
    {
        return new Authorizations(server, record, true);
    }
}

/*
 * Stand-in metadata server, client side: the remote metadata API's connection and the security
 * administration interface made from it. Authorizations are written at once as access control entries
 * of the object: its AccessControls hold an AccessControlEntry per identity, whose Identities hold the
 * identity and whose Permissions hold a Permission per permission name (Name, Type GRANT or DENY,
 * Condition).
 */
package com.ralnoro.standin;

import com.ralnoro.meta.SASOMI.ISecurityAdmin;
import com.ralnoro.metadata.remote.MdOMRConnection;

import java.rmi.RemoteException;
import java.util.Collections;

/**
 * The connection of a signed-on user, and its security administration.
 */
public class RemoteConnection implements MdOMRConnection, ISecurityAdmin
{
    private final ServerLink link;

    public RemoteConnection(ServerLink link)
    {
        this.link = link;
    }

    public Object getCMRHandle()
    {
        return link;
    }

    public ISecurityAdmin MakeISecurityAdminConnection(Object handle)
    {
        return new RemoteConnection((ServerLink) handle);
    }

    public void SetAuthorizationsOnObj(String context, String resource, int flags, String[][] authorizations)
        throws RemoteException
    {
        String id = resource.substring(resource.lastIndexOf('/') + 1);
        MdRecord object = link.find(id);
        if (object == null || !resource.equals("omsobj:" + object.type + "/" + id))
        {
            throw new RemoteException("No metadata object is " + resource + ".");
        }
        Changes changes = new Changes(link);
        for (String[] row : authorizations)
        {
            if (!row[2].equals("G") && !row[2].equals("D"))
            {
                throw new RemoteException("The authorization " + row[2] + " is neither G nor D.");
            }
            MdRecord identity = identity(row[0], row[1]);
            MdRecord entry = null;
            for (String entryId : object.assoc("AccessControls"))
            {
                MdRecord each = link.find(entryId);
                if (each != null && each.type.equals("AccessControlEntry")
                    && each.assoc("Identities").equals(Collections.singletonList(identity.id)))
                {
                    entry = each;
                }
            }
            if (entry == null)
            {
                entry = changes.create(object.prefix(), "AccessControlEntry", null);
                changes.link(object, "AccessControls", entry);
                changes.link(entry, "Identities", identity);
            }
            MdRecord permission = null;
            for (String permissionId : entry.assoc("Permissions"))
            {
                MdRecord each = link.find(permissionId);
                if (each != null && each.name().equals(row[3]))
                {
                    permission = each;
                }
            }
            if (permission == null)
            {
                permission = changes.create(object.prefix(), "Permission", row[3]);
                changes.link(entry, "Permissions", permission);
            }
            permission.set("Type", row[2].equals("G") ? "GRANT" : "DENY");
            permission.set("Condition", row.length > 4 && row[4] != null && row[4].length() > 0 ? row[4] : null);
            changes.touch(permission);
        }
        changes.commit();
    }

    /** @return the person (type Person or User) or group (any other type) of that name */
    private MdRecord identity(String type, String name) throws RemoteException
    {
        String recordType = type.equals("Person") || type.equals("User") ? "Person" : "IdentityGroup";
        for (RepositoryData repository : link.data().repositories.values())
        {
            for (MdRecord record : repository.objects.values())
            {
                if (record.type.equals(recordType) && record.name().equals(name))
                {
                    return record;
                }
            }
        }
        throw new RemoteException("No " + type + " is named " + name + ".");
    }
}

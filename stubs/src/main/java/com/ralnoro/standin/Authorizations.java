/*
 * Stand-in metadata server, client side: the information service's authorizations of a metadata object or
 * of an access control template, kept in the records as the shared object model has them. An object's
 * "AccessControls" hold AccessControlEntry records and the AccessControlTemplate records applied to it; a
 * template's entries are its "AccessControlItems". An entry's "Identities" are Person or IdentityGroup
 * records, its "Permissions" are Permission records (Name, Type GRANT or DENY, Condition).
 * Changes are made to the working copy at once and written to the server by commit().
 */
package com.ralnoro.standin;

import com.ralnoro.services.information.metadata.AccessControlTemplateInterface;
import com.ralnoro.services.information.metadata.AuthorizationIdentityInfo;
import com.ralnoro.services.information.metadata.AuthorizationInfo;
import com.ralnoro.services.information.metadata.AuthorizationInfoInterface;
import com.ralnoro.services.information.metadata.AuthorizationUtilInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PermissionInfo;
import com.ralnoro.services.information.metadata.PermissionInfoInterface;
import com.ralnoro.services.information.metadata.PermissionInfoInterface.PermissionSource;
import com.ralnoro.services.information.metadata.PermissionInfoInterface.PermissionType;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The authorizations of one object or template. An identity's effective permission comes, by the first
 * source that names it: from the object's entries for the identity (EXPLICIT), the templates applied to the
 * object (ACT), the object's entries and templates for the groups the identity belongs to, directly or
 * through other groups (GROUP), and then the same on the folder that holds the object, and so on up
 * (PARENT). Within one source a deny wins over a grant. A template's authorizations are its entries only.
 */
public class Authorizations implements AuthorizationUtilInterface
{
    private static final String ENTRY = "AccessControlEntry";
    private static final String TEMPLATE = "AccessControlTemplate";
    private static final String CONTROLS = "AccessControls";
    private static final String ITEMS = "AccessControlItems";

    private final MetadataServer server;
    private final MdRecord owner;
    private final boolean template;

    /**
     * @param server the server
     * @param owner the object or template record
     * @param template true for a template's own authorizations
     */
    public Authorizations(MetadataServer server, MdRecord owner, boolean template)
    {
        this.server = server;
        this.owner = owner;
        this.template = template;
    }

    /** @return the view of a record: identities and templates as their own views */
    static MetadataInterface view(MetadataServer server, MdRecord record)
    {
        if (record.type.equals("Person"))
        {
            return new IdentityView(server, record);
        }
        if (record.type.equals("IdentityGroup"))
        {
            return new IdentityView.GroupView(server, record);
        }
        return record.type.equals(TEMPLATE) ? new TemplateView(server, record) : server.view(record);
    }

    public List<AuthorizationInfoInterface> getAuthorizationsAll() throws RemoteException
    {
        Set<String> identities = new LinkedHashSet<String>();
        collectIdentities(owner, template ? ITEMS : CONTROLS, identities);
        List<AuthorizationInfoInterface> all = new ArrayList<AuthorizationInfoInterface>();
        for (String id : identities)
        {
            MdRecord identity = find(id);
            if (identity != null)
            {
                all.add(getAuthorizations((IdentityInterface) view(server, identity), null));
            }
        }
        return all;
    }

    public AuthorizationInfoInterface getAuthorizations(IdentityInterface identity, List<String> permissions)
        throws RemoteException
    {
        List<PermissionInfoInterface> list = new ArrayList<PermissionInfoInterface>();
        for (PermissionInfo permission : effective(owner, recordOf(identity), !template).values())
        {
            if (permissions == null || permissions.contains(permission.getPermission()))
            {
                list.add(permission);
            }
        }
        AuthorizationInfo info = new AuthorizationInfo();
        info.setIdentityInfo(new AuthorizationIdentityInfo(identity));
        info.setPermissionInfoList(list);
        return info;
    }

    /**
     * Rewrites the identity's explicit entries: its entries are deleted (or, when shared with other
     * identities, left to those), and one entry with one permission is made for each explicit permission
     * it keeps.
     */
    public void setAuthorizations(IdentityInterface identity, List<PermissionInfoInterface> permissions)
        throws RemoteException
    {
        MdRecord who = recordOf(identity);
        String association = template ? ITEMS : CONTROLS;
        Map<String, PermissionInfo> wanted = new LinkedHashMap<String, PermissionInfo>();
        addSource(wanted, entries(owner, association), Collections.singleton(who.id), PermissionSource.EXPLICIT);
        for (PermissionInfoInterface permission : permissions)
        {
            wanted.remove(permission.getPermission());
            if (permission.getPermissionType() != PermissionType.REMOVE)
            {
                wanted.put(permission.getPermission(), new PermissionInfo(permission.getPermissionType(),
                    permission.getPermission(), permission.getPermissionCondition(), PermissionSource.EXPLICIT));
            }
        }
        Changes changes = server.getLink().changes();
        for (MdRecord entry : entries(owner, association))
        {
            if (entry.assoc("Identities").contains(who.id))
            {
                if (entry.assoc("Identities").size() > 1)
                {
                    changes.unlink(entry, "Identities", who);
                }
                else
                {
                    deleteEntry(entry);
                }
            }
        }
        for (PermissionInfo permission : wanted.values())
        {
            MdRecord entry = changes.create(owner.prefix(), ENTRY, null);
            changes.link(owner, association, entry);
            changes.link(entry, "Identities", who);
            MdRecord record = changes.create(owner.prefix(), "Permission", permission.getPermission());
            record.set("Type", permission.getPermissionType() == PermissionType.DENY ? "DENY" : "GRANT");
            String condition = permission.getPermissionCondition();
            record.set("Condition", condition == null || condition.length() == 0 ? null : condition);
            changes.link(entry, "Permissions", record);
        }
    }

    public void setAuthorizations(List<AuthorizationInfoInterface> authorizations) throws RemoteException
    {
        for (AuthorizationInfoInterface info : authorizations)
        {
            setAuthorizations(info.getIdentityInfo().getIdentity(), info.getPermissionInfoList());
        }
    }

    public void commit() throws RemoteException
    {
        server.getLink().changes().commit();
    }

    public List<AccessControlTemplateInterface> getACTs() throws RemoteException
    {
        List<AccessControlTemplateInterface> acts = new ArrayList<AccessControlTemplateInterface>();
        for (MdRecord act : records(owner, CONTROLS, TEMPLATE))
        {
            acts.add(new TemplateView(server, act));
        }
        return acts;
    }

    public void applyACT(AccessControlTemplateInterface act)
    {
        server.getLink().changes().link(owner, CONTROLS, recordOf(act));
    }

    public void removeACT(AccessControlTemplateInterface act)
    {
        server.getLink().changes().unlink(owner, CONTROLS, recordOf(act));
    }

    // ----------------------------------------------------------------------------------------------

    private static MdRecord recordOf(MetadataInterface view)
    {
        return ((MetadataView) view).getRecord();
    }

    private MdRecord find(String id) throws RemoteException
    {
        return server.getLink().find(id);
    }

    /** @return the records of an association that are of the type and in the working copy */
    private List<MdRecord> records(MdRecord from, String association, String type) throws RemoteException
    {
        List<MdRecord> records = new ArrayList<MdRecord>();
        for (String id : from.assoc(association))
        {
            MdRecord record = find(id);
            if (record != null && (type == null || record.type.equals(type)))
            {
                records.add(record);
            }
        }
        return records;
    }

    private List<MdRecord> entries(MdRecord from, String association) throws RemoteException
    {
        return records(from, association, ENTRY);
    }

    /** @return the entries of the templates applied to an object */
    private List<MdRecord> templateEntries(MdRecord object) throws RemoteException
    {
        List<MdRecord> entries = new ArrayList<MdRecord>();
        for (MdRecord act : records(object, CONTROLS, TEMPLATE))
        {
            entries.addAll(entries(act, ITEMS));
        }
        return entries;
    }

    /** @return the folder that holds an object, or null */
    private MdRecord parent(MdRecord object) throws RemoteException
    {
        List<String> parents = object.assoc(object.type.equals("Tree") ? "ParentTree" : "Trees");
        return parents.isEmpty() ? null : find(parents.get(0));
    }

    /** Adds the identities the entries of the object (its templates and its folders too) name. */
    private void collectIdentities(MdRecord object, String association, Set<String> identities) throws RemoteException
    {
        List<MdRecord> entries = entries(object, association);
        if (!template)
        {
            entries.addAll(templateEntries(object));
        }
        for (MdRecord entry : entries)
        {
            identities.addAll(entry.assoc("Identities"));
        }
        MdRecord parent = template ? null : parent(object);
        if (parent != null)
        {
            collectIdentities(parent, CONTROLS, identities);
        }
    }

    /** @return the groups an identity belongs to, directly or through other groups */
    private Set<String> groups(MdRecord identity) throws RemoteException
    {
        Set<String> groups = new LinkedHashSet<String>();
        List<String> todo = new ArrayList<String>(identity.assoc("IdentityGroups"));
        while (!todo.isEmpty())
        {
            String id = todo.remove(0);
            MdRecord group = find(id);
            if (groups.add(id) && group != null)
            {
                todo.addAll(group.assoc("IdentityGroups"));
            }
        }
        return groups;
    }

    /**
     * @param full false for the explicit permissions only
     * @return the identity's permissions on the object by name; see the class comment
     */
    private Map<String, PermissionInfo> effective(MdRecord object, MdRecord identity, boolean full) throws RemoteException
    {
        Map<String, PermissionInfo> result = new LinkedHashMap<String, PermissionInfo>();
        Set<String> self = Collections.singleton(identity.id);
        List<MdRecord> entries = entries(object, full ? CONTROLS : ITEMS);
        addSource(result, entries, self, PermissionSource.EXPLICIT);
        if (!full)
        {
            return result;
        }
        List<MdRecord> templateEntries = templateEntries(object);
        addSource(result, templateEntries, self, PermissionSource.ACT);
        entries.addAll(templateEntries);
        addSource(result, entries, groups(identity), PermissionSource.GROUP);
        MdRecord parent = parent(object);
        if (parent != null)
        {
            for (PermissionInfo inherited : effective(parent, identity, true).values())
            {
                if (!result.containsKey(inherited.getPermission()))
                {
                    result.put(inherited.getPermission(), new PermissionInfo(inherited.getPermissionType(),
                        inherited.getPermission(), inherited.getPermissionCondition(), PermissionSource.PARENT));
                }
            }
        }
        return result;
    }

    /**
     * Adds the permissions the entries give any of the identities, except those already in the result; a
     * deny wins over a grant.
     */
    private void addSource(Map<String, PermissionInfo> result, List<MdRecord> entries, Collection<String> identities,
        PermissionSource source) throws RemoteException
    {
        Map<String, PermissionInfo> found = new LinkedHashMap<String, PermissionInfo>();
        for (MdRecord entry : entries)
        {
            if (Collections.disjoint(entry.assoc("Identities"), identities))
            {
                continue;
            }
            for (MdRecord permission : records(entry, "Permissions", null))
            {
                String type = permission.get("Type");
                PermissionType permissionType = type.equals("DENY") ? PermissionType.DENY
                    : type.equals("GRANT") ? PermissionType.GRANT : null;
                PermissionInfo old = found.get(permission.name());
                if (permissionType != null && (old == null || old.getPermissionType() == PermissionType.GRANT))
                {
                    found.put(permission.name(), new PermissionInfo(permissionType, permission.name(),
                        permission.get("Condition"), source));
                }
            }
        }
        for (Map.Entry<String, PermissionInfo> each : found.entrySet())
        {
            if (!result.containsKey(each.getKey()))
            {
                result.put(each.getKey(), each.getValue());
            }
        }
    }

    /** Deletes an entry and those of its Permission records that no other entry refers to. */
    private void deleteEntry(MdRecord entry) throws RemoteException
    {
        Changes changes = server.getLink().changes();
        List<String> permissions = new ArrayList<String>(entry.assoc("Permissions"));
        changes.delete(entry.id);
        for (String id : permissions)
        {
            boolean shared = false;
            for (RepositoryData repository : server.getLink().data().repositories.values())
            {
                for (MdRecord other : repository.objects.values())
                {
                    List<String> ids = other.associations.get("Permissions");
                    shared |= ids != null && ids.contains(id);
                }
            }
            if (!shared)
            {
                changes.delete(id);
            }
        }
    }
}

/*
 * Stand-in metadata server, client side: one set of changes to the working copy that is written to the
 * server together, such as an object store's unit of work or the information service views' updates.
 */
package com.ralnoro.standin;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Changes made to the working copy and not yet written: changed and new objects, and deleted ones.
 */
public final class Changes
{
    private final ServerLink link;
    private final Set<MdRecord> dirty = new LinkedHashSet<MdRecord>();
    private final Set<String> deleted = new LinkedHashSet<String>();

    public Changes(ServerLink link)
    {
        this.link = link;
    }

    /** @return the connection the changes are written through */
    public ServerLink getLink()
    {
        return link;
    }

    /** @return the changed and new objects not yet written */
    public Set<MdRecord> getDirty()
    {
        return dirty;
    }

    /** @return the ids of the deleted objects not yet written */
    public Set<String> getDeleted()
    {
        return deleted;
    }

    /**
     * Creates a new object in the working copy.
     * @param repositoryPrefix the 8-character id prefix of its repository
     * @param type the metadata type
     * @param name the Name attribute, or null
     * @return the object, with a temporary id until it is written
     */
    public MdRecord create(String repositoryPrefix, String type, String name) throws RemoteException
    {
        RepositoryData repository = link.data().repositoryForPrefix(repositoryPrefix);
        if (repository == null)
        {
            throw new IllegalArgumentException("No repository has the id prefix " + repositoryPrefix + ".");
        }
        MdRecord record = new MdRecord(link.newId(repositoryPrefix), type);
        record.set("Name", name);
        repository.objects.put(record.id, record);
        dirty.add(record);
        return record;
    }

    /** Marks an object of the working copy as changed. */
    public void touch(MdRecord record)
    {
        dirty.add(record);
    }

    /**
     * Removes an object from the working copy and from every association, and marks it deleted.
     * @param id the object's id
     */
    public void delete(String id) throws RemoteException
    {
        ServerData data = link.data();
        RepositoryData repository = data.repositoryForPrefix(id.substring(0, 8));
        MdRecord record = repository == null ? null : repository.objects.remove(id);
        if (record != null)
        {
            dirty.remove(record);
        }
        if (id.indexOf('$') < 0)
        {
            deleted.add(id);
        }
        for (RepositoryData each : data.repositories.values())
        {
            for (MdRecord other : each.objects.values())
            {
                for (List<String> ids : other.associations.values())
                {
                    if (ids.remove(id))
                    {
                        dirty.add(other);
                    }
                }
            }
        }
    }

    /**
     * Adds an object to an association at a position and, where the association is paired, the other
     * way too.
     * @param from the object that holds the association
     * @param association the association name
     * @param index the position, or -1 for the end
     * @param to the associated object
     */
    public void link(MdRecord from, String association, int index, MdRecord to)
    {
        List<String> ids = from.assoc(association);
        if (!ids.contains(to.id))
        {
            ids.add(index < 0 || index > ids.size() ? ids.size() : index, to.id);
        }
        String inverse = Associations.inverse(from.type, association);
        if (inverse != null && !to.assoc(inverse).contains(from.id))
        {
            to.assoc(inverse).add(from.id);
        }
        dirty.add(from);
        dirty.add(to);
    }

    /** Adds an object at the end of an association; see {@link #link(MdRecord, String, int, MdRecord)}. */
    public void link(MdRecord from, String association, MdRecord to)
    {
        link(from, association, -1, to);
    }

    /**
     * Removes an object from an association and, where the association is paired, the other way too.
     */
    public void unlink(MdRecord from, String association, MdRecord to)
    {
        from.assoc(association).remove(to.id);
        String inverse = Associations.inverse(from.type, association);
        if (inverse != null)
        {
            to.assoc(inverse).remove(from.id);
        }
        dirty.add(from);
        dirty.add(to);
    }

    /**
     * Writes the changes to the server; new objects get their final ids in place.
     */
    public void commit() throws RemoteException
    {
        if (dirty.isEmpty() && deleted.isEmpty())
        {
            return;
        }
        link.write(new ArrayList<MdRecord>(dirty), new ArrayList<String>(deleted));
        dirty.clear();
        deleted.clear();
    }
}

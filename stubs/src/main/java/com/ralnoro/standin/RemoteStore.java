/*
 * Stand-in metadata server, client side: the remote metadata API's object store. Its objects are views of
 * the working copy's records; its changes are kept apart and written when the store is flushed.
 */
package com.ralnoro.standin;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdFactory;
import com.ralnoro.metadata.remote.MdObjectStore;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object store: one unit of work over the working copy.
 */
public class RemoteStore implements MdObjectStore
{
    private final RemoteFactory factory;
    private final Changes changes;
    private final Map<MdRecord, CMetadata> objects = new IdentityHashMap<MdRecord, CMetadata>();

    public RemoteStore(RemoteFactory factory)
    {
        this.factory = factory;
        changes = new Changes(factory.getServer().getLink());
    }

    /** @return the connection the store works over */
    public ServerLink getLink()
    {
        return changes.getLink();
    }

    /** @return the store's changes not yet written */
    public Changes getChanges()
    {
        return changes;
    }

    /**
     * @param record a record of the working copy, or null
     * @return the remote object over it, the same one each time, or null
     */
    public CMetadata object(MdRecord record)
    {
        if (record == null)
        {
            return null;
        }
        CMetadata object = objects.get(record);
        if (object == null)
        {
            object = RemoteObject.create(this, record);
            objects.put(record, object);
        }
        return object;
    }

    public MdFactory getFactory()
    {
        return factory;
    }

    public void dispose()
    {
    }

    public List<CMetadata> getChangedObjects()
    {
        List<CMetadata> changed = new ArrayList<CMetadata>();
        for (MdRecord record : changes.getDirty())
        {
            changed.add(object(record));
        }
        return changed;
    }

    public List<String> getDeletedObjects()
    {
        return new ArrayList<String>(changes.getDeleted());
    }
}

/*
 * Stand-in for the remote metadata API's list of associated objects: a live view of one association of
 * an object in the stand-in's working copy. Adding and removing changes both ends of a paired association;
 * set(i, x) with i equal to the size appends.
 */
package com.ralnoro.metadata.remote;

import com.ralnoro.standin.MdRecord;
import com.ralnoro.standin.RemoteObject;
import com.ralnoro.standin.RemoteStore;

import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.List;

/**
 * The objects of one association of a metadata object.
 */
@SuppressWarnings("rawtypes")
public class AssociationList extends AbstractList
{
    private final RemoteStore store;
    private final MdRecord owner;
    private final String association;

    public AssociationList(RemoteStore store, MdRecord owner, String association)
    {
        this.store = store;
        this.owner = owner;
        this.association = association;
    }

    private List<String> ids()
    {
        return owner.assoc(association);
    }

    @Override
    public Object get(int index)
    {
        try
        {
            return store.object(store.getLink().find(ids().get(index)));
        }
        catch (RemoteException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int size()
    {
        return ids().size();
    }

    @Override
    public void add(int index, Object element)
    {
        store.getChanges().link(owner, association, index, RemoteObject.recordOf(element));
    }

    @Override
    public Object set(int index, Object element)
    {
        Object old = index < size() ? remove(index) : null;
        add(index, element);
        return old;
    }

    @Override
    public Object remove(int index)
    {
        Object old = get(index);
        store.getChanges().unlink(owner, association, RemoteObject.recordOf(old));
        return old;
    }
}

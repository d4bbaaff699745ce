/*
 * Stand-in for the platform's result details of a search (information service search).
 */
package com.ralnoro.services.information.search;

import com.ralnoro.standin.PublicObjectView;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * How the results of a search are given: their sort order.
 */
public class ResultDetails
{
    private SortOrder[] sortOrder = SortOrder.getDefaultOrder();

    ResultDetails()
    {
    }

    /** Sets the keys the results are sorted by, the first the most significant. */
    public void setSortOrder(SortOrder[] sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    /** @return an object's values for the sort keys, in their order */
    List<Comparable<Object>> sortKeys(PublicObjectView object) throws RemoteException
    {
        List<Comparable<Object>> keys = new ArrayList<Comparable<Object>>();
        for (SortOrder order : sortOrder)
        {
            keys.add(order.key(object));
        }
        return keys;
    }
}

/*
 * Stand-in for the platform's sort keys of search results (information service search).
 */
package com.ralnoro.services.information.search;

import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.standin.PublicObjectView;

import java.rmi.RemoteException;

/**
 * A key search results are sorted by, ascending: path, name, type, created or modified date. Texts
 * are compared without regard to case.
 */
public enum SortOrder
{
    PATH("path"), NAME("name"), TYPE("type"), CREATED("created"), MODIFIED("modified");

    private final String key;

    SortOrder(String key)
    {
        this.key = key;
    }

    /** @return the order used when none is set: by path */
    public static SortOrder[] getDefaultOrder()
    {
        return new SortOrder[] { PATH };
    }

    /**
     * @param key a sort key such as "name" (case ignored)
     * @return the sort order, or null when no sort order has that key
     */
    public static SortOrder getSortOrder(String key)
    {
        for (SortOrder order : values())
        {
            if (order.key.equalsIgnoreCase(key))
            {
                return order;
            }
        }
        return null;
    }

    /** @return the object's value for this key */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    Comparable<Object> key(PublicObjectView object) throws RemoteException
    {
        Comparable value;
        switch (this)
        {
            case PATH:
                PathUrl path = object.getPathUrl();
                value = (path == null ? object.getName() : path.getAbsolutePath()).toLowerCase();
                break;
            case NAME:
                value = object.getName().toLowerCase();
                break;
            case TYPE:
                value = object.getPublicType().toLowerCase();
                break;
            case CREATED:
                value = object.getCreateDate();
                break;
            default:
                value = object.getModifyDate();
        }
        return value;
    }
}

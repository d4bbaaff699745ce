/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

import com.ralnoro.standin.PublicObjectView;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * Finds objects with extended attributes of those names and, where a value is given, those values.
 */
public class ExtendedAttributesFilter extends SearchFilter
{
    private final Map<String, String> attributes;

    public ExtendedAttributesFilter(Map<String, String> attributes)
    {
        this.attributes = attributes;
    }

    /** Names are compared without regard to case, values as they are; a null value matches any. */
    @Override
    boolean matches(PublicObjectView object) throws RemoteException
    {
        Map<String, String> extensions = object.getExtensions();
        for (Map.Entry<String, String> wanted : attributes.entrySet())
        {
            boolean found = false;
            for (Map.Entry<String, String> extension : extensions.entrySet())
            {
                found |= extension.getKey().equalsIgnoreCase(wanted.getKey())
                    && (wanted.getValue() == null || wanted.getValue().equals(extension.getValue()));
            }
            if (!found)
            {
                return false;
            }
        }
        return true;
    }
}

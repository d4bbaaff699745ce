/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

import com.ralnoro.standin.PublicObjectView;

import java.util.List;

/**
 * Finds objects of public types; "Report" also matches subtypes such as "Report.X" unless they are excluded.
 */
public class PublicTypeFilter extends SearchFilter
{
    private final List<String> types;
    private final boolean includeSubtypes;

    public PublicTypeFilter(List<String> types, boolean includeSubtypes)
    {
        this.types = types;
        this.includeSubtypes = includeSubtypes;
    }

    /** Finds objects of exactly these public types, such as a list taken from the type dictionary. */
    public PublicTypeFilter(List<String> types)
    {
        this(types, false);
    }

    @Override
    boolean matches(PublicObjectView object)
    {
        String type = object.getPublicType();
        for (String wanted : types)
        {
            if (type.equals(wanted) || (includeSubtypes && type.startsWith(wanted + ".")))
            {
                return true;
            }
        }
        return false;
    }
}

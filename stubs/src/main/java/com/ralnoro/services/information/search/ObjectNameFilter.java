/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

import com.ralnoro.standin.PublicObjectView;

/**
 * Finds objects by name, and optionally by description.
 */
public class ObjectNameFilter extends SearchFilter
{
    private final String name;
    private final boolean includeDescription;
    private final SearchOperator operator;

    public ObjectNameFilter(String name, boolean includeDescription, SearchOperator operator)
    {
        this.name = name;
        this.includeDescription = includeDescription;
        this.operator = operator;
    }

    /** @return the operator used when none is named */
    public static SearchOperator getDefaultOperator()
    {
        return SearchOperator.CONTAINS;
    }

    @Override
    boolean matches(PublicObjectView object)
    {
        return operator.matches(object.getName(), name) || (includeDescription && operator.matches(object.getDescription(), name));
    }
}

/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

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
}

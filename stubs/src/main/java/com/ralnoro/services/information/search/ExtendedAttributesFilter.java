/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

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
}

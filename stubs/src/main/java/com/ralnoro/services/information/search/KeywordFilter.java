/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

import java.util.List;

/**
 * Finds objects that have all of the keywords.
 */
public class KeywordFilter extends SearchFilter
{
    private final List<String> keywords;

    public KeywordFilter(List<String> keywords)
    {
        this.keywords = keywords;
    }
}

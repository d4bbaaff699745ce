/*
 * Stand-in for the platform's search filter of the same name (information service search).
 */
package com.ralnoro.services.information.search;

import com.ralnoro.standin.PublicObjectView;

import java.rmi.RemoteException;
import java.util.ArrayList;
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

    /** Keywords are compared without regard to case. */
    @Override
    boolean matches(PublicObjectView object) throws RemoteException
    {
        List<String> has = new ArrayList<String>();
        for (String keyword : object.getKeywords())
        {
            has.add(keyword.toLowerCase());
        }
        for (String keyword : keywords)
        {
            if (!has.contains(keyword.toLowerCase()))
            {
                return false;
            }
        }
        return true;
    }
}

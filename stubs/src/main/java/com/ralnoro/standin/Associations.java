/*
 * Stand-in metadata server: the association names that pair up, so that an association set on one object
 * is seen from the other end too.
 */
package com.ralnoro.standin;

import java.util.HashMap;
import java.util.Map;

/**
 * The inverse of each paired association name.
 */
public final class Associations
{
    private static final Map<String, String> INVERSE = new HashMap<String, String>();

    static
    {
        pair("SubTrees", "ParentTree");
        pair("Members", "Trees");
    }

    private Associations()
    {
    }

    private static void pair(String one, String other)
    {
        INVERSE.put(one, other);
        INVERSE.put(other, one);
    }

    /**
     * @param name an association name
     * @return the name of the same association seen from the other object, or null when it is one-way
     */
    public static String inverse(String name)
    {
        return INVERSE.get(name);
    }
}

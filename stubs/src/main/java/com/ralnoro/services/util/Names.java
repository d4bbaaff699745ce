/*
 * Stand-in for the platform's name helpers for metadata objects.
 */
package com.ralnoro.services.util;

/**
 * Checks and maps the names of metadata objects.
 */
public final class Names
{
    private Names()
    {
    }

    /**
     * Checks a metadata object name: it must hold a non-blank character and no "/" or "\" (a "/" separates
     * folders in paths and a repository from a name in "repository/name").
     * @param name the name
     * @param throwIfInvalid true to throw rather than return false
     * @return true when the name is valid
     * @throws IllegalArgumentException when the name is not valid and throwIfInvalid is true
     */
    public static boolean validateOMRObjectName(String name, boolean throwIfInvalid)
    {
        boolean valid = name != null && name.trim().length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
        if (!valid && throwIfInvalid)
        {
            throw new IllegalArgumentException("\"" + name + "\" is not a valid metadata object name: it must not be"
                + " blank or hold / or \\.");
        }
        return valid;
    }
}

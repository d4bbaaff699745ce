/*
 * Stand-in for the platform's name helpers for metadata objects: which names objects may have, and the
 * file-system form of a name.
 */
package com.ralnoro.services.util;

import java.util.Collection;
import java.util.regex.Matcher;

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

    /**
     * Maps a name to a file or folder name: every character other than a letter, digit, '.', '-' or '_'
     * is replaced.
     * @param name the name
     * @param maxLength the longest result, 0 for no limit
     * @param replacement the text put for each other character, null for "_"
     * @param inUse names already taken; the stand-in does not look at them (its callers pass null)
     * @return the file-system name
     */
    public static String mapNameToFilesystem(String name, int maxLength, String replacement, Collection<String> inUse)
    {
        String mapped = name.replaceAll("[^A-Za-z0-9._-]", Matcher.quoteReplacement(replacement == null ? "_" : replacement));
        return maxLength > 0 && mapped.length() > maxLength ? mapped.substring(0, maxLength) : mapped;
    }
}

/*
 * Stand-in for the platform's name rules: which names metadata objects may have, and the file-system form
 * of a name.
 */
package com.ralnoro.services.util;

import java.util.Collection;
import java.util.regex.Matcher;

/**
 * Name checks and conversions.
 */
public final class Names
{
    /** The longest name a metadata object may have. */
    public static final int MAX_OBJECT_NAME = 60;

    private Names()
    {
    }

    /**
     * Checks a metadata object name: 1 to 60 characters, no leading or trailing blank, no control
     * character, no / or \.
     * @param name the name
     * @param throwOnError true to throw rather than return false
     * @return whether the name is valid
     * @throws IllegalArgumentException when the name is not valid and throwOnError is true
     */
    public static boolean validateOMRObjectName(String name, boolean throwOnError)
    {
        boolean valid = name != null && name.length() > 0 && name.length() <= MAX_OBJECT_NAME
            && name.trim().equals(name) && !name.matches(".*[\\p{Cntrl}/\\\\].*");
        if (!valid && throwOnError)
        {
            throw new IllegalArgumentException("\"" + name + "\" is not a valid name: a name has 1 to " + MAX_OBJECT_NAME
                + " characters, no leading or trailing blank, no control character, no / and no \\.");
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

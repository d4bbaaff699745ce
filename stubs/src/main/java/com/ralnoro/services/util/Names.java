/*
 * Stand-in for the platform's name helpers, with the members the project calls. A metadata object name is
 * valid when it is not blank and holds no "/", the separator of metadata paths.
 */
package com.ralnoro.services.util;

/**
 * Metadata object names.
 */
public final class Names
{
    private Names()
    {
    }

    /**
     * @param name a name
     * @param throwIfInvalid whether an invalid name throws rather than returns false
     * @return true when the name is valid
     * @throws IllegalArgumentException when the name is not valid and throwIfInvalid is set
     */
    public static boolean validateOMRObjectName(String name, boolean throwIfInvalid)
    {
        boolean valid = name != null && name.trim().length() > 0 && name.indexOf('/') < 0;
        if (!valid && throwIfInvalid)
        {
            throw new IllegalArgumentException("\"" + name + "\" is not a valid metadata object name.");
        }
        return valid;
    }
}

/*
 * Stand-in metadata server: one repository, its descriptive attributes and its objects.
 */
package com.ralnoro.standin;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A repository with id {@code A0000001.RRRRRRRR}; its objects' ids start with {@code RRRRRRRR}.
 */
public final class RepositoryData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Repository types. */
    public static final String FOUNDATION = "FOUNDATION";
    public static final String CUSTOM = "CUSTOM";
    public static final String PROJECT = "PROJECT";

    /** The repository id. */
    public final String id;

    /** Name, Type, Desc, Path, Owner, Access, FormatVersion and the like. */
    public final Map<String, String> attributes = new LinkedHashMap<String, String>();

    /** The repository's objects by id. */
    public final Map<String, MdRecord> objects = new LinkedHashMap<String, MdRecord>();

    public RepositoryData(String id, String name, String type)
    {
        this.id = id;
        attributes.put("Name", name);
        attributes.put("Type", type);
    }

    /** @return the 8-character prefix of the ids of this repository's objects */
    public String prefix()
    {
        return id.substring(9);
    }

    /** @return the attribute value, "" when it is not set */
    public String get(String name)
    {
        String value = attributes.get(name);
        return value == null ? "" : value;
    }

    /** @return the repository name */
    public String name()
    {
        return get("Name");
    }
}

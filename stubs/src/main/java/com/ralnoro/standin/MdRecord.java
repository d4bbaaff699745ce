/*
 * Stand-in metadata server: one metadata object as the server keeps it, an id, a type, attributes and
 * associations (lists of object ids). Every client view (information service, remote objects, security)
 * reads and changes these records.
 */
package com.ralnoro.standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A metadata object: id {@code RRRRRRRR.xxxxxxxx} (repository prefix, then the object's own part, which
 * starts with {@code $} until the object is first written), type, attributes and associations.
 */
public final class MdRecord implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Attributes the server stamps on each write. */
    public static final String CREATED = "MetadataCreated";
    public static final String UPDATED = "MetadataUpdated";
    public static final String CREATED_BY = "MetadataCreatedBy";
    public static final String UPDATED_BY = "MetadataUpdatedBy";

    /** The object's id; it changes once, in place, when a new object is first written. */
    public String id;

    /** The metadata type, such as Tree, Person or PhysicalTable. */
    public final String type;

    /** Attribute values by name. */
    public final Map<String, String> attributes = new LinkedHashMap<String, String>();

    /** Associated object ids by association name. */
    public final Map<String, List<String>> associations = new LinkedHashMap<String, List<String>>();

    public MdRecord(String id, String type)
    {
        this.id = id;
        this.type = type;
    }

    /** @return the repository prefix of the id, its first 8 characters */
    public String prefix()
    {
        return id.substring(0, 8);
    }

    /** @return true until the object has been written to the server */
    public boolean isNew()
    {
        return id.indexOf('$') >= 0;
    }

    /** @return the attribute value, "" when it is not set */
    public String get(String name)
    {
        String value = attributes.get(name);
        return value == null ? "" : value;
    }

    /** Sets an attribute; a null value removes it. */
    public void set(String name, String value)
    {
        if (value == null)
        {
            attributes.remove(name);
        }
        else
        {
            attributes.put(name, value);
        }
    }

    /** @return the live list of ids of an association, created empty when absent */
    public List<String> assoc(String name)
    {
        List<String> ids = associations.get(name);
        if (ids == null)
        {
            ids = new ArrayList<String>();
            associations.put(name, ids);
        }
        return ids;
    }

    /** @return the value of the Name attribute */
    public String name()
    {
        return get("Name");
    }

    /** @return a deep copy of this record */
    public MdRecord copy()
    {
        MdRecord copy = new MdRecord(id, type);
        copy.attributes.putAll(attributes);
        for (Map.Entry<String, List<String>> entry : associations.entrySet())
        {
            copy.associations.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
        }
        return copy;
    }

    @Override
    public String toString()
    {
        return type + "[" + id + ", " + name() + "]";
    }
}

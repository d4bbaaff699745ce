/*
 * Stand-in for the editable-properties library's properties read from a localization file. Nested
 * properties are those whose key starts with the nested key and a dot.
 */
package com.ralnoro.storage.editableproperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Read properties, or the nested properties under a key.
 */
public class PropertyMap
{
    private final Map<String, String> values;
    private final String prefix;

    PropertyMap(Map<String, String> values, String prefix)
    {
        this.values = values;
        this.prefix = prefix;
    }

    public boolean containsProperty(String key)
    {
        return values.containsKey(prefix + key);
    }

    public String getProperty(String key)
    {
        return values.get(prefix + key);
    }

    public boolean containsNestedProperty(String key)
    {
        for (String each : values.keySet())
        {
            if (each.startsWith(prefix + key + "."))
            {
                return true;
            }
        }
        return false;
    }

    /** @return the nested properties under the key, or null when there are none */
    public PropertyMap getNestedProperties(String key)
    {
        return containsNestedProperty(key) ? new PropertyMap(values, prefix + key + ".") : null;
    }

    /** @return the keys of all the properties, nested ones with their dotted keys */
    public Iterator<String> getPropertyIterator()
    {
        List<String> keys = new ArrayList<String>();
        for (String each : values.keySet())
        {
            if (each.startsWith(prefix))
            {
                keys.add(each.substring(prefix.length()));
            }
        }
        return keys.iterator();
    }
}

/*
 * Stand-in for the editable-properties library's localization file as read: the properties of each
 * section (see SectionedPropertyList for the form).
 */
package com.ralnoro.storage.editableproperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Sections of read properties.
 */
public class SectionedPropertyMap
{
    private final Map<String, PropertyMap> sections = new LinkedHashMap<String, PropertyMap>();

    public boolean containsSection(String name)
    {
        return sections.containsKey(name);
    }

    /** @return the section's properties, or null */
    public PropertyMap getSection(String name)
    {
        return sections.get(name);
    }

    /** Reads a localization file. */
    static SectionedPropertyMap read(Reader reader) throws IOException
    {
        SectionedPropertyMap map = new SectionedPropertyMap();
        BufferedReader lines = new BufferedReader(reader);
        String name = "";
        StringBuilder text = new StringBuilder();
        for (String line = lines.readLine(); ; line = lines.readLine())
        {
            String trimmed = line == null ? null : line.trim();
            if (line == null || (trimmed.startsWith("[") && trimmed.endsWith("]")))
            {
                Properties properties = new Properties();
                properties.load(new StringReader(text.toString()));
                Map<String, String> values = new LinkedHashMap<String, String>();
                for (String key : properties.stringPropertyNames())
                {
                    values.put(key, properties.getProperty(key));
                }
                if (name.length() > 0 || !values.isEmpty())
                {
                    map.sections.put(name, new PropertyMap(values, ""));
                }
                if (line == null)
                {
                    return map;
                }
                name = trimmed.substring(1, trimmed.length() - 1);
                text.setLength(0);
            }
            else
            {
                text.append(line).append('\n');
            }
        }
    }
}

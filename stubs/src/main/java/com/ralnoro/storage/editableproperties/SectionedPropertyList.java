/*
 * Stand-in for the editable-properties library's localization file to write: property lists in named
 * sections. The file is properties-file text; a "[name]" line starts each named section, and the unnamed
 * section, added first, has no such line.
 */
package com.ralnoro.storage.editableproperties;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sections of properties.
 */
public class SectionedPropertyList
{
    private final String comment;
    private final Map<String, PropertyList> sections = new LinkedHashMap<String, PropertyList>();

    public SectionedPropertyList()
    {
        this(null);
    }

    /** @param comment a comment written at the top */
    public SectionedPropertyList(String comment)
    {
        this.comment = comment;
    }

    public void addSection(String name, PropertyList properties)
    {
        sections.put(name, properties);
    }

    public void save(Writer out) throws IOException
    {
        if (comment != null)
        {
            out.write("# " + comment + "\n");
        }
        for (Map.Entry<String, PropertyList> section : sections.entrySet())
        {
            if (section.getKey().length() > 0)
            {
                out.write("\n[" + section.getKey() + "]\n");
            }
            if (section.getValue() != null)
            {
                section.getValue().write(out, "");
            }
        }
        out.flush();
    }
}

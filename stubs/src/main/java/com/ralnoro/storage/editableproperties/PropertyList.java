/*
 * Stand-in for the editable-properties library's ordered list of properties to write. A nested list is
 * written with its key and a dot before each of its keys ("Capabilities.Category.Reports.Desc=...").
 */
package com.ralnoro.storage.editableproperties;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Properties and comments in the order they are added. A null value or list is left out.
 */
public class PropertyList
{
    /** Entries {key, String or PropertyList}, or {null, comment}. */
    private final List<Object[]> entries = new ArrayList<Object[]>();

    public void addComment(String comment)
    {
        entries.add(new Object[] { null, comment });
    }

    public void addProperty(String key, String value)
    {
        if (value != null)
        {
            entries.add(new Object[] { key, value });
        }
    }

    public void addProperty(String key, PropertyList properties)
    {
        if (properties != null)
        {
            entries.add(new Object[] { key, properties });
        }
    }

    /** Writes the list in properties-file form, each key after a prefix. */
    void write(Writer out, String prefix) throws IOException
    {
        for (Object[] entry : entries)
        {
            if (entry[0] == null)
            {
                out.write("# " + entry[1] + "\n");
            }
            else if (entry[1] instanceof PropertyList)
            {
                ((PropertyList) entry[1]).write(out, prefix + entry[0] + ".");
            }
            else
            {
                out.write(escape(prefix + entry[0], true) + "=" + escape((String) entry[1], false) + "\n");
            }
        }
    }

    /** @return the text escaped as java.util.Properties reads it, non-ASCII characters as \\uXXXX */
    private static String escape(String text, boolean key)
    {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t' || c == '\f')
            {
                escaped.append(c == '\n' ? "\\n" : c == '\r' ? "\\r" : c == '\t' ? "\\t" : "\\f");
            }
            else if ("\\=:#!".indexOf(c) >= 0 || (c == ' ' && (key || i == 0)) || (c == '[' && key && i == 0))
            {
                escaped.append('\\').append(c);
            }
            else if (c < 0x20 || c > 0x7e)
            {
                escaped.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}

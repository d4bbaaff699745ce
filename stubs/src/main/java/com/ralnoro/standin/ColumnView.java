/*
 * Stand-in metadata server, client side: the information service's view of a table column. Views of the
 * same Column object are equal.
 */
package com.ralnoro.standin;

import com.ralnoro.services.information.metadata.ColumnInterface;

/**
 * A column of a table.
 */
public class ColumnView extends MetadataView implements ColumnInterface
{
    public ColumnView(MetadataServer server, MdRecord record)
    {
        super(server, record);
    }

    public String getName()
    {
        return record.name();
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ColumnView && ((ColumnView) other).record.id.equals(record.id);
    }

    @Override
    public int hashCode()
    {
        return record.id.hashCode();
    }
}

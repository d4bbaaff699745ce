/*
 * Stand-in metadata server, client side: the information service's view of a table, an object of public
 * type Table whose columns are the Column objects of its Columns association (Column.Table the other way).
 */
package com.ralnoro.standin;

import com.ralnoro.services.information.metadata.ColumnInterface;
import com.ralnoro.services.information.metadata.DataTableInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * A table.
 */
public class TableView extends MetadataView implements DataTableInterface
{
    public TableView(MetadataServer server, MdRecord record)
    {
        super(server, record);
    }

    public List<ColumnInterface> getColumns() throws RemoteException
    {
        List<ColumnInterface> columns = new ArrayList<ColumnInterface>();
        for (String id : record.assoc("Columns"))
        {
            MdRecord column = server.getLink().find(id);
            if (column != null)
            {
                columns.add(new ColumnView(server, column));
            }
        }
        return columns;
    }
}

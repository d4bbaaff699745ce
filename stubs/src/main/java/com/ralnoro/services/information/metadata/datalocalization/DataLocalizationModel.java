/*
 * Stand-in for the platform's data localization model of relational tables. The model keeps its state on
 * the table and column objects of the stand-in server, each piece set only by its own call:
 *   table attribute  LocalizationType         the model type (absent for NONE)
 *   table attribute  IsLocalizationDetailTable "true" for a localization detail table
 *   column attribute IsLocalizationKey         "true" for the key column of a detail table
 *   column attribute IsLocaleColumn            "true" for the locale column (row per locale, detail table)
 *   column association DetailTable             the detail table that holds the column's localized values
 * The changes are written by the table's update(). A table with more than one key or locale column marked
 * is an invalid model: reading that column throws InvalidModelOperationException; marking one mends it.
 */
package com.ralnoro.services.information.metadata.datalocalization;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.ColumnInterface;
import com.ralnoro.services.information.metadata.DataTableInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.standin.MdRecord;
import com.ralnoro.standin.MetadataServer;
import com.ralnoro.standin.MetadataView;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Reads and sets how a table's data is localized.
 */
public class DataLocalizationModel
{
    /** How a table's data is localized. */
    public enum Type
    {
        NONE, ROW_PER_LOCALE, TABLE_PER_LOCALE, DETAIL_TABLES
    }

    private static final String TYPE = "LocalizationType";
    private static final String DETAIL = "IsLocalizationDetailTable";
    private static final String KEY = "IsLocalizationKey";
    private static final String LOCALE = "IsLocaleColumn";
    private static final String DETAIL_TABLE = "DetailTable";

    /** @return the table's model type */
    public Type getModelType(DataTableInterface table)
    {
        String type = record(table).get(TYPE);
        return type.length() == 0 ? Type.NONE : Type.valueOf(type);
    }

    /** Sets the table's model type. */
    public void setModelType(DataTableInterface table, Type type)
    {
        set(table, TYPE, type == Type.NONE ? null : type.name());
    }

    /** @return true when the table is marked as a localization detail table */
    public boolean isLocalizationDetailTable(DataTableInterface table)
    {
        return record(table).get(DETAIL).equals("true");
    }

    /**
     * Marks the table as a localization detail table with its key and locale columns.
     */
    public void markLocalizationDetailTable(DataTableInterface table, ColumnInterface key, ColumnInterface locale)
        throws ServiceException, RemoteException
    {
        set(table, DETAIL, "true");
        mark(table, KEY, key);
        mark(table, LOCALE, locale);
    }

    /** Removes the table's detail table mark. */
    public void unmarkLocalizationDetailTable(DataTableInterface table)
    {
        set(table, DETAIL, null);
    }

    /** @return the table's key column, or null when none is marked */
    public ColumnInterface getKeyColumn(DataTableInterface table) throws ServiceException, RemoteException
    {
        return marked(table, KEY);
    }

    /** @return the table's locale column, or null when none is marked */
    public ColumnInterface getLocaleColumn(DataTableInterface table)
        throws InvalidModelOperationException, ServiceException, RemoteException
    {
        return marked(table, LOCALE);
    }

    /** Makes the column the locale column of its table. */
    public void markLocaleColumn(ColumnInterface column) throws ServiceException, RemoteException
    {
        mark(table(column, record(column).assoc("Table").get(0)), LOCALE, column);
    }

    /** @return the detail table of the column's localized values, or null */
    public DataTableInterface getDetailTable(ColumnInterface column) throws RemoteException
    {
        List<String> ids = record(column).assoc(DETAIL_TABLE);
        return ids.isEmpty() ? null : table(column, ids.get(0));
    }

    /** Sets the detail table of the column's localized values. */
    public void setDetailTable(ColumnInterface column, DataTableInterface detailTable)
    {
        List<String> ids = record(column).assoc(DETAIL_TABLE);
        ids.clear();
        ids.add(record(detailTable).id);
        server(column).getLink().changes().touch(record(column));
    }

    /** Marks the one column of the table with a role and removes the role from the others. */
    private static void mark(DataTableInterface table, String role, ColumnInterface column)
        throws ServiceException, RemoteException
    {
        for (ColumnInterface each : table.getColumns())
        {
            set(each, role, each.equals(column) ? "true" : null);
        }
    }

    /** @return the column marked with a role, or null */
    private static ColumnInterface marked(DataTableInterface table, String role)
        throws ServiceException, RemoteException
    {
        ColumnInterface found = null;
        for (ColumnInterface each : table.getColumns())
        {
            if (record(each).get(role).equals("true"))
            {
                if (found != null)
                {
                    throw new InvalidModelOperationException("The table " + table.getPathUrl().getDisplayPath()
                        + " has more than one column marked " + role + ".");
                }
                found = each;
            }
        }
        return found;
    }

    /** Sets an attribute of the object and adds it to the changes its update() writes. */
    private static void set(MetadataInterface view, String name, String value)
    {
        MdRecord record = record(view);
        if (!record.get(name).equals(value == null ? "" : value))
        {
            record.set(name, value);
            server(view).getLink().changes().touch(record);
        }
    }

    /** @return the view of a table, reached from another object of the same server */
    private static DataTableInterface table(MetadataInterface from, String id) throws RemoteException
    {
        MetadataServer server = server(from);
        return (DataTableInterface) server.view(server.getLink().find(id));
    }

    private static MdRecord record(MetadataInterface view)
    {
        return ((MetadataView) view).getRecord();
    }

    private static MetadataServer server(MetadataInterface view)
    {
        return ((MetadataView) view).getServer();
    }
}

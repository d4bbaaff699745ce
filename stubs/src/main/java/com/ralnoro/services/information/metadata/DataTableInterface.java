/*
 * Stand-in for the platform's information service view of a relational table. The stand-in's implementation
 * is com.ralnoro.standin.TableView.
 */
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * A table and its columns.
 */
public interface DataTableInterface extends MetadataInterface
{
    /** @return the table's columns, in their order */
    List<ColumnInterface> getColumns() throws ServiceException, RemoteException;
}
